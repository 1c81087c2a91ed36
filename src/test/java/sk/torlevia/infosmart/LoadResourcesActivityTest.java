package sk.torlevia.infosmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoadResourcesActivityTest {
    /**
     * The application context reads the same private storage that the import writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private byte[] stored(String name) throws Exception {
        // getFileStreamPath is the file that openFileOutput writes under the same name.
        File file = context.getFileStreamPath(name);
        byte[] content = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            in.read(content);
        }
        return content;
    }

    @Test
    public void gdfFileIsStoredAndReported() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/texts.GDF"));
        // The upper-case .GDF path must still match the manifest's filter for this activity.
        assertEquals(LoadResourcesActivity.class.getName(), context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        assertEquals("gdf: Import OK:texts.GDF", SampleFiles.open("texts.GDF", SampleFiles.gdf()));
        assertArrayEquals(SampleFiles.gdf(), stored(MainActivity.GDF_FILENAME));
    }

    @Test
    public void otherTypeImportsNothing() throws Exception {
        // An unknown extension gives an empty report and leaves no stored file.
        assertEquals("", SampleFiles.open("texts.txt", SampleFiles.gdf()));
        assertFalse(context.getFileStreamPath(MainActivity.GDF_FILENAME).exists());
    }

    /** A shared download: its path does not end in the file name, its display name does. */
    public static class Downloads extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any query gets one row with the name "set.isb", the only place the type can come
            // from, since the URI path ends in "7".
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"set.isb"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the cache file "7", which the test writes before the import.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "7"), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contentIsbIsNamedByProvider() throws Exception {
        byte[] isb = SampleFiles.isb("");
        // The file has to exist before the provider is asked to open it.
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "7"))) {
            out.write(isb);
        }
        // Registers the provider under the authority "downloads", which the content URI below
        // uses.
        Robolectric.setupContentProvider(Downloads.class, "downloads");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://downloads/7"));
        assertEquals("isb: Import OK:set.isb", SampleFiles.report(Robolectric.buildActivity(LoadResourcesActivity.class, view).setup()));
        // Stored byte-for-byte under ISZ_FILENAME, the name for button sets.
        assertArrayEquals(isb, stored(MainActivity.ISZ_FILENAME));
    }
}
