/*
 * A list screen whose now-playing line is kept in its own static txtPlaying, which is replaced
 * each time its view is created.
 */
package net.melterio.slidelist;

import android.widget.TextView;

public class Home_Fragment extends PlayingFragment {
    public static TextView txtPlaying;

    @Override
    void setTxtPlaying(TextView view) {
        txtPlaying = view;
    }
}
