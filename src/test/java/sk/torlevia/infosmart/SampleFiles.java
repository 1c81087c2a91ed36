package sk.torlevia.infosmart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small .gdf and .isb files for the tests, and the steps a user takes with them. */
class SampleFiles {
    static final byte[] SCREEN_0 = {0x01, (byte) 0x80, 0x0f, (byte) 0xf0};
    static final byte[] SCREEN_1 = {(byte) 0xff, 0, 0, (byte) 0xff};

    /**
     * A 16x2 sign with two screens, "HELLO" and "WORLD"; program 0 shows both (10 ticks each) and
     * loops, program 1 shows screen 1.
     */
    static byte[] gdf() {
        byte[] d = new byte[103];
        d[0] = 88;
        d[2] = 97;
        d[60] = 16;
        d[61] = 2;
        d[62] = 66;
        d[64] = 77;
        screen(d, 66, SCREEN_0, "HELLO");
        screen(d, 77, SCREEN_1, "WORLD");
        put(d, 88, 1, 0, 10, 1, 1, 10, 9, 0, 0);
        put(d, 97, 1, 1, 20, 9, 0, 0);
        return d;
    }

    private static void screen(byte[] d, int addr, byte[] pixels, String text) {
        d[addr] = (byte) pixels.length;
        System.arraycopy(pixels, 0, d, addr + 1, pixels.length);
        System.arraycopy(text.getBytes(), 0, d, addr + 1 + pixels.length, text.length());
    }

    private static void put(byte[] d, int at, int... bytes) {
        for (int i = 0; i < bytes.length; i++) d[at + i] = (byte) bytes[i];
    }

    /**
     * Two buttons in one row: 1 sets bit 0 and clears bits 0-1; 2 needs bit 0, sets and clears
     * bit 1. extra is added to the manifest.
     */
    static byte[] isb(String extra) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.txt"));
            zip.write(("# test set\nlayout=48:1,2\n" + extra
                    + "def.1=b.png;One;0x1;0x3;0x0;#00AA00\ndef.2=b.png;Two;0x2;0x2;0x1;#FFAA00\n").getBytes());
            zip.putNextEntry(new ZipEntry("b.png"));
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
        }
        return bytes.toByteArray();
    }

    /** Stores a file in the app's own storage, where an import puts it. */
    static void store(String name, byte[] content) throws IOException {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content);
        }
    }

    /** Opens the file as a file manager does and returns what LoadResourcesActivity reports. */
    static String open(String name, byte[] content) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        return report(Robolectric.buildActivity(LoadResourcesActivity.class, view).setup());
    }

    /** Waits up to 2 s for the import's report, then closes the import screen. */
    static String report(ActivityController<? extends Activity> load) throws InterruptedException {
        TextView info = load.get().findViewById(R.id.textViewInfo);
        for (int i = 0; i < 100 && info.getText().length() == 0; i++) idle(20);
        load.pause().stop().destroy();
        return info.getText().toString();
    }

    /** Waits ms of real time, then runs what the app's threads posted to the UI. */
    static void idle(int ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
