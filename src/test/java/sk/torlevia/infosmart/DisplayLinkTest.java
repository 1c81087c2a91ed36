/*
 * Checks the Bluetooth link between MainActivity and the sign under Robolectric. startOnline
 * stores the sample .gdf and .isb files, builds the activity, lets its posted work run and clicks
 * the toggle to go online. One test pairs a sign that answers each frame with an ack, checks the
 * frame it receives and the green online state, then closes the socket and checks that acks come
 * in again. Another runs with no sign, so no ack arrives, and checks the red offline state after
 * five seconds. The last test feeds recvAck byte streams directly.
 */
package sk.torlevia.infosmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sk.torlevia.infosmart.SampleFiles.idle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayLinkTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void forgetFragment() {
        // MainFragment.fragment is static and would otherwise carry over from the previous test's
        // activity.
        MainFragment.fragment = null;
    }

    @After
    public void stop() {
        // controller stays null in ackFrameRule, which never builds an activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity startOnline() throws Exception {
        SampleFiles.store(MainActivity.GDF_FILENAME, SampleFiles.gdf());
        SampleFiles.store(MainActivity.ISZ_FILENAME, SampleFiles.isb(""));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        MainActivity activity = controller.get();
        // Clicking the toggle sets GdfData online, so frames from then on carry display data.
        activity.findViewById(R.id.toggleButton).performClick();
        return activity;
    }

    /** The colour at the middle of what d draws. */
    private static int centre(Drawable d) {
        // A 48x48 bitmap, so pixel (24, 24) is its middle.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 48, 48);
        d.draw(new Canvas(bitmap));
        return bitmap.getPixel(24, 24);
    }

    private static int barColour(MainActivity activity) {
        // The bar's colour shows the link state: 0xff3c8306 while online and 0xffa90000 once
        // offline.
        View bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        return centre(bar.getBackground());
    }

    @Test
    public void signReceivesRotatedScreenAndLinkIsOnline() throws Exception {
        InfosignStandIn sign = InfosignStandIn.pair();
        MainActivity activity = startOnline();
        byte[] rotated0 = SampleFiles.SCREEN_0.clone();
        // The sign should receive the screen bytes rotated, so the expected bytes are rotated the
        // same way.
        GdfData.doRotate180(rotated0, 0, 4);
        byte[] frame = null;
        // Polls for up to about 2 s until the last frame has 0x10 in byte 1 and height 2 in byte
        // 7, which marks a frame that carries the display.
        for (int i = 0; i < 100 && (frame == null || frame[1] != 0x10 || frame[7] != 2); i++) {
            idle(20);
            frame = sign.lastFrame();
        }
        assertNotNull(frame);
        // AA, online, request id, length, buttons, width 16, height 2, 4 display bytes, 7E, 00
        assertEquals(14, frame.length);
        assertEquals(16, frame[6]);
        byte[] display = Arrays.copyOfRange(frame, 8, 12);
        byte[] rotated1 = SampleFiles.SCREEN_1.clone();
        GdfData.doRotate180(rotated1, 0, 4);
        // The program alternates between the two screens, so the frame may hold either one.
        assertTrue(Arrays.equals(rotated0, display) || Arrays.equals(rotated1, display));

        assertEquals(0xffffffff, centre(activity.connectionItem.getIcon()));
        assertEquals(0xff3c8306, barColour(activity));

        // The link drops; the app connects again and the sign acks again.
        long dropped = System.currentTimeMillis();
        // Closing the socket drops the link. After 1.5 s, lastAckTime must be more than 500 ms
        // past the drop, which shows an ack came in on the new connection.
        DisplayConnection.getDefaultConnection().bSocket.close();
        while (System.currentTimeMillis() - dropped < 1500) idle(50);
        assertTrue(activity.lastAckTime - dropped > 500);
        assertEquals(0xff3c8306, barColour(activity));
    }

    @Test
    public void withoutAckLinkFallsOfflineAfterFiveSeconds() throws Exception {
        MainActivity activity = startOnline();
        // Sets a mask first so the test can show that going offline clears it.
        activity.buttonMaskSet(1);
        assertEquals(1, activity.buttonMaskRead());
        // lastAckTime starts when the activity is made; no sign ever acks.
        while (System.currentTimeMillis() - activity.lastAckTime < 5300) idle(50);
        // By this point 5.3 s have passed since the last ack time, past the five-second limit.
        assertEquals(0xffa90000, barColour(activity));
        assertEquals(0xff000000, centre(activity.connectionItem.getIcon()));
        assertEquals(0, activity.buttonMaskRead());
        assertFalse(activity.getGdfData().getOnline());
    }

    @Test
    public void ackFrameRule() {
        DisplayConnection connection = new DisplayConnection();
        // recvAck skips 0x11 until it finds 0xAA, then needs AC, the id and 7F, and returns the
        // id, here 5.
        connection.bInputStream = new ByteArrayInputStream(new byte[]{0x11, (byte) 0xaa, (byte) 0xac, 5, 0x7f});
        assertEquals(5, connection.recvAck());
        // AB where AC is needed gives -1.
        connection.bInputStream = new ByteArrayInputStream(new byte[]{(byte) 0xaa, (byte) 0xab, 5, 0x7f});
        assertEquals(-1, connection.recvAck());
        // The stream ends before 7F, which gives -1.
        connection.bInputStream = new ByteArrayInputStream(new byte[]{(byte) 0xaa, (byte) 0xac, 5});
        assertEquals(-1, connection.recvAck());
    }
}
