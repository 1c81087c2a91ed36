/*
 * Checks MainActivity end to end under Robolectric. Each test stores or imports sample files, then
 * start builds the activity and runs the UI work it posted. The tests cover the shown text, the
 * preview colours offline and online, and button sets with their masks and action bar setting,
 * including broken sets. They also cover picking a text from the list, reloading after an import
 * while paused, swapping the theme, the downloads menu, back navigation, the request to turn
 * Bluetooth on, and logging a clicked download.
 */
package sk.torlevia.infosmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.torlevia.infosmart.SampleFiles.idle;
import static sk.torlevia.infosmart.SampleFiles.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void forgetFragments() {
        // Both fragments keep a static instance; clearing them makes each test's activity create
        // fresh ones attached to itself.
        MainFragment.fragment = null;
        SelectTextFragment.fragment = null;
    }

    @After
    public void stop() {
        // Some tests end with the activity already destroyed, by a theme swap for example, and it
        // cannot be torn down twice.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    private MainActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // No wait is needed here; this only runs what setup posted to the main looper.
        idle(0);
        return controller.get();
    }

    private static String shownText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.selectedTextView)).getText().toString();
    }

    @Test
    public void launchShowsSelectedText() throws Exception {
        store(MainActivity.GDF_FILENAME, SampleFiles.gdf());
        MainActivity activity = start();
        // The text shows as "<index>: <summary>", and a fresh start selects text 0.
        assertEquals("0: HELLO WORLD", shownText(activity));
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void previewDrawsProgramAndToggleTakesDisplayOnline() throws Exception {
        store(MainActivity.GDF_FILENAME, SampleFiles.gdf());
        MainActivity activity = start();
        ImageView image = activity.findViewById(R.id.imageView);
        // Waits up to about 2 s for the first preview to be set.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) idle(20);
        Bitmap preview = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // 16 LEDs at 10 px each make 160 px; (5, 5) is LED 0 and (85, 5) is LED 8 of the top row.
        assertEquals(160, preview.getWidth());
        // On both screens the first LED of the top row is lit (grey) and the ninth is not.
        assertTrue(Color.red(preview.getPixel(5, 5)) < 100 && Color.red(preview.getPixel(85, 5)) > 200);

        activity.findViewById(R.id.toggleButton).performClick();
        assertTrue(activity.getGdfData().getOnline());
        idle(50);
        Bitmap online = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Once online, the same lit LED turns red: high red, low green.
        assertTrue(Color.red(online.getPixel(5, 5)) > 240 && Color.green(online.getPixel(5, 5)) < 50);
    }

    @Test
    public void buttonSetAppearsAfterNextStartAndAppliesMasks() throws Exception {
        // The import only stores the set; the buttons are built when the activity starts, so the
        // import comes first.
        assertEquals("isb: Import OK:set.isb", SampleFiles.open("set.isb", SampleFiles.isb("")));
        MainActivity activity = start();
        LinearLayout row = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.buttonLayout)).getChildAt(0);
        ImageButton one = (ImageButton) row.getChildAt(0);
        ImageButton two = (ImageButton) row.getChildAt(1);
        // "layout=48:1,2" in the sample manifest gives one row holding buttons 1 and 2.
        assertEquals(2, row.getChildCount());

        two.performClick(); // needs button one
        // Button 2 requires bit 0, so with mask 0 the click changes nothing.
        assertEquals(0, activity.buttonMaskRead());
        one.performClick();
        two.performClick();
        // Button 1 sets bit 0 (1), then button 2 adds bit 1, which gives 3.
        assertEquals(3, activity.buttonMaskRead());
        assertTrue(one.isSelected() && two.isSelected());
        two.performClick();
        // A second click on button 2 clears its bit 1, leaving 1.
        assertEquals(1, activity.buttonMaskRead());
        one.performClick(); // clears both
        assertEquals(0, activity.buttonMaskRead());
        // The sample manifest has no hideActionBar line, so the bar stays.
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void buttonSetHidesActionBar() throws Exception {
        store(MainActivity.ISZ_FILENAME, SampleFiles.isb("hideActionBar=1\n"));
        // "hideActionBar=1" hides the bar from the start.
        assertFalse(start().getSupportActionBar().isShowing());
    }

    @Test
    public void brokenButtonSetStillStarts() throws Exception {
        // def.3 gives only an image and a label, yet the activity starts and still applies
        // hideActionBar.
        store(MainActivity.ISZ_FILENAME, SampleFiles.isb("hideActionBar=1\ndef.3=b.png;Three\n"));
        assertFalse(start().getSupportActionBar().isShowing());
        // Destroyed by hand so that the next start builds a new activity.
        controller.pause().stop().destroy();

        // A zip holding only b.png, with no manifest.txt; the activity still starts with the bar
        // shown.
        ByteArrayOutputStream noManifest = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(noManifest)) {
            zip.putNextEntry(new ZipEntry("b.png"));
        }
        store(MainActivity.ISZ_FILENAME, noManifest.toByteArray());
        assertTrue(start().getSupportActionBar().isShowing());
    }

    @Test
    public void selectTextListsTextsAndReturnsWithChoice() throws Exception {
        store(MainActivity.GDF_FILENAME, SampleFiles.gdf());
        MainActivity activity = start();
        activity.findViewById(R.id.selectTextBtn).performClick();
        idle(0);
        ListView list = activity.findViewById(R.id.textList);
        // One row for each text slot, 30 in the sample file.
        assertEquals(30, list.getCount());
        assertEquals("2: [no text]", list.getItemAtPosition(2));
        // Clicking row 1 sends id 1 to the activity, which returns to the main view with that text
        // selected.
        shadowOf(list).performItemClick(1);
        idle(0);
        assertEquals("1: WORLD", shownText(activity));
        assertEquals(1, activity.getSelectedItem());
    }

    @Test
    public void newGdfIsShownByName() throws Exception {
        MainActivity activity = start();
        assertEquals("0: [null]", shownText(activity));
        // The import runs while the activity is paused; the new file is shown only after resume.
        controller.pause();
        assertEquals("gdf: Import OK:new.gdf", SampleFiles.open("new.gdf", SampleFiles.gdf()));
        controller.resume();
        idle(0);
        assertEquals("0: HELLO WORLD", shownText(activity));
    }

    @Test
    public void swapThemeStoresOtherThemeAndRecreates() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_swap_theme);
        idle(0);
        // The preference is read with 1 as the default; the swap stored 2 and recreated the
        // activity, which destroyed this one.
        assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt(activity.getString(R.string.pref_theme), 1));
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void openGdfFileShowsDownloads() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_open_gdf_file);
        // The menu item opens the system downloads view.
        assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backReturnsToMainThenOffersExit() throws Exception {
        MainActivity activity = start();
        activity.goSelectText();
        idle(0);
        // The first back leaves the text list without a dialog; the second asks to exit, and
        // confirming finishes the activity.
        activity.onBackPressed();
        idle(0);
        assertNotNull(activity.findViewById(R.id.selectedTextView));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableAndCancelFinishes() throws Exception {
        MainActivity activity = start();
        // With Bluetooth off, startup asks to enable it with request code 1; cancelling that
        // request finishes the activity.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clickedDownloadIsLogged() throws Exception {
        start();
        Uri download = Uri.parse("content://downloads/my_downloads/7");
        // A clicked download notification is broadcast with its URI, which the app logs under the
        // tag "Infosmart".
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED", download));
        idle(0);
        assertTrue(ShadowLog.getLogsForTag("Infosmart").stream().anyMatch(log -> log.msg.equals(download.toString())));
    }
}
