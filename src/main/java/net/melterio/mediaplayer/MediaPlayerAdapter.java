/*
 * Wraps a single android.media.MediaPlayer. playFromMedia prepares a path synchronously, but only
 * when it differs from the one already loaded. Every transport call ends in setNewState, which
 * builds a PlaybackStateCompat and hands it to the listener. The player, the loaded path, the
 * current metadata, the screen name and the cover are static, so every instance and every screen
 * see the same playback; only mState belongs to the instance. The data path is set from outside
 * through setDataFilePath, and the getters derive link, id and online flag from it.
 */
package net.melterio.mediaplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.IOException;

/**
 * Plays one source at a time through android.media.MediaPlayer and reports each new state to the
 * listener. The static members hold what the service and the screens share: the source, the
 * media playing, the screen in front and the cover.
 */
public class MediaPlayerAdapter extends PlayerAdapter {

    /** The player of the current source; null while none is loaded. */
    public static MediaPlayer mMediaPlayer;
    static Bitmap mBitmap;
    private static MediaMetadataCompat mCurrentMedia;
    /**
     * mLoadedPath is the path mMediaPlayer was prepared from, or null when no player is loaded.
     * mClassName starts empty, so getClassName does not return null before a screen has resumed.
     */
    private static String mDataFilePath, mLoadedPath, mClassName = "";

    private final PlaybackInfoListener mListener;
    /**
     * The last state reported; seekTo reuses it so a seek keeps PLAYING or PAUSED.
     */
    private int mState;

    public MediaPlayerAdapter(Context context, PlaybackInfoListener listener) {
        mListener = listener;
    }

    /**
     * Loads path unless it is the one loaded, then starts it: a source already loaded resumes or
     * plays again from the start once it has ended.
     */
    @Override
    public void playFromMedia(String path, MediaMetadataCompat metadata) {
        // The metadata is replaced even when the path is already loaded.
        mCurrentMedia = metadata;
        // Calling again with the loaded path, for example after a pause, reuses the same player;
        // the transport test checks this with assertSame.
        if (mMediaPlayer == null || !path.equals(mLoadedPath)) {
            // The old player is released before a new one is made, so only one player holds
            // decoder resources.
            stopPlayer();
            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setDataSource(path);
                // prepare blocks until the source is ready, so a network path stalls the calling
                // thread for that time.
                mMediaPlayer.prepare();
            } catch (IOException e) {
                // An unreadable source reaches the caller as an unchecked exception. mLoadedPath
                // stays null, so the next call builds a new player whatever its path.
                throw new IllegalStateException("Can't open " + path, e);
            }
            // Set only after prepare has succeeded.
            mLoadedPath = path;
        }
        mMediaPlayer.start();
        // Reports the position that start continues from, which is 0 for a fresh source.
        setNewState(PlaybackStateCompat.STATE_PLAYING, mMediaPlayer.getCurrentPosition());
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return mCurrentMedia;
    }

    @Override
    public void pause() {
        // With no player loaded, pause does nothing and reports no state.
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            setNewState(PlaybackStateCompat.STATE_PAUSED, mMediaPlayer.getCurrentPosition());
        }
    }

    @Override
    public void stop() {
        stopPlayer();
        // STOPPED is reported at position 0 even when no player was loaded.
        setNewState(PlaybackStateCompat.STATE_STOPPED, 0);
    }

    @Override
    public void seekTo(long position) {
        if (mMediaPlayer != null) {
            // The position reported is the one requested, not one read back from the player.
            mMediaPlayer.seekTo((int) position);
            setNewState(mState, position);
        }
    }

    private void stopPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mLoadedPath = null;
    }

    private void setNewState(int state, long position) {
        mState = state;
        // Every state advertises the same six actions, so controllers always offer play, pause,
        // stop, both skips and seek. Stamping elapsedRealtime with speed 1.0 lets a controller
        // work out the position of a PLAYING state: for example 5000 ms plus the time since this
        // update.
        mListener.onPlaybackStateChange(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SEEK_TO)
                .setState(state, position, 1.0f, SystemClock.elapsedRealtime())
                .build());
    }

    /** The source that play plays. */
    public static String getDataFilePath() {
        return mDataFilePath;
    }

    public static void setDataFilePath(String path) {
        mDataFilePath = path;
    }

    public static String getDataTitle() {
        return mCurrentMedia == null ? null
                : mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    /** The media id of the media playing as a number, 0 when it is none. */
    public static int getDataId() {
        try {
            // parseInt throws on a null or non-numeric id, and a null mCurrentMedia throws as
            // well; catching RuntimeException maps all of these to 0. For example "7" gives 7 and
            // "Mưa Chiều.mp3" gives 0.
            return Integer.parseInt(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The last path segment of the source: a catalogue song's Link. */
    public static String getDataLink() {
        // Returns everything after the last slash: STREAM + "la-roi.wav" gives "la-roi.wav". A
        // path with no slash comes back whole, since lastIndexOf gives -1 and the substring starts
        // at 0.
        return mDataFilePath == null ? null
                : mDataFilePath.substring(mDataFilePath.lastIndexOf('/') + 1);
    }

    /** "ON" for a web address, "OFF" for a file, null while no source is set. */
    public static String getDataOnOff() {
        if (mDataFilePath == null) {
            return null;
        }
        // Any path beginning with http, https included, counts as ON.
        return mDataFilePath.startsWith("http") ? "ON" : "OFF";
    }

    /** The simple class name of the screen in front. */
    public static String getClassName() {
        return mClassName;
    }

    public static void setClassName(String className) {
        // Screens call this from onResume with their simple class name, so the value is the last
        // screen resumed.
        mClassName = className;
    }

    /** The cover of the song playing, which the notification shows. */
    public static void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
