/*
 * The player screen. It inflates its layout and publishes its title, online mark, cover,
 * background and like views through static fields, so code outside the activity can change them
 * directly. onResume records PlayerActivity as the screen in front through
 * MediaPlayerAdapter.setClassName.
 */
package net.melterio.nhacbuon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.melterio.mediaplayer.MediaPlayerAdapter;

/**
 * The player screen. The playback service shows the song playing on its views.
 */
public class PlayerActivity extends Activity {
    /**
     * These stay null until onCreate runs, and afterwards point at the views of the latest
     * instance created.
     */
    public static TextView songTitleLabel, txtOnline;
    public static ImageView imageView, imgBg, imgLove;
    public static String titleNCT;
    /**
     * Shared flags; the repeat test expects that with isRepeat set, the song that ended starts
     * again.
     */
    public static boolean playAgain = false, isRepeat = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        songTitleLabel = (TextView) findViewById(R.id.songTitleLabel);
        imageView = (ImageView) findViewById(R.id.imageView);
        imgBg = (ImageView) findViewById(R.id.imgBg);
        imgLove = (ImageView) findViewById(R.id.imgLove);
        txtOnline = (TextView) findViewById(R.id.txtOnline);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MediaPlayerAdapter.setClassName(getClass().getSimpleName());
    }

    /**
     * Marks a song that is not in the NhacBuon folder.
     */
    public static void ViewON() {
        // Throws NullPointerException if no PlayerActivity has been created yet.
        txtOnline.setVisibility(View.VISIBLE);
    }
}
