/*
 * Drives the music service end to end under Robolectric. It lays down three local audio files,
 * three catalogue rows with matching stream links and two NCT search entries. It then sets up
 * PlayerActivity, creates MusicServicePlay and connects a media browser. A local song, a catalogue
 * song and NCT songs are played in turn, with skip, pause and stop sent through the session
 * callback. After each step, print reports the title, playback state, cover size and data source.
 * The static fields of PlayerActivity, Search_Fragment and MediaPlayerAdapter are shared by all
 * these steps, so they only hold up in this order.
 */
package net.melterio.mediaplayer;

import static net.melterio.mediaplayer.MusicServicePlayTest.STREAM;
import static net.melterio.mediaplayer.MusicServicePlayTest.children;
import static net.melterio.mediaplayer.MusicServicePlayTest.connect;
import static net.melterio.mediaplayer.MusicServicePlayTest.nct;
import static net.melterio.mediaplayer.MusicServicePlayTest.playable;
import static net.melterio.mediaplayer.MusicServicePlayTest.shown;
import static net.melterio.mediaplayer.MusicServicePlayTest.start;
import static net.melterio.mediaplayer.MusicServicePlayTest.waitFor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.File;

import net.melterio.nhacbuon.PlayNCT;
import net.melterio.nhacbuon.PlayerActivity;
import net.melterio.nhacbuon.SqLiteQuerys;
import net.melterio.slidelist.Search_Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start: Robolectric is Android's host, and this class does the host's part. It
 * opens the player, creates the service, connects a browser, and sends the session callback the
 * commands that Android would send, printing what the player shows after each.
 * Run: stubs/with-stand-in mvn -B -q test -Dtest=PlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    MusicServicePlay service;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(Environment.getExternalStorageDirectory(), "NhacBuon");
        folder.mkdirs();
        // The files are created empty, and each path goes to playable, as the catalogue stream
        // links do below.
        for (String name : new String[] {"Mưa Chiều.mp3", "Lá Rơi.m4a", "Phố Cũ.ogg"}) {
            File file = new File(folder, name);
            file.createNewFile();
            playable(file.getPath());
        }
        SqLiteQuerys db = new SqLiteQuerys(context);
        // Row 7 carries la-roi.wav, so the later playSong(7) is followed by start with STREAM plus
        // that same name.
        db.getWritableDatabase().execSQL("INSERT INTO DSNhac VALUES (3, 2, 'mua-chieu.wav', 'mua-chieu.png', 'Mưa Chiều', 1),"
                + " (7, 2, 'la-roi.wav', 'la-roi.png', 'Lá Rơi', 0), (9, 2, 'pho-cu.wav', 'pho-cu.png', 'Phố Cũ', 1)");
        db.CloseBD();
        for (String link : new String[] {"mua-chieu.wav", "la-roi.wav", "pho-cu.wav"}) {
            playable(STREAM + link);
        }
        Search_Fragment.mListNCT.add(nct(101, "Mưa Chiều (NCT)", "mua-chieu"));
        Search_Fragment.mListNCT.add(nct(102, "Lá Rơi (NCT)", "la-roi"));

        // The activity is set up before the service is created, and print reads its static
        // imageView and songTitleLabel.
        Robolectric.buildActivity(PlayerActivity.class).setup();
        service = Robolectric.buildService(MusicServicePlay.class).create().get();
        MediaBrowserCompat browser = connect(service);
        System.out.println("browser connected, root: " + browser.getRoot());

        // The first songsList entry's songPath is both played offline and handed to start, so both
        // calls concern the same song.
        String first = service.songsList.get(0).get("songPath");
        service.playSongOff(first);
        start(service, first);
        print("play local");
        service.mCallback.onSkipToNext();
        print("next");
        service.mCallback.onSkipToPrevious();
        print("back");

        service.playSong(7);
        start(service, STREAM + "la-roi.wav");
        // Blocks until the catalogue cover is drawn 20 wide, so the print below shows that cover
        // and not the local song's.
        waitFor(() -> PlayerActivity.imageView.getDrawable() != null
                && shown(PlayerActivity.imageView).getWidth() == 20);
        print("play catalogue");
        service.mCallback.onSkipToNext();
        print("next");

        // With NCT switched on, skips go through nctSkip, which waits for the source to change
        // before printing.
        PlayNCT.setNCT(true);
        nctSkip(true, "NCT next");
        nctSkip(false, "NCT back");
        service.mCallback.onPause();
        print("pause");
        service.mCallback.onStop();
        print("stop");

        System.out.println("children of " + browser.getRoot() + ": " + children(browser));
    }

    void nctSkip(boolean next, String step) throws InterruptedException {
        // The source before the skip is kept, and waitFor returns once MediaPlayerAdapter reports
        // a different path.
        String before = MediaPlayerAdapter.getDataFilePath();
        if (next) {
            service.mCallback.onSkipToNext();
        } else {
            service.mCallback.onSkipToPrevious();
        }
        waitFor(() -> !MediaPlayerAdapter.getDataFilePath().equals(before));
        print(step);
    }

    void print(String step) {
        Bitmap cover = shown(PlayerActivity.imageView);
        // The array is indexed by getState(), and PlaybackStateCompat numbers NONE 0, STOPPED 1,
        // PAUSED 2 and PLAYING 3. Any other state, such as buffering (6), would index past the end
        // of the array.
        String[] states = {"NONE", "STOPPED", "PAUSED", "PLAYING"};
        PlaybackStateCompat state = service.mSession.getController().getPlaybackState();
        System.out.printf("%-15s title: %-16s state: %-8s cover: %dx%d  source: %s%n", step,
                PlayerActivity.songTitleLabel.getText(), states[state.getState()],
                cover.getWidth(), cover.getHeight(),
                MediaPlayerAdapter.getDataFilePath());
    }
}
