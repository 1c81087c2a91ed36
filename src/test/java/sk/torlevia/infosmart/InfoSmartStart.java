package sk.torlevia.infosmart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: Robolectric is the host, and this does the host's part. It pairs the
 * stand-in sign, opens the files given as -Dgdf and -Disb the way a file manager does (an
 * ACTION_VIEW intent with a file:// URI, resolved through the manifest), launches the app as the
 * launcher does, lets it play a few seconds and saves the window to target/infosmart.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoSmartStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        InfosignStandIn.pair();
        for (String file : new String[]{System.getProperty("gdf"), System.getProperty("isb")}) {
            if (file == null) continue;
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
            System.out.println(file + " -> " + SampleFiles.report(launch(context, view)));
        }
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> main = launch(context, launcher);
        play(4000);

        View window = main.get().getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        File png = new File("target/infosmart.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
        main.pause().stop().destroy();
    }

    /** Starts the activity that the manifest gives for this intent. */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Context context, Intent intent) throws Exception {
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
        if (target == null) throw new IllegalStateException("no activity for " + intent);
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Lets the app run for ms milliseconds of real time, running what it posts to its UI. */
    private static void play(int ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) SampleFiles.idle(20);
    }
}
