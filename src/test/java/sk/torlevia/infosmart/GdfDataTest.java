package sk.torlevia.infosmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GdfDataTest {
    private final GdfData gdf = new GdfData();

    @Test
    public void programStartsAndSummaries() {
        assertEquals("[null]", gdf.getTextSummary(0));
        gdf.fromBin(SampleFiles.gdf());
        assertEquals(88, gdf.prgGetStart(0));
        assertEquals(0, gdf.prgGetStart(30));
        assertEquals("HELLO WORLD", gdf.getTextSummary(0));
        assertEquals("WORLD", gdf.getTextSummary(1));
        assertEquals("[no text]", gdf.getTextSummary(2));
        assertEquals("2: [no text]", gdf.getTextList().get(2));

        byte[] bad = SampleFiles.gdf();
        bad[91] = 5;
        gdf.fromBin(bad);
        assertEquals("[prg.error]:5@88+1:5:1:10", gdf.getTextSummary(0));
    }

    @Test
    public void displayDataOnlyWhileOnline() {
        gdf.fromBin(SampleFiles.gdf());
        byte[] out = new byte[6];
        assertEquals(0, gdf.getDispData(1, out, 2));
        gdf.setOnline(true);
        assertEquals(4, gdf.getDispData(1, out, 2));
        assertArrayEquals(new byte[]{0, 0, (byte) 0xff, 0, 0, (byte) 0xff}, out);
        assertEquals(-1, gdf.getDispData(1, new byte[5], 2));
    }

    @Test
    public void rotationReversesAllBits() {
        byte[] data = {0x7f, 0x01, (byte) 0x80, 0x0f, 0x7f};
        GdfData.doRotate180(data, 1, 3);
        assertArrayEquals(new byte[]{0x7f, (byte) 0xf0, 0x01, (byte) 0x80, 0x7f}, data);
    }

    @Test
    public void iteratorStepsAndLoops() {
        gdf.fromBin(SampleFiles.gdf());
        PrgIterator steps = new PrgIterator(gdf);
        assertEquals(0, steps.getDispPos());
        assertEquals(163, steps.getTime());
        assertTrue(steps.next());
        assertEquals(1, steps.getDispPos());
        assertTrue(steps.next());
        assertEquals(0, steps.getDispPos());

        steps.go(1);
        assertEquals(1, steps.getDispPos());
        steps.go(5);
        assertEquals(-1, steps.getDispPos());
        assertFalse(steps.next());
    }
}
