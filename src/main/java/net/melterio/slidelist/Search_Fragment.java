/*
 * The search list screen. Like the other list screens it has a static txtPlaying, and it also
 * keeps a static list of search results that outlives any single fragment instance.
 */
package net.melterio.slidelist;

import android.widget.TextView;

import java.util.ArrayList;

import net.melterio.nhacbuon.ListMusicNCT;

public class Search_Fragment extends PlayingFragment {
    public static TextView txtPlaying;
    /** The NCT search results, which the skips walk while PlayNCT is set. */
    public static ArrayList<ListMusicNCT> mListNCT = new ArrayList<>();

    @Override
    void setTxtPlaying(TextView view) {
        txtPlaying = view;
    }
}
