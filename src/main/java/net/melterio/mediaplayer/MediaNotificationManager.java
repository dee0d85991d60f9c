/*
 * Builds the one notification that shows and controls playback for MusicServicePlay. The
 * constructor creates a low-importance channel for it. Each call to getNotification takes the
 * session's current metadata, playback state and token, so the single play or pause button always
 * matches the state it was given. A tap on that button is delivered as a media button intent.
 * onDestroy removes the notification by the same id, and getNotificationManager lets callers reach
 * the same system service.
 */
package net.melterio.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import net.melterio.nhacbuon.R;

/**
 * Builds the media notification of the service, on the app's own channel.
 */
public class MediaNotificationManager {

    /**
     * The id shared by posting, onDestroy's cancel and the test's lookup; notifying again under
     * the same id replaces the notification instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 412;
    /**
     * The same id goes to the channel created below and to every builder; on Android 8 and later a
     * notification must name an existing channel.
     */
    private static final String CHANNEL_ID = "net.melterio.nhacbuon.playback";

    private final MusicServicePlay mService;
    private final NotificationManager mNotificationManager;

    public MediaNotificationManager(MusicServicePlay service) {
        mService = service;
        mNotificationManager =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // IMPORTANCE_LOW shows the notification without sound. Creating a channel whose id already
        // exists keeps the existing one, so building this manager again does no harm.
        mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    public void onDestroy() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /** Pause while the state is PLAYING, play otherwise. */
    public Notification getNotification(MediaMetadataCompat metadata, PlaybackStateCompat state,
            MediaSessionCompat.Token token) {
        // Every state other than PLAYING, including PAUSED, STOPPED or BUFFERING, offers Play.
        boolean playing = state.getState() == PlaybackStateCompat.STATE_PLAYING;
        // The pending intent carries a media button event for ACTION_PAUSE or ACTION_PLAY, chosen
        // by the same flag as the icon and label.
        NotificationCompat.Action action = new NotificationCompat.Action(
                playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playing ? "Pause" : "Play",
                MediaButtonReceiver.buildMediaButtonPendingIntent(mService,
                        playing ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY));
        // metadata and state must not be null. A missing title or artist leaves that line empty,
        // and a null MediaPlayerAdapter.mBitmap gives no large icon. The one action has index 0,
        // which is why the compact view shows action 0. Linking the token lets the system media
        // controls drive the session.
        return new NotificationCompat.Builder(mService, CHANNEL_ID)
                .setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                .setLargeIcon(MediaPlayerAdapter.mBitmap)
                .setSmallIcon(R.drawable.nctlogo)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(action)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(token)
                        .setShowActionsInCompactView(0))
                .build();
    }
}
