/*
 * Lists the texts of the activity's GdfData and reports a chosen row back to the activity.
 * getInstance keeps one shared instance in a static field, so the same fragment object serves
 * every activity until that field is set back to null. The host activity becomes the listener in
 * onAttach and stops being it in onDetach. onCreateView and onItemClick both go through that
 * listener, so they work only while the fragment is attached.
 */
package sk.torlevia.infosmart;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the texts of the activity's GdfData; choosing one hands its position to
 * {@link OnFragmentInteractionListener#selectText}. Use {@link SelectTextFragment#getInstance}.
 */
public class SelectTextFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * The shared instance stays here across activities; tests reset it to null so that each
     * activity gets a new fragment.
     */
    static SelectTextFragment fragment = null;
    private OnFragmentInteractionListener mListener = null;

    public static SelectTextFragment getInstance() {
        if (fragment == null)
            fragment = new SelectTextFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity without the interface fails the cast, and the error is thrown again with
            // a message naming that activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment keeps no reference to the old activity.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_select_text, container, false);
        // Rows are the strings from getTextList as they are, for example "2: [no text]" for an
        // empty slot in the sample file.
        listView.setAdapter(new ArrayAdapter<String>(inflater.getContext(),
                android.R.layout.simple_list_item_1, mListener.getGdfData().getTextList()));
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is passed unchanged as the text id.
        mListener.selectText(position);
    }

    public interface OnFragmentInteractionListener {
        GdfData getGdfData();

        void selectText(int id);
    }
}
