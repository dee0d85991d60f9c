/*
 * The base of the list screens. onCreateView inflates the shared list_playing layout and passes
 * its txtPlaying to the subclass. onResume records the subclass's simple name, such as
 * Home_Fragment, as the screen in front.
 */
package net.melterio.slidelist;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.melterio.mediaplayer.MediaPlayerAdapter;
import net.melterio.nhacbuon.R;

/**
 * What the list screens share: the line that shows the song playing, and telling the player
 * which screen is in front.
 */
public abstract class PlayingFragment extends Fragment {

    /** Hands the screen's txtPlaying over to its static field. */
    abstract void setTxtPlaying(TextView txtPlaying);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment manager, which adds the view to container
        // itself.
        View view = inflater.inflate(R.layout.list_playing, container, false);
        setTxtPlaying((TextView) view.findViewById(R.id.txtPlaying));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MediaPlayerAdapter.setClassName(getClass().getSimpleName());
    }
}
