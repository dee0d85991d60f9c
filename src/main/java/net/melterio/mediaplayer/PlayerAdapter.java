/*
 * The transport contract MediaPlayerAdapter implements: play a path with its metadata, report that
 * metadata, pause, stop and seek.
 */
package net.melterio.mediaplayer;

import android.support.v4.media.MediaMetadataCompat;

/**
 * The player that the service drives.
 */
public abstract class PlayerAdapter {

    public abstract void playFromMedia(String path, MediaMetadataCompat metadata);

    public abstract MediaMetadataCompat getCurrentMedia();

    public abstract void pause();

    public abstract void stop();

    public abstract void seekTo(long position);
}
