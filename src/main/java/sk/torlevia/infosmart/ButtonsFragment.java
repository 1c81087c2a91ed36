package sk.torlevia.infosmart;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Nothing shows this fragment yet; MainActivity implements its listener.
 */
public class ButtonsFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
