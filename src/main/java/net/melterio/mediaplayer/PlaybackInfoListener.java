/*
 * MediaPlayerAdapter calls this synchronously with a freshly built state after each play, pause,
 * stop and seek.
 */
package net.melterio.mediaplayer;

import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Told by the player of every change of its playback state.
 */
public abstract class PlaybackInfoListener {

    public abstract void onPlaybackStateChange(PlaybackStateCompat state);
}
