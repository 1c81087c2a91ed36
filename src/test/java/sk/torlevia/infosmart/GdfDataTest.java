/*
 * Unit tests of GdfData and the classes that read it, run against the sample file from
 * SampleFiles. They cover program start offsets and text summaries, a corrupted program, display
 * data that is only given while online, the preview bitmap for a 12-wide sign, and rotation of
 * display bytes. They also cover PrgIterator stepping and jumping, and restarting ProgramTask
 * while its worker is stuck in a slow update.
 */
package sk.torlevia.infosmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GdfDataTest {
    /**
     * JUnit makes a new test object for each method, so each test starts from an empty GdfData.
     */
    private final GdfData gdf = new GdfData();

    @Test
    public void programStartsAndSummaries() {
        // Before any fromBin, a summary reads "[null]".
        assertEquals("[null]", gdf.getTextSummary(0));
        gdf.fromBin(SampleFiles.gdf());
        // Program 0 starts at offset 88, taken from the first bytes of the file, and index 30
        // yields 0.
        assertEquals(88, gdf.prgGetStart(0));
        assertEquals(0, gdf.prgGetStart(30));
        assertEquals("HELLO WORLD", gdf.getTextSummary(0));
        assertEquals("WORLD", gdf.getTextSummary(1));
        assertEquals("[no text]", gdf.getTextSummary(2));
        assertEquals("2: [no text]", gdf.getTextList().get(2));

        byte[] bad = SampleFiles.gdf();
        // Byte 91 lies inside program 0, at 88 + 3; changing it to 5 makes the summary report a
        // program error in place of the text.
        bad[91] = 5;
        gdf.fromBin(bad);
        assertEquals("[prg.error]:5@88+1:5:1:10", gdf.getTextSummary(0));
    }

    @Test
    public void displayDataOnlyWhileOnline() {
        gdf.fromBin(SampleFiles.gdf());
        byte[] out = new byte[6];
        // Screen 1 is copied to out from offset 2. Offline nothing is written and 0 is returned;
        // online the 4 bytes are written and 4 is returned. A 5-byte buffer cannot hold 2 + 4
        // bytes, so that call returns -1.
        assertEquals(0, gdf.getDispData(1, out, 2));
        gdf.setOnline(true);
        assertEquals(4, gdf.getDispData(1, out, 2));
        assertArrayEquals(new byte[]{0, 0, (byte) 0xff, 0, 0, (byte) 0xff}, out);
        assertEquals(-1, gdf.getDispData(1, new byte[5], 2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewDrawsColumnsPastLastWholeByte() {
        byte[] twelveWide = SampleFiles.gdf();
        // Byte 60 holds the width; 12 makes the preview 120 px wide at 10 px per LED.
        twelveWide[60] = 12;
        gdf.fromBin(twelveWide);
        gdf.setOnline(true);
        // Screen 1 is ff 00 / 00 ff: rows of two bytes, the second lighting LEDs 8-11.
        Bitmap preview = gdf.renderScreen(1, null);
        assertEquals(120, preview.getWidth());
        // (95, 15) is LED 9 of row 1, which is lit and shows little green. (5, 15) and (95, 5) are
        // unlit LEDs, which keep a lot of green.
        assertTrue(Color.green(preview.getPixel(95, 15)) < 100);
        assertTrue(Color.green(preview.getPixel(5, 15)) > 150 && Color.green(preview.getPixel(95, 5)) > 150);
    }

    @Test
    public void restartWhileStepIsSlowLeavesOneProgramThread() throws Exception {
        gdf.fromBin(SampleFiles.gdf());
        Set<Thread> workers = ConcurrentHashMap.newKeySet();
        // Opened once the worker is inside the slow update, so thrStop runs while that thread is
        // busy.
        CountDownLatch slowStep = new CountDownLatch(1);
        ProgramTask task = new ProgramTask(new ProgramTask.OnProgramTaskInteractionListener() {
            @Override
            public void updateScreen(PrgIterator prgIterator, boolean onlyBtn, boolean btAvail) {
                workers.add(Thread.currentThread());
                // Only the first button-only update sleeps for 300 ms, which is longer than
                // thrStop waits.
                if (onlyBtn && slowStep.getCount() > 0) {
                    slowStep.countDown();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }

            @Override
            public GdfData getGdfData() {
                return gdf;
            }

            @Override
            public boolean isBtAvail() {
                return false;
            }
        });
        task.thrStart();
        slowStep.await();
        task.thrStop(); // gives up on the busy thread after 100 ms
        task.thrStart();
        Thread.sleep(1000);
        // After the restart, only one worker may still be running: the stalled thread must end by
        // itself and not run next to the new one.
        assertEquals(1, workers.stream().filter(Thread::isAlive).count());
        task.thrStop();
    }

    @Test
    public void rotationReversesAllBits() {
        byte[] data = {0x7f, 0x01, (byte) 0x80, 0x0f, 0x7f};
        // Offset 1, count 3: the three bytes change order and each byte's bits are reversed, so
        // 0x01, 0x80, 0x0f become 0xf0, 0x01, 0x80. Bytes 0 and 4 stay as they are.
        GdfData.doRotate180(data, 1, 3);
        assertArrayEquals(new byte[]{0x7f, (byte) 0xf0, 0x01, (byte) 0x80, 0x7f}, data);
    }

    @Test
    public void iteratorStepsAndLoops() {
        gdf.fromBin(SampleFiles.gdf());
        PrgIterator steps = new PrgIterator(gdf);
        assertEquals(0, steps.getDispPos());
        assertEquals(163, steps.getTime());
        // Program 0 steps to screen 1 and then loops back to screen 0.
        assertTrue(steps.next());
        assertEquals(1, steps.getDispPos());
        assertTrue(steps.next());
        assertEquals(0, steps.getDispPos());

        // go(1) switches to program 1, which shows screen 1. go(5) picks an empty slot, so the
        // position is -1 and next returns false.
        steps.go(1);
        assertEquals(1, steps.getDispPos());
        steps.go(5);
        assertEquals(-1, steps.getDispPos());
        assertFalse(steps.next());
    }
}
