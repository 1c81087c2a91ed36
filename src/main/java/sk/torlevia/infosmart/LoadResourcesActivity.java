/*
 * Imports a sign file handed over by a view intent and stores it in the app's private storage.
 * onCreate takes the file name from the content provider's display name or from the URI's last
 * path segment, and chooses the kind by its .gdf or .isb ending. It then starts an
 * AsyncTaskDownload, giving it an opened stream for content and file URIs or a URL for http. The
 * task copies the bytes into the matching private file off the main thread, and onPostExecute
 * reports success or failure in the info text view. Any other action, extension or scheme leaves
 * the screen unchanged.
 */
package sk.torlevia.infosmart;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class LoadResourcesActivity extends AppCompatActivity {

    /**
     * Only called from onPostExecute, which runs on the main thread, so changing the view here is
     * allowed.
     */
    void updateInfo(String str) {
        textViewInfo.setText(str);
    }

    /**
     * what 0 writes GDF_FILENAME and what 1 writes ISZ_FILENAME. url is used only when
     * inputStream is null.
     */
    class AsyncTaskDownload extends AsyncTask<Void, Void, Void> {
        /**
         * onCreate sets these public fields before execute(), and doInBackground reads them.
         */
        public int what = 0;
        public InputStream inputStream = null;
        public URL url = null;
        /**
         * Becomes true only after the whole copy and the close of the input have succeeded;
         * onPostExecute reads it.
         */
        private boolean result = false;
        public String fileName = "";

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.v("tag", "importGdf");
                int totalBytes = 0;
                // GDF data go through this fixed 32 KiB buffer, so at most 32768 bytes are kept:
                // once the buffer is full, read is asked for zero bytes, returns 0, and the loop
                // stops.
                byte[] data = new byte[32 * 1024];
                // A stream opened by onCreate takes precedence over the URL. With neither, the
                // task stops here and reports failure.
                if (inputStream == null) {
                    if (url == null) {
                        return null;
                    }
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();
                    // The network connection is opened here, on the background thread.
                    inputStream = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                }
                if (what == 0) {
                    do {
                        // Each read fills the buffer from totalBytes onward, until read returns -1
                        // or 0.
                        int bytesRead = inputStream.read(data, totalBytes, data.length - totalBytes);
                        if (bytesRead <= 0)
                            break;
                        totalBytes += bytesRead;
                    } while (true);
                    Log.v("Infosmart", "Imported: " + totalBytes);
                    // MODE_PRIVATE replaces any earlier file of that name.
                    FileOutputStream fos = getApplicationContext().openFileOutput(MainActivity.GDF_FILENAME, Context.MODE_PRIVATE);
                    fos.write(data, 0, totalBytes);
                    fos.close();
                } else if (what == 1) {
                    totalBytes = 0;
                    FileOutputStream fos = getApplicationContext().
                            openFileOutput(MainActivity.ISZ_FILENAME, Context.MODE_PRIVATE);
                    byte[] buffer = new byte[1024];
                    // ISB data are streamed in 1 KiB chunks, with no size limit.
                    while (true) {
                        int c = inputStream.read(buffer);
                        if (c<=0) break;
                        fos.write(buffer,0,c);
                        totalBytes += c;
                    }
                    fos.close();
                    Log.v("infosmart", MainActivity.ISZ_FILENAME + " size: " + totalBytes);
                }
                // An IOException anywhere above skips this point and leaves result false.
                inputStream.close();
                result = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void agvoid) {
            String info = "";
            if (result) {
                info = (what == 1 ? "isb" : "gdf") + ": " + "Import OK:" + fileName;
            } else {
                info = (what == 1 ? "isb" : "gdf") + ": " + "Import FAILED:" + fileName;
            }
            Log.i("Infosmart", info);
            updateInfo(info);
        }
    }

    TextView textViewInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_resources);
        textViewInfo = (TextView) findViewById(R.id.textViewInfo);

        // Any exception during import setup, such as a URI that cannot be opened, is only logged,
        // so the activity stays open without a status message.
        try {
            Intent intent = getIntent();
            String action = intent.getAction();

            Uri uri = getIntent().getData();

            if (action.compareTo(Intent.ACTION_VIEW) == 0) {
                String scheme = intent.getScheme();
                ContentResolver resolver = getContentResolver();
                int what = 0;

                String filename = "";
                // For content URIs the name comes from the provider's DISPLAY_NAME column, since
                // the URI path need not end in the file name. If the query returns no row, the
                // name stays empty and the type check below rejects it.
                if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    Cursor returnCursor =
                            getContentResolver().query(uri, null, null, null, null);
                    try {
                        if (returnCursor != null && returnCursor.moveToFirst())
                            filename = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    } finally {
                        if (returnCursor != null) returnCursor.close();
                    }
                } else {
                    filename = uri.getLastPathSegment();
                }

                // The check ignores case, so SIGN.GDF counts as .gdf.
                if (filename.toLowerCase().endsWith(".gdf")) what = 0;
                else if (filename.toLowerCase().endsWith(".isb")) what = 1;
                else {
                    Log.w("Infosmart", "unknown type:" + uri.toString() + "(" + filename + ")");
                    return;
                }

                if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    Log.v("tag", "Content intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + uri.getPath());
                    AsyncTaskDownload atd = new AsyncTaskDownload();
                    // The stream is opened here on the main thread, then read and closed by the
                    // task.
                    atd.inputStream = resolver.openInputStream(uri);
                    atd.what = what;
                    atd.fileName = filename;
                    atd.execute();
                } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                    Log.v("tag", "File intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + uri.getLastPathSegment());
                    AsyncTaskDownload atd = new AsyncTaskDownload();
                    atd.inputStream = resolver.openInputStream(uri);
                    atd.what = what;
                    atd.fileName = filename;
                    atd.execute();
                } else if (scheme.equals("http")) {

                    // Reached only for the exact scheme http; https and other schemes start no
                    // task.
                    Log.v("tag", "http intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + uri.getPath());
                    AsyncTaskDownload atd = new AsyncTaskDownload();
                    atd.what = what;
                    atd.url = new URL(uri.toString());
                    atd.fileName = filename;
                    atd.execute();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("tag", "Exception: " + e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_load_resources, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back ends the activity directly with finish().
        finish();
    }
}
