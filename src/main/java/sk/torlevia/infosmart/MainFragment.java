/*
 * Shows the selected text, an online toggle and rows of image buttons built from a layout string
 * that the host activity supplies. Every read and action goes through the host activity, which
 * onAttach casts to OnFragmentInteractionListener, so the view callbacks assume the fragment is
 * attached. A button press asks the host to set or clear bits of a shared button mask, and
 * refreshButtons recolours each button whose bit no longer matches its selected state. onStart
 * brings the new buttons in line with the current mask, and onResume puts the selected text into
 * its label.
 */
package sk.torlevia.infosmart;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MainFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MainFragment#getInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class MainFragment extends Fragment implements View.OnClickListener {
    /**
     * getInstance stores its one instance here, and the fragment stays in this field across detach
     * and attach.
     */
    static MainFragment fragment = null;
    private OnFragmentInteractionListener mListener = null;

    @Override
    public void onResume() {
        super.onResume();
        mListener.restartText();
        int selectedItem = mListener.getSelectedItem();
        try {
            // Any exception here, such as an index beyond the text list, is caught, and the label
            // keeps its previous text.
            String str = mListener.getGdfData().getTextList().get(selectedItem);
            TextView selectedTextView = (TextView) getView().findViewById(R.id.selectedTextView);
            selectedTextView.setText(str);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows the cast failure with a message that names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MainFragment getInstance() {
        if (fragment == null)
            fragment = new MainFragment();
        return fragment;
    }

    int dp2px(int dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The result is scaled by screen density and truncated to int, so 40 dp at density 2.0
        // gives 80 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Bit i of mask stands for button id i+1, so the 16 bits cover ids 1 to 16, and mask 0x5
     * selects ids 1 and 3. A button changes only when its selected state differs from its bit: it
     * gets a button_color SRC_ATOP tint when selected, and the tint is cleared when it is not.
     */
    public void refreshButtons(int mask) {
        Log.v("Infosmart", "button_mask:" + Integer.toHexString(mask));
        for (int i = 0; i < 16; i++) {
            OnFragmentInteractionListener.ButtonInfo bi = mListener.getButtonInfo(i + 1);
            if (bi == null)
                continue;
            boolean selected = ((1 << i) & mask) != 0;
            // ib stays null for ids that buildButtons has not placed in any row.
            if (bi.ib != null && selected != bi.ib.isSelected()) {
                bi.ib.setSelected(selected);
                if (selected)
                    bi.ib.getBackground().setColorFilter(bi.button_color, PorterDuff.Mode.SRC_ATOP);
                else
                    bi.ib.getBackground().clearColorFilter();
            }
        }
    }

    /**
     * The layout string holds rows separated by ';', each written "height:id,id,...". For example,
     * "48:1,2;64:3" gives two 48 dp buttons in one row and one 64 dp button below. A row without
     * exactly one ':' is skipped, and a non-numeric height or id throws NumberFormatException.
     */
    private void buildButtons(View rootView) {

        LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, // width
                ViewGroup.LayoutParams.WRAP_CONTENT); // height

        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.buttonLayout);

        Log.v("tag", "layout:" + mListener.getButtonLayout());
        String[] blines = mListener.getButtonLayout().split(";");
        for (String ln : blines) {
            Log.v("tag", "buttonLine: " + ln);
            String[] items = ln.split(":");
            if (items.length != 2) continue;
            int height = Integer.valueOf(items[0]);
            items = items[1].split(",");

            LinearLayout lln = new LinearLayout(rootView.getContext());
            lln.setLayoutParams(lpLine);

            LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, // width
                    ViewGroup.LayoutParams.WRAP_CONTENT); // height

            // Weight 1 with width 0 splits the row's width equally among its buttons, and all
            // buttons in a row share this one params object.
            lpButton.weight = 1;
            lpButton.width = 0;
            lpButton.height = dp2px(height);

            // Padding is 15% of the row height, truncated before conversion, so a 48 dp row gets 7
            // dp.
            int padding = dp2px((int) (height * 0.15));

            for (String s : items) {
                int id = Integer.valueOf(s);
                final OnFragmentInteractionListener.ButtonInfo bi = mListener.getButtonInfo(id);
                // Ids with no ButtonInfo are skipped, as in refreshButtons.
                if (bi == null)
                    continue;

                ImageButton btn = new ImageButton(rootView.getContext());
                // Keeping the ImageButton in its ButtonInfo lets refreshButtons reach it later by
                // id.
                bi.ib = btn;
                btn.setLayoutParams(lpButton);
                btn.setImageBitmap(bi.bitmap);
                // The tag lets the click handler recover the ButtonInfo from the clicked view.
                btn.setTag(bi);
                btn.setPadding(padding, padding, padding, padding);
                btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnFragmentInteractionListener.ButtonInfo bi = (OnFragmentInteractionListener.ButtonInfo) v.getTag();

                        int currentMask = mListener.buttonMaskRead();
                        Log.v("Infosmart", "request_mask:" + Integer.toHexString(bi.request_mask) + "; " + Integer.toHexString(currentMask));
                        // A press counts only when every request_mask bit is already set in the
                        // current mask, so a request_mask of 0 always passes. Bit id-1 then
                        // chooses the action: if it is set, the off_mask bits are cleared, and
                        // otherwise the on_mask bits are set. The handler does not recolour
                        // anything itself.
                        if ((bi.request_mask & currentMask) == bi.request_mask) {
                            if (((1 << (bi.id - 1)) & currentMask) != 0) {
                                mListener.buttonMaskClear(bi.off_mask);
                            } else {
                                mListener.buttonMaskSet(bi.on_mask);
                            }
                        }
                    }
                });
                Log.v("tag", "button #" + ln + ": " + bi.caption);
                lln.addView(btn);
            }
            ll.addView(lln);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        Button mButton = (Button) rootView.findViewById(R.id.selectTextBtn);
        mButton.setOnClickListener(this);
        ToggleButton tButton = (ToggleButton) rootView.findViewById(R.id.toggleButton);
        tButton.setOnClickListener(this);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        imageView.setOnClickListener(this);
        TextView tv = (TextView) rootView.findViewById(R.id.selectedTextView);
        tv.setOnClickListener(this);
        buildButtons(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mListener.restartText();
        // Buttons are created unselected, so this brings them in line with the mask the host
        // holds.
        refreshButtons(mListener.buttonMaskRead());
    }

    @Override
    public void onClick(View v) {
        // The text label and the select button both open text selection, and the image and the
        // toggle both flip the online flag.
        switch (v.getId()) {
            case R.id.selectedTextView:
            case R.id.selectTextBtn:
                mListener.goSelectText();
                break;
            case R.id.imageView:
            case R.id.toggleButton:
                mListener.getGdfData().setOnline(!mListener.getGdfData().getOnline());
                mListener.restartText(); // refresh on/off sign.
                break;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        String getCurrentText();

        Bitmap getCurrentScreen();

        public void goSelectText();

        GdfData getGdfData();

        public void restartText();

        int getSelectedItem();

        String getButtonLayout();

        void buttonMaskSet(int new_mask);

        void buttonMaskClear(int off_mask);

        int buttonMaskRead();

        /**
         * Called with 1-based button ids, and a null result means that id has no button.
         */
        ButtonInfo getButtonInfo(int i);

        /**
         * id is the 1-based bit of the button in the mask. A press sets on_mask when that bit is
         * clear and clears off_mask when it is set, and the press counts only when every
         * request_mask bit is already set. button_color tints the button while it is selected.
         */
        public static class ButtonInfo {
            public int id = 0;
            public int on_mask = 0;
            public int request_mask = 0;
            public int off_mask = 0;
            public int button_color = Color.YELLOW;
            public String caption;
            public Bitmap bitmap;
            public ImageButton ib = null;
        }
    }

}
