/*
 * Robolectric tests that drive MusicServicePlay through its session callback and public helpers.
 * They check the effects on MediaPlayerAdapter's static state, PlayerActivity's static views, the
 * session's playback state, the notification and a connected media browser. A source becomes
 * playable once it is registered with ShadowMediaPlayer. Local songs are empty files in the
 * NhacBuon folder, and catalogue songs are rows inserted into DSNhac. The shadow player and the
 * main looper run on simulated time, so tests move a song forward with idleFor and wait with
 * waitFor for work done off the main thread.
 */
package net.melterio.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;

import androidx.media.MediaBrowserServiceCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.melterio.model.Image;
import net.melterio.nhacbuon.ListMusicNCT;
import net.melterio.nhacbuon.PlayNCT;
import net.melterio.nhacbuon.PlayerActivity;
import net.melterio.nhacbuon.R;
import net.melterio.nhacbuon.SqLiteQuerys;
import net.melterio.nhacbuon.UnicodeString;
import net.melterio.slidelist.Home_Fragment;
import net.melterio.slidelist.Search_Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The service as the app runs it: PlayerActivity open, commands sent to the session callback as
 * Android sends them, the songbox.example stand-in answering (stubs/with-stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServicePlayTest {
    /**
     * A catalogue source is this prefix plus the row's Link column; since it ends in a slash,
     * getDataLink gives the Link back.
     */
    static final String STREAM = "http://www.songbox.example/api/music/mp3/box/0/";
    /**
     * The duration, in milliseconds, given to every registered source, so idling LENGTH plus a
     * margin runs a song to its end.
     */
    static final int LENGTH = 600_000;

    final Context context = RuntimeEnvironment.getApplication();
    final File folder = new File(Environment.getExternalStorageDirectory(), "NhacBuon");
    ActivityController<PlayerActivity> player;
    MusicServicePlay service;

    @Before
    public void setUp() {
        // the app's static state lives on from one test to the next
        MediaPlayerAdapter.mMediaPlayer = null;
        MediaPlayerAdapter.setDataFilePath(null);
        PlayNCT.setNCT(false);
        PlayerActivity.isRepeat = false;
        Search_Fragment.mListNCT.clear();
        MusicServicePlay.isNCTerr = false;
        // The three catalogue sources are registered before any prepare, so the shadow player
        // knows their duration.
        for (String link : new String[] {"mua-chieu.wav", "la-roi.wav", "pho-cu.wav"}) {
            playable(STREAM + link);
        }
        folder.mkdirs();
        // The activity is set up first, so PlayerActivity's static views exist before anything
        // plays.
        player = Robolectric.buildActivity(PlayerActivity.class).setup();
        // Only create runs; the service is not bound until a test calls connect.
        service = Robolectric.buildService(MusicServicePlay.class).create().get();
    }

    /** What a device's decoder knows of a source. */
    static void playable(String source) {
        // MediaInfo(LENGTH, 0) gives the source that duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    /**
     * Creates an empty file with the given name in the folder, registers its path and returns that
     * path.
     */
    String song(String name) throws IOException {
        File file = new File(folder, name);
        file.createNewFile();
        playable(file.getPath());
        return file.getPath();
    }

    /** As a list screen starts the song that it has shown: prepare, then play. */
    static void start(MusicServicePlay service, String source) {
        MediaPlayerAdapter.setDataFilePath(source);
        service.mCallback.onPrepare();
        service.mCallback.onPlay();
    }

    /**
     * A local song goes through playSongOff, and a catalogue song through playSong with a row id,
     * before the shared prepare-and-play sequence.
     */
    void playLocal(String path) {
        service.playSongOff(path);
        start(service, path);
    }

    /**
     * Each row opens and closes its own helper, so the row is written before the service queries
     * the table. The values follow DSNhac's columns: id, CatId, Link, Icon, Title, Like.
     */
    void row(int id, int cat, String link, String icon, String title, int like) {
        SqLiteQuerys db = new SqLiteQuerys(context);
        db.getWritableDatabase().execSQL("INSERT INTO DSNhac VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] {id, cat, link, icon, title, like});
        db.CloseBD();
    }

    void playCatalogue(int id, String link) {
        // The row id goes to playSong, while the source is STREAM plus the same Link as the row.
        service.playSong(id);
        start(service, STREAM + link);
    }

    /**
     * Each of up to 200 rounds sleeps 25 ms of real time, giving background threads a chance to
     * finish, and advances the main looper 150 ms so posted results are delivered. That caps the
     * wait at about 5 s of real time, and the final assert turns a timeout into a test failure.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
        assertTrue(done.getAsBoolean());
    }

    static String title() {
        return PlayerActivity.songTitleLabel.getText().toString();
    }

    static String source() {
        return MediaPlayerAdapter.getDataFilePath();
    }

    static int state(MusicServicePlay service) {
        return service.mSession.getController().getPlaybackState().getState();
    }

    static Bitmap shown(ImageView view) {
        // Throws ClassCastException if the view shows a drawable that is not a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** As Android binds a browser to the service. */
    static MediaBrowserCompat connect(MusicServicePlay service) throws InterruptedException {
        ComponentName name = new ComponentName(service, MusicServicePlay.class);
        // Maps the component name to the binder the service returns for the browser interface, so
        // bindService reaches this in-process instance instead of starting another.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(service, name,
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitFor(browser::isConnected);
        return browser;
    }

    static List<String> children(MediaBrowserCompat browser) throws InterruptedException {
        List<String> children = new ArrayList<>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                for (MediaBrowserCompat.MediaItem item : items) {
                    // Each entry reads as the media id, a space, then the title.
                    children.add(item.getMediaId() + " " + item.getDescription().getTitle());
                }
            }
        });
        // Items are delivered through the looper, so this waits until at least one has been added.
        waitFor(() -> !children.isEmpty());
        return children;
    }

    @Test
    public void browserReceivesRootAndSongsPlayed() throws Exception {
        playLocal(song("Mưa Chiều.mp3"));
        MediaBrowserCompat browser = connect(service);
        assertEquals(MusicLibrary.getRoot(), browser.getRoot());
        // A local song's media id is its file name, and its title drops the extension.
        assertTrue(children(browser).contains("Mưa Chiều.mp3 Mưa Chiều"));
    }

    @Test
    public void localSkipsWalkTheFolderAndWrap() throws Exception {
        song("Mưa Chiều.mp3");
        song("Lá Rơi.m4a");
        song("Phố Cũ.ogg");
        List<String> titles = new ArrayList<>(), paths = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            titles.add(service.getPlayList().get(i).get("songTitle"));
            paths.add(service.getPlayList().get(i).get("songPath"));
        }
        // The cover file is named after the second listed title plus .jpg, passed through
        // UniReplace, so only that song has a cover.
        File cover = new File(context.getCacheDir(), new UnicodeString().UniReplace(titles.get(1) + ".jpg"));
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        playLocal(paths.get(0));
        assertEquals(titles.get(0), title());
        // The first song has no cover file, so the placeholder icon_emty is expected.
        assertEquals(R.drawable.icon_emty, shadowOf(shown(PlayerActivity.imageView)).getCreatedFromResId());
        assertNotNull(PlayerActivity.imgBg.getBackground());

        // Stepping back from the first of three songs wraps to index 2, and stepping forward from
        // index 2 wraps to index 0.
        service.mCallback.onSkipToPrevious();
        assertEquals(titles.get(2), title());
        assertEquals(paths.get(2), source());
        service.mCallback.onSkipToNext();
        assertEquals(titles.get(0), title());
        service.mCallback.onSkipToNext();
        assertEquals(titles.get(1), title());
        // The second song's cover is expected to be loaded from the file written above.
        assertEquals(cover.getPath(), shadowOf(shown(PlayerActivity.imageView)).getCreatedFromPath());
        assertTrue(MediaPlayerAdapter.mMediaPlayer.isPlaying());
    }

    @Test
    public void catalogueSkipsWalkTheCategory() throws Exception {
        row(3, 2, "mua-chieu.wav", "mua-chieu.png", "Mưa Chiều", 1);
        row(7, 2, "la-roi.wav", "la-roi.png", "Lá Rơi", 0);
        row(8, 1, "x.wav", "x.png", "X", 0);
        row(9, 2, "pho-cu.wav", "pho-cu.png", "Phố Cũ", 1);
        playCatalogue(7, "la-roi.wav");
        assertEquals("Lá Rơi", title());
        // Row 7 has Like 0 and shows unlike; row 9 has Like 1 and is expected to show like after
        // the skip.
        assertEquals(R.drawable.unlike, shadowOf(PlayerActivity.imgLove.getDrawable()).getCreatedFromResId());
        // the stand-in's covers are 20 pixels wide, the placeholders more
        waitFor(() -> PlayerActivity.imageView.getDrawable() != null
                && shown(PlayerActivity.imageView).getWidth() == 20);

        // Next from id 7 goes to 9, the next id in category 2, passing over 8, which belongs to
        // category 1.
        service.mCallback.onSkipToNext();
        assertEquals("Phố Cũ", title());
        assertEquals(STREAM + "pho-cu.wav", source());
        assertEquals(R.drawable.like, shadowOf(PlayerActivity.imgLove.getDrawable()).getCreatedFromResId());
        service.mCallback.onSkipToPrevious();
        assertEquals("Lá Rơi", title());
        assertEquals(STREAM + "la-roi.wav", source());
    }

    static ListMusicNCT nct(int id, String title, String page) {
        return new ListMusicNCT(id, title, "http://nct.example/song/" + page + ".html", "4:00", "1",
                page + ".png");
    }

    void skipTo(boolean next, String link) throws InterruptedException {
        if (next) {
            service.mCallback.onSkipToNext();
        } else {
            service.mCallback.onSkipToPrevious();
        }
        // The new source may be set only later, so the helper waits for it instead of asserting at
        // once.
        waitFor(() -> (STREAM + link).equals(source()));
    }

    @Test
    public void nctSkipsWalkTheSearchResults() throws Exception {
        Search_Fragment.mListNCT.add(nct(101, "Mưa Chiều", "mua-chieu"));
        Search_Fragment.mListNCT.add(nct(102, "Lá Rơi", "la-roi"));
        Search_Fragment.mListNCT.add(nct(103, "Phố Cũ", "pho-cu"));
        PlayNCT.setNCT(true);
        skipTo(true, "pho-cu.wav"); // nothing of the list plays: the highest id
        assertEquals("Phố Cũ", title());
        // From 103 the backward steps go to 102 and then 101, and a forward step from 101 returns
        // to 102.
        skipTo(false, "la-roi.wav");
        assertEquals("Lá Rơi", title());
        skipTo(false, "mua-chieu.wav");
        skipTo(true, "la-roi.wav");
        assertTrue(MediaPlayerAdapter.mMediaPlayer.isPlaying());
        // The last result's cover arrives asynchronously, so the test waits for the 20-pixel
        // bitmap.
        waitFor(() -> shown(PlayerActivity.imageView).getWidth() == 20);
    }

    @Test
    public void nctResultTheServerDoesNotListIsRetriedInErrorMode() throws Exception {
        Search_Fragment.mListNCT.add(nct(101, "Mất", "not-listed"));
        Search_Fragment.mListNCT.add(nct(102, "Mưa Chiều", "mua-chieu"));
        Search_Fragment.mListNCT.add(nct(103, "Phố Cũ", "pho-cu"));
        Search_Fragment.mListNCT.add(nct(104, "Lá Rơi", "la-roi"));
        PlayNCT.setNCT(true);
        // nothing of the list plays, so a backward skip takes the lowest id, 101, which fails; the
        // backward retry in error mode wraps to the highest id, where a forward one would take 102
        skipTo(false, "la-roi.wav");
        assertEquals("Lá Rơi", title());
    }

    @Test
    public void transportReachesPlayerSessionAndNotification() throws Exception {
        NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        playLocal(song("Mưa Chiều.mp3"));
        // Kept so the test can check below that resuming reuses this very player.
        MediaPlayer player = MediaPlayerAdapter.mMediaPlayer;
        assertTrue(player.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
        // 412 is MediaNotificationManager.NOTIFICATION_ID.
        assertNotNull(shadowOf(notifications).getNotification(412));
        assertFalse(shadowOf(service).isForegroundStopped());

        // Pausing is expected to leave the foreground state while the notification stays posted.
        service.mCallback.onPause();
        assertFalse(player.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf(notifications).getNotification(412));

        // Resuming with the same path reuses the prepared player, because playFromMedia compares
        // it with the loaded path.
        service.mCallback.onPlay();
        assertSame(player, MediaPlayerAdapter.mMediaPlayer);
        assertTrue(player.isPlaying());
        service.mCallback.onSeekTo(5000);
        // Runs the posted work before the player's position and the session's position are
        // compared with the requested 5000 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, player.getCurrentPosition());
        assertEquals(5000, service.mSession.getController().getPlaybackState().getPosition());

        // Stopping releases the player, so the static reference becomes null, and notification 412
        // is expected to be removed.
        service.mCallback.onStop();
        assertNull(MediaPlayerAdapter.mMediaPlayer);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service));
        assertNull(shadowOf(notifications).getNotification(412));
    }

    @Test
    public void endOfSongRepeatsOrGoesOnToTheNext() throws Exception {
        song("Mưa Chiều.mp3");
        song("Lá Rơi.mp3");
        song("Phố Cũ.mp3");
        String first = service.getPlayList().get(0).get("songPath");
        String second = service.getPlayList().get(1).get("songPath");
        PlayerActivity.isRepeat = true;
        playLocal(first);
        // Idling one second past the end lets the song complete. With isRepeat set, the same
        // source restarts and has played at most that extra second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 1000));
        assertEquals(first, source());
        assertTrue(MediaPlayerAdapter.mMediaPlayer.isPlaying());
        assertTrue(MediaPlayerAdapter.mMediaPlayer.getCurrentPosition() <= 1000);

        PlayerActivity.isRepeat = false;
        // Another full length reaches the next end, where without repeat the second song of the
        // play list is expected to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        assertEquals(second, source());
        assertEquals(service.songsList.get(1).get("songTitle"), title());
        assertTrue(MediaPlayerAdapter.mMediaPlayer.isPlaying());
    }

    @Test
    public void queueItemAddedThenRemoved() {
        // Adding and removing use the same media id 7, so the queue goes from one item back to
        // empty.
        service.mCallback.onAddQueueItem(
                new MediaDescriptionCompat.Builder().setMediaId("7").setTitle("Lá Rơi").build());
        // Robolectric's controllers do not see a queue: read the one that the session holds
        Object session = ReflectionHelpers.getField(service.mSession, "mImpl");
        assertEquals(1, ReflectionHelpers.<List<?>>getField(session, "mQueue").size());
        service.mCallback.onRemoveQueueItem(new MediaDescriptionCompat.Builder().setMediaId("7").build());
        assertTrue(ReflectionHelpers.<List<?>>getField(session, "mQueue").isEmpty());
    }

    @Test
    public void titleReachesTheScreenInFrontAndOnlineSongsAreMarked() throws Exception {
        song("Mưa Chiều.mp3");
        song("Lá Rơi.mp3");
        row(3, 2, "pho-cu.wav", "pho-cu.png", "Phố Cũ", 1);
        playLocal(service.getPlayList().get(0).get("songPath"));
        assertEquals(View.GONE, PlayerActivity.txtOnline.getVisibility());
        // Adding Home_Fragment resumes it, which records Home_Fragment as the screen in front.
        player.get().getFragmentManager().beginTransaction()
                .add(android.R.id.content, new Home_Fragment()).commitNow();
        // Running the first song to its end is expected to start the second song and write its
        // title to Home_Fragment's line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        assertEquals(service.songsList.get(1).get("songTitle"), Home_Fragment.txtPlaying.getText().toString());

        // A catalogue source starts with http, so it is expected to show the online mark.
        playCatalogue(3, "pho-cu.wav");
        assertEquals(View.VISIBLE, PlayerActivity.txtOnline.getVisibility());
    }

    @Test
    public void catalogueStepsWrapWithinTheCategoryAndCategoryZeroRunsDownward() {
        row(3, 2, "a.wav", "a.png", "A", 0);
        row(7, 2, "b.wav", "b.png", "B", 0);
        row(9, 2, "c.wav", "c.png", "C", 0);
        row(4, 0, "d.wav", "d.png", "D", 0);
        row(5, 1, "e.wav", "e.png", "E", 0);
        // Only the current source is set here; NextMusic and PrevMusic return the neighbouring
        // source as a string. Category 2 holds ids 3, 7 and 9, so next from 9 wraps to 3 and
        // previous from 3 wraps to 9.
        MediaPlayerAdapter.setDataFilePath(STREAM + "c.wav");
        assertEquals(STREAM + "a.wav", service.NextMusic());
        MediaPlayerAdapter.setDataFilePath(STREAM + "a.wav");
        assertEquals(STREAM + "c.wav", service.PrevMusic());
        // category 0 walks every song, highest id first: 9 7 5 4 3
        MediaPlayerAdapter.setDataFilePath(STREAM + "d.wav");
        // From 4, next is expected to give 3 and previous to give 5.
        assertEquals(STREAM + "a.wav", service.NextMusic());
        assertEquals(STREAM + "e.wav", service.PrevMusic());
    }

    @Test
    public void playListTakesTheFourAudioTypesOnly() throws Exception {
        // Only lower-case mp3, m4a, wav and ogg files are expected to be listed. f.MP3 shows the
        // match is case-sensitive, and titles drop the extension.
        for (String name : new String[] {"a.mp3", "b.m4a", "c.wav", "d.ogg", "e.txt", "f.MP3", "g.flac"}) {
            new File(folder, name).createNewFile();
        }
        Set<String> titles = new HashSet<>();
        for (HashMap<String, String> song : service.getPlayList()) {
            titles.add(song.get("songTitle"));
        }
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c", "d")), titles);
    }

    @Test
    public void uniReplaceDropsVietnameseMarksOnly() {
        // ñ is not in the table, so it stays, like every unmarked character.
        assertEquals("Dem Mua Roi O Pho Cu - ñ 1.jpg",
                new UnicodeString().UniReplace("Đêm Mưa Rơi Ở Phố Cũ - ñ 1.jpg"));
    }

    @Test
    public void blurAveragesTheBoxAndLeavesTheSource() {
        Bitmap source = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        source.setPixel(1, 1, Color.WHITE);
        Bitmap blurred = Image.blur(source, 1);
        assertEquals(Color.rgb(28, 28, 28), blurred.getPixel(1, 1));
        // The corner's box is clipped to 2 by 2 and still holds the white pixel, so it ends
        // brighter than the centre: 63 against 28.
        assertEquals(Color.rgb(63, 63, 63), blurred.getPixel(0, 0));
        // The source keeps its white centre, because blur reads into a new pixel array and builds
        // a new bitmap.
        assertEquals(Color.WHITE, source.getPixel(1, 1));
    }
}
