/*
 * Loads a button-definition zip and a binary display-data file from the app's private storage,
 * keeps a button bit mask, and switches between a main fragment and a text-selection fragment.
 * onCreate reads the zip first, because hideActionBar comes from its manifest, and then reads the
 * display data. onResume creates a ProgramTask once display data exists and starts it; onPause
 * stops it and saves the selected text position. updateScreen packs display data and button state
 * into a framed message, sends it over the default DisplayConnection and checks the returned
 * request id. It then renders the screen and hands bitmap and link state to ConStateUpdater, which
 * applies them on the UI thread.
 */
package sk.torlevia.infosmart;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainActivity extends AppCompatActivity
    implements MainFragment.OnFragmentInteractionListener,
    SelectTextFragment.OnFragmentInteractionListener,
    ProgramTask.OnProgramTaskInteractionListener,
    ButtonsFragment.OnFragmentInteractionListener
    {
        /**
         * Names of files in the app's private files directory, read by loadInfosmartGdf and
         * loadInfosmartZip.
         */
        public static String GDF_FILENAME="data.gdf";
        public static String ISZ_FILENAME="infosmart.zip";

        /**
         * Set in onCreateOptionsMenu and null until the menu exists; ConStateUpdater catches the
         * resulting NullPointerException.
         */
        public MenuItem connectionItem;
        private ProgramTask pTask = null;

        GdfData gdfData = new GdfData();
        int selectedTextId = 0;
        boolean hasData = false;

        /**
         * Set from the manifest's hideActionBar key and applied once in onCreate.
         */
        boolean hideActionBar=false;


        /**
         * Bits that refreshButtons and updateScreen OR into the shown and sent mask while gdfData
         * is online; buttonMaskSet and buttonMaskClear strip them from their argument in that
         * state.
         */
        int displayBtnMask =0x00000;
        /**
         * Reset to true at the start of every zip import, so a manifest without a rotate key keeps
         * rotation on.
         */
        boolean rotate180 = true;


        String buttonLayout="";
        /**
         * Keyed by the number after "def." in the manifest and cleared before each import.
         */
        HashMap<Integer,MainFragment.OnFragmentInteractionListener.ButtonInfo> buttonList = new HashMap<>();

        MainFragment mainFragment=null;

        public enum Fragments {
        F_MAIN,
        F_SELECT
        }


        Fragments currentFragment=null;

        /**
         * buttonMaskLast is the last mask given to the fragment, so refreshButtons only pushes
         * changes.
         */
        int buttonMask=0;
        int buttonMaskLast=0;


        ConStateUpdater conStateUpdater = new ConStateUpdater();
        DownloadClickedReceiver downloadClickedReceiver = new DownloadClickedReceiver();


        /**
         * Frame layout: bytes 0-5 header, 6-7 width and height, display data from byte 8, then a
         * terminator byte and an ack byte.
         */
        byte[] dataToSend = new byte[272];
        boolean conOnline=false;

        /**
         * Incremented before each send and kept in 0..255; recvAck must return this same value.
         */
        private int btReqId = 1;

        /**
         * Time of the last send whose ack matched, starting from construction; updateScreen
         * derives the link state from its age.
         */
        long lastAckTime = System.currentTimeMillis();


        /**
         * Carries the rendered bitmap and link state from the calling thread to the UI thread.
         * Both methods are synchronized on the instance, and updateScreen replaces bitmapScreen
         * inside a block on the same lock.
         */
        private class ConStateUpdater implements Runnable {
            public Bitmap bitmapScreen = null;
            private ImageView mImg;
            private int state;
            private ColorDrawable colOnlineDw =  new ColorDrawable(Color.parseColor("#3C8306"));
            private ColorDrawable colConnDw =  new ColorDrawable(Color.parseColor("#B68500"));
            private ColorDrawable colOfflineDw =  new ColorDrawable(Color.parseColor("#A90000"));

            /**
             * Stores the values and posts this object with runOnUiThread, so only the latest state
             * set before the post runs is applied.
             */
            public synchronized void updateState(ImageView mImg, int state) {
                this.mImg = mImg;
                this.state = state;
                runOnUiThread(this);
            }

            private synchronized void runSync() {
                if (mImg == null) return;
                if (bitmapScreen!=null) {
                    this.mImg.setImageBitmap(bitmapScreen);
                }
                try {
                    switch (state) {
                        // Offline: red action bar and all low 16 button bits cleared. The clear
                        // runs before setOnline(false), so while gdfData still reports online the
                        // display bits are left out of the clear.
                        case 0:
                            connectionItem.setIcon(R.drawable.signal_lost);
                            getSupportActionBar().setBackgroundDrawable(colOfflineDw);
                            buttonMaskClear(0xffff);
                            gdfData.setOnline(false);
                            break;
                        case 1:
                            connectionItem.setIcon(R.drawable.con_up);
                            getSupportActionBar().setBackgroundDrawable(colConnDw);
                            break;
                        case 2:
                            connectionItem.setIcon(R.drawable.con_up);
                            getSupportActionBar().setBackgroundDrawable(colOnlineDw);
                            break;
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
            @Override
            public void run() {
                runSync();
            }
        }

    private int parseNumber(String s){
        int num;
        // Only a lowercase "0x" prefix selects hex. "0X1F" goes to decimal parsing and throws
        // NumberFormatException, as does any value above 0x7fffffff. loadInfosmartZip catches it
        // and stops the import there.
        if (s.startsWith("0x")) {
            // For example "0x1F" parses "1F" as base 16, giving 31.
            num = Integer.valueOf(s.substring(2), 16);
        } else
            num = Integer.valueOf(s);
        return num;
    }


    /**
     * Reads into a fixed 32 KiB buffer with a single read call and passes the whole buffer to
     * fromBin, whatever the file length; bytes not filled stay zero. A missing file leaves gdfData
     * unchanged. Because it also runs in onResume, a replaced file is picked up on return to the
     * activity.
     */
    private void loadInfosmartGdf(){
        byte[] gdfbuffer = new byte[32*1024];
        File gdfFile = getApplicationContext().getFileStreamPath(GDF_FILENAME);
        if(!gdfFile.exists()){
            Log.v("Infosmart","gdf file not found");
            return;
        } else {
            try {
                InputStream fis = getApplicationContext().openFileInput(GDF_FILENAME);
                fis.read(gdfbuffer);
                gdfData.fromBin(gdfbuffer);
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }




    /**
     * Reads manifest.txt from the zip as key=value lines, splitting only on the first '='. Lines
     * starting with # are skipped and unknown keys are ignored. A def line such as
     * "def.0x3=btn.png;Light;0x1;0x0;0x1;#FF0000" gives button 3 with the image from entry
     * btn.png, caption Light, on mask 1, off mask 0, request mask 1 and the colour red.
     */
    private void loadInfosmartZip(){
        Log.v("Infosmart","importing ISB");

        // Cleared first so ids from an earlier import do not survive a re-import.
        buttonList.clear();
        ZipFile zipFile = null;
        try {
            File isbFile = getApplicationContext().getFileStreamPath(ISZ_FILENAME);
            if (isbFile.exists()) {
                Log.v("Infosmart","file: "+isbFile.getAbsolutePath());
                zipFile = new ZipFile(isbFile);
                ZipEntry manifest = zipFile.getEntry("manifest.txt");
                Log.v("Infosmart","manifest: "+manifest.getSize());
                InputStream manifestIs = zipFile.getInputStream(manifest);
                BufferedReader manifestIsr =  new BufferedReader(new InputStreamReader(manifestIs));

                String line;
                String[] elements;

                rotate180 = true;
                while((line=manifestIsr.readLine()) != null) {
                    Log.v("Infosmart","manifest: "+line);
                    if(!line.startsWith("#")) {
                        elements = line.split("=",2);
                        // A blank line also splits into a single element, so it ends the import
                        // here as well.
                        if (elements.length != 2) throw (new IOException("manifest file error"));
                        if (elements[0].equals("layout")) {
                            buttonLayout = elements[1];
                            continue;
                        }
                        if (elements[0].equals("rotate")) {
                            rotate180 = (parseNumber(elements[1])==1);
                            continue;
                        }
                        if (elements[0].equals("display")) {
                            displayBtnMask = parseNumber(elements[1]);
                            continue;
                        }
                        if (elements[0].equals("hideActionBar")) {
                            // Only the exact text "1" hides the bar; unlike rotate it is not
                            // parsed as a number, so "0x1" does not.
                            hideActionBar = elements[1].equals("1");
                            continue;
                        }
                       if (elements[0].startsWith("def.")) {
                            MainFragment.OnFragmentInteractionListener.ButtonInfo buttonInfo= new MainFragment.OnFragmentInteractionListener.ButtonInfo();
                            buttonInfo.id = parseNumber(elements[0].substring(4));

                            // The entry is stored before its fields are parsed, so if a later
                            // field fails the map keeps a partly filled ButtonInfo.
                            buttonList.put(buttonInfo.id,buttonInfo);

                            elements = elements[1].split(";");

                           buttonInfo.bitmap = BitmapFactory.decodeStream(zipFile.getInputStream(zipFile.getEntry(elements[0])));
                           buttonInfo.caption = elements[1];
                           buttonInfo.on_mask = parseNumber(elements[2]);
                           buttonInfo.off_mask = parseNumber(elements[3]);
                           buttonInfo.request_mask = parseNumber(elements[4]);
                           buttonInfo.button_color = Color.parseColor(elements[5]);
                            Log.v("Infosmart","icon:def: "+buttonInfo.id+"/"+buttonInfo.on_mask+"/"+buttonInfo.request_mask+"/"+buttonInfo.off_mask);
                       }
                    }
                }
            } else {
                Log.w("Infosmart","isb file not imported");
            }
        } catch (IOException | RuntimeException e) {
            // A missing manifest.txt or a def line with a missing or bad field also stops the
            // import here, keeping what was read so far.
            e.printStackTrace();
        } finally {
            // Closes the zip whether the import finished or stopped early.
            try { if (zipFile != null) zipFile.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        // The theme has to be set before setContentView. Preference value 2 selects dark and any
        // other value light, with 1 as the default.
        if (sharedPref.getInt(getString(R.string.pref_theme), 1)==2)
            setTheme(R.style.AppTheme_Dark);
        else
            setTheme(R.style.AppTheme_Light);


        setContentView(R.layout.activity_main);
        loadInfosmartZip();
        if (hideActionBar) getSupportActionBar().hide();
        loadInfosmartGdf();

        // The clicked download's content: URI comes as the broadcast's data.
        IntentFilter downloadClicked = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        downloadClicked.addDataScheme("content");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(downloadClickedReceiver, downloadClicked);

        DisplayConnection displayConnection = DisplayConnection.getDefaultConnection();
        if (displayConnection!=null) displayConnection.enable(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(downloadClickedReceiver);
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();

        loadInfosmartGdf();

        // The task is created only once display data has loaded, and it is reused across pause and
        // resume.
        if (gdfData.getData() != null) {
            if (pTask == null) {
                pTask = new ProgramTask(this);
            }
        }
        if (pTask != null){
            pTask.thrStart();
        }

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        int lastPos = sharedPref.getInt(getString(R.string.pref_last_pos), 0);
        // selectText restarts the program with the saved position and also shows the main
        // fragment.
        selectText(lastPos);

        activateFragment(Fragments.F_MAIN);
    }



    @Override
    protected void onPause() {
        super.onPause();
        if (pTask != null){
            pTask.thrStop();
        }
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(getString(R.string.pref_last_pos), getSelectedItem());
        // commit writes synchronously, so the position is stored before onPause returns.
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        connectionItem = menu.findItem(R.id.action_connection);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case R.id.action_home:
                goMainScreen();
                break;
            case R.id.action_select_text:
                goSelectText();
                break;
            case R.id.action_swap_theme:
                SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                int theme = sharedPref.getInt(getString(R.string.pref_theme), 1);

                SharedPreferences.Editor editor = sharedPref.edit();
                // Toggles 2 to 1 and any other value to 2; recreate reruns onCreate, which applies
                // the new theme.
                editor.putInt(getString(R.string.pref_theme), (theme!=2?2:1));
                editor.commit();

                recreate();
                break;
            case R.id.action_open_gdf_file:
                Intent mView = new Intent();
                // Opens the system download list.
                mView.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
                startActivity(mView);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return  true;
    }

    private void doExit(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

// set title
        alertDialogBuilder.setTitle(getString(R.string.dialog_title_exit));

// set dialog message
        alertDialogBuilder
                .setMessage(getString(R.string.dialog_message_exit))
                .setPositiveButton(getString(R.string.dialog_btn_exit),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, close the activity
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_back, null);

// create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

// show it
        alertDialog.show();

    }

    @Override
    public void onBackPressed() {
        // Back from the selection screen returns to the main screen; back from the main screen
        // asks before finishing.
        if (currentFragment==Fragments.F_MAIN) doExit();
        else activateFragment(Fragments.F_MAIN);
    }


    private void activateFragment(Fragments f){
        activateFragment(f,false);
    }

    /**
     * Replaces the container's content without adding to the back stack, so onBackPressed alone
     * decides back navigation. The main fragment is kept in mainFragment so refreshButtons can
     * push masks to it.
     */
    private void activateFragment(Fragments f, boolean addnew){
        Fragment fragment=null;
        switch(f){
            case F_MAIN:
                mainFragment = MainFragment.getInstance();
                fragment = mainFragment;
                break;
            case F_SELECT:
                fragment=SelectTextFragment.getInstance();
                break;
            default:
                break;
        }
        if (fragment!=null){
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction  fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.commit();
            currentFragment=f;
        }
    }

    /**
     * Besides showing the main screen, restarts the program for the current selection.
     */
    public void goMainScreen(){
        activateFragment(Fragments.F_MAIN);
        if (pTask != null){
            pTask.prgGo(selectedTextId);
        }
    }

    @Override
    public void goSelectText(){
        activateFragment(Fragments.F_SELECT);
    }

    @Override
    public int getSelectedItem(){
        return selectedTextId;
    }

    @Override
    public Bitmap getCurrentScreen() {
            return gdfData.getLastBitmap();
    }

    @Override
    public String getCurrentText() {
        return gdfData.getLastText();
    }


    /**
     * Example: buttonMask 0x0005 with displayBtnMask 0x0100 while online gives 0x0105, passed to
     * the fragment only if it differs from the last value.
     */
    public void    refreshButtons(){
        int newBtnMask=buttonMask;
        if (getGdfData().getOnline()) newBtnMask|=displayBtnMask;
        if (buttonMaskLast!=newBtnMask) {
          Log.v("Infosmart", "refreshing buttons:" + Integer.toHexString(buttonMask));
            buttonMaskLast=newBtnMask;
            if (mainFragment != null) {
                mainFragment.refreshButtons(buttonMaskLast);
            }
        }
    }
    @Override
    public int buttonMaskRead() {
        return buttonMask;
    }

   @Override
   public void    buttonMaskSet(int mask){
       // While online the display bits are not stored in buttonMask; they are added only when
       // refreshing and sending. For example, mask 0x0101 with displayBtnMask 0x0100 ORs in only
       // 0x0001.
       if (getGdfData().getOnline()) mask&=~displayBtnMask;
       Log.v("Infosmart", "Set_mask:" + Integer.toHexString(mask) +"; "+Integer.toHexString(buttonMask) );
        buttonMask |= mask;
        refreshButtons();
    }

    @Override
    public void    buttonMaskClear(int mask){
        if (getGdfData().getOnline()) mask&=~displayBtnMask;
        buttonMask = buttonMask & (~mask);
        Log.v("Infosmart", "Clear_mask:" + Integer.toHexString(mask)+"; "+Integer.toHexString(buttonMask));
        refreshButtons();

    }
    @Override
    public MainFragment.OnFragmentInteractionListener.ButtonInfo getButtonInfo(int id){
        return buttonList.get(id);
    }
    @Override
    public String getButtonLayout(){
        return buttonLayout;
    }

    @Override
    public GdfData getGdfData(){
            return gdfData;
    }



    @Override
    public boolean isBtAvail(){
        // Delegates to the default connection's checkConnection.
        return DisplayConnection.getDefaultConnection().checkConnection();
    }

    /**
     * Example: 10 display bytes give len 12, length byte 14, terminator at index 18, ack byte at
     * 19, and 20 bytes sent. With onlyBtn, or with no iterator, len is 0, so the terminator
     * overwrites index 6, width and height are not sent, and 8 bytes go out.
     */
    @Override
    public void updateScreen(PrgIterator pi, boolean onlyBtn, boolean sendBt){
        int btns = buttonMaskRead();


        try {
            // Starts false and becomes true only after a send that succeeds with no ack mismatch.
            conOnline = false;
            if (sendBt) {

                int len;
                if ((onlyBtn) || (pi == null)) {
                    len = 0;
                } else {
                    dataToSend[6] = (byte) gdfData.width;
                    dataToSend[7] = (byte) gdfData.height;

                    len = 2 + pi.getDispData(dataToSend, 8);

                    // Fewer than two display bytes send no display block. Rotation covers only the
                    // display bytes from offset 8, not width and height.
                    if (len < 2+2) len = 0;
                    else if (rotate180)
                        GdfData.doRotate180(dataToSend, 8, len - 2);
                }

                int btnState = btns;
                // The sent button state includes the display bits while online, matching
                // refreshButtons.
                if (getGdfData().getOnline()) btnState |= displayBtnMask;
                // message header: start byte, type, request id, length, button state
                dataToSend[0] = (byte) 0xaa;
                // Type byte 0x10 while gdfData is online, 0x11 otherwise.
                dataToSend[1] = (byte) ((getGdfData().getOnline())?0x10:0x11);
                // From 255 the counter becomes 256: byte 2 is sent as 0, and the mask then brings
                // btReqId back to 0, so the expected ack is 0.
                btReqId++;
                dataToSend[2] = (byte) btReqId;
                btReqId &= 0xff;

                dataToSend[3] = (byte) (len + 2);

                dataToSend[4] = (byte) (btnState & 0xff);
                // Only the low 16 bits of the state are sent, low byte first.
                dataToSend[5] = (byte) (btnState >> 8);

                dataToSend[len + 6] =  0x7e; // terminate message
                dataToSend[len + 7] = 0x00; // empty ack


                DisplayConnection displayConnection = DisplayConnection.getDefaultConnection();
                if (displayConnection != null) {
                    if (displayConnection.checkConnection()) {
                        // read only fresh data. remove old, cached data
                        displayConnection.readAll();
                        conOnline = displayConnection.sendData(dataToSend, (len + 8));
                        int rAck = displayConnection.recvAck();
                        // A mismatched ack leaves lastAckTime as it was, so the status colour
                        // degrades over time.
                        if (btReqId != rAck) {
                            Log.v("Infosmart", "wrong ack:" + rAck + "; exp:" + btReqId);
                            conOnline = false;
                        } else if (conOnline)
                            lastAckTime = System.currentTimeMillis();
                    }
                } else Log.v("Infosmart", "null display Connection");
            }
            int state=0;

            long timeDif = System.currentTimeMillis()-lastAckTime;
            // Under 300 ms since the last good ack gives state 2 (green), under 5 s state 1
            // (amber), and otherwise state 0, which also clears the buttons.
            if (timeDif < 300) state=2;
            else if (timeDif<5000) state=1;


            ImageView mImg = (ImageView) findViewById(R.id.imageView);
            // A buttons-only update skips rendering and the state update. If pi is null and
            // onlyBtn is false, renderScreen throws, and the outer catch logs it after any send
            // has already happened.
            if (!onlyBtn) {
                synchronized (conStateUpdater) {
                    // The previous bitmap is passed in and whatever comes back replaces it; a null
                    // result returns before the state is posted.
                    conStateUpdater.bitmapScreen = pi.renderScreen(conStateUpdater.bitmapScreen);
                    if (conStateUpdater.bitmapScreen == null) {
                        Log.d("Infosmart", "null bitmap");
                        return;
                    }
                }
                conStateUpdater.updateState(mImg, state);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }



    @Override
    public void restartText(){
        // Pushes the current mask before restarting the program for the selected text.
        refreshButtons();
        if (pTask != null){
            pTask.prgGo(selectedTextId);
        }

    }

    @Override
    public void selectText(int id){
        // The id is kept even when no task exists yet, so onResume and goMainScreen can start that
        // text later.
        selectedTextId = id;
        if (pTask != null) pTask.prgGo(id);

        activateFragment(Fragments.F_MAIN);
    }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent
                data) {
            // Only the Bluetooth enable request is passed to the display connection.
            if (requestCode == DisplayConnection.REQUEST_ENABLE_BT) {
                DisplayConnection.getDefaultConnection().onResult(this, requestCode, resultCode, data);
            }
        }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Only logs the data URI of a clicked download notification.
     */
    public class DownloadClickedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                Uri data = intent.getData();
                Log.v("Infosmart",data.toString());
            }
        }
    }
}
