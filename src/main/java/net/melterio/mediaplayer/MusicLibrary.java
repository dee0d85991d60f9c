/*
 * Keeps a static map from media id to the metadata of every song passed to
 * createMediaMetadataCompat, and the last one built as the current song. getMediaItems turns that
 * map into playable browser items; a browser that subscribes to getRoot receives them as its
 * children. Entries are never removed, so the map grows with each distinct id.
 */
package net.melterio.mediaplayer;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The songs that the service has put on the player, kept by media id, and the one playing now.
 */
public class MusicLibrary {

    /**
     * A TreeMap, so items come out in string order of the id: "10" sorts before "7".
     */
    private static final TreeMap<String, MediaMetadataCompat> music = new TreeMap<>();
    private static MediaMetadataCompat current;

    public static String getRoot() {
        return "root";
    }

    public static void createMediaMetadataCompat(String mediaId, String title, String artist,
            String album, String author) {
        current = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, author)
                .build();
        // A repeated id replaces its entry, so there is one item per id. A null mediaId makes
        // TreeMap.put throw NullPointerException.
        music.put(mediaId, current);
    }

    public static MediaMetadataCompat getMetadata() {
        return current;
    }

    public static List<MediaBrowserCompat.MediaItem> getMediaItems() {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        for (MediaMetadataCompat metadata : music.values()) {
            // Each item carries only the description built from the metadata, so its media id and
            // title come from the keys set above.
            result.add(new MediaBrowserCompat.MediaItem(metadata.getDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return result;
    }
}
