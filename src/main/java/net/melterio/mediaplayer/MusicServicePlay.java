/*
 * Plays music from three sources through one media session: rows of a local SQLite song table that
 * are streamed from a server, audio files in a folder on external storage, and a search result
 * list (Search_Fragment.mListNCT) whose stream links are resolved over HTTP. MediaSessionCallback
 * receives transport controls and picks the next or previous song by mode. NextMusic/PrevMusic
 * serve the table, currentSongIndex over songsList serves the folder, and
 * NextMusicNCT/PrevMusicNCT plus the loadMp3 task serve the list. Each path then refreshes views
 * held in static weak references, builds metadata through MusicLibrary, calls onPrepare and hands
 * the path to mPlayback. Static idMedia, isNCTerr and isNCTNextPrev carry state from a skip into
 * the background lookup and its retry. MediaPlayerListener mirrors playback state into the session
 * and moves the service into and out of the foreground.
 */
package net.melterio.mediaplayer;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.melterio.model.Image;
import net.melterio.nhacbuon.ListMusicNCT;
import net.melterio.nhacbuon.PlayNCT;
import net.melterio.nhacbuon.PlayerActivity;
import net.melterio.nhacbuon.R;
import net.melterio.nhacbuon.SqLiteQuerys;
import net.melterio.nhacbuon.UnicodeString;
import net.melterio.slidelist.Home_Fragment;
import net.melterio.slidelist.Off_Fragment;
import net.melterio.slidelist.Search_Fragment;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most view references and the selection state are public static, so they are shared with activity
 * and fragment code and outlive any one service instance.
 */
public class MusicServicePlay extends MediaBrowserServiceCompat{
    public static final String TAG = MusicServicePlay.class.getSimpleName();
	/**
	 * None of these weak references keeps its view alive. get() yields null once a view is
	 * collected, or when the wrapped static field was null to begin with.
	 */
	public static WeakReference<TextView> songTitleLabel;
	/**
	 * Filled from PlayerActivity by onLoadActivity: the like toggle icon, the cover image and the
	 * view whose background receives the blurred cover.
	 */
	public static WeakReference<ImageView> imgLove, imageView, imgBg;
	/**
	 * Written only by ViewTitleBack, for the PlayerActivity case.
	 */
	public static WeakReference<TextView> textViewTitle;
	/**
	 * Each query helper creates a new SqLiteQuerys and closes the cursor and database before
	 * returning. It also sets dataHelper back to null, so nothing stays open between calls.
	 */
	private SqLiteQuerys dataHelper = null;
	private Cursor cursor = null;
	/**
	 * Folder scanned by getPlayList. onPlay and both skips look in the same folder for a
	 * downloaded copy named after the current title.
	 */
	final String MEDIA_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ "NhacBuon";
	/**
	 * Set by playSongOff and playSongNCT to the path being played and to the media id given to
	 * MusicLibrary: the file name offline, the numeric ID for the list.
	 */
	public static String filePath,mediaId;
	/**
	 * Id of the song chosen by the latest NextMusic, PrevMusic or NCT step. playSong loads this
	 * row in database mode, and loadMp3 passes it to playSongNCT.
	 */
	public static int idMedia = 0;
	/**
	 * isNCTerr is set when loadMp3 gets no usable reply and is cleared on a good one.
	 * isNCTNextPrev records the direction of the last NCT step, true for previous, so a failed
	 * lookup retries the same way.
	 */
	static Boolean isNCTerr = false, isNCTNextPrev = false;
    // Songs list
   	public  ArrayList<HashMap<String, String>> songsList =  new ArrayList<HashMap<String, String>>();
   	/**
   	 * Position in songsList for folder mode. It starts at 0 and wraps in both directions.
   	 */
   	private int currentSongIndex = 0;
	MusicRetrieverBox.Item playingItem = null;
    /**
     * Created in onCreate. The callback and listener push metadata, the queue, the active flag and
     * playback state into it.
     */
    public MediaSessionCompat mSession;

    /**
     * Built in onCreate with a MediaPlayerListener, through which it reports its state changes
     * back to this service.
     */
    public PlayerAdapter mPlayback;
    public MediaNotificationManager mMediaNotificationManager;
    public MediaSessionCallback mCallback;
    /**
     * True from the first STATE_PLAYING until STATE_STOPPED, so startForegroundService runs once
     * per play session and not on every state change.
     */
    public boolean mServiceInStartedState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Create a MediaSessionCompat
        mSession = new MediaSessionCompat(this, "MusicService");

        // Enable callbacks from media buttons, transport controls and queue commands
        mSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                        MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // MediaSessionCallback has methods that handle callbacks from a media controller
        mCallback = new MediaSessionCallback();
        mSession.setCallback(mCallback);
        // Set the session's token so that client activities can communicate with it.
        setSessionToken(mSession.getSessionToken());
        // Must exist before playback starts, because the listener asks it for a notification on
        // the first STATE_PLAYING.
        mMediaNotificationManager = new MediaNotificationManager(this);
        mPlayback =  new MediaPlayerAdapter(this, new MediaPlayerListener());
        // Wraps whatever PlayerActivity's static view fields hold at this moment. A null field
        // gives a reference whose get() is null until a later call refreshes it.
        onLoadActivity();
        // getPlayList fills and returns the same songsList object, so this assignment keeps the
        // field pointing at it.
        songsList = getPlayList();
    }

	/**
	 * Called again by playSong, playSongOff and playSongNCT, so that updates reach the
	 * PlayerActivity views that currently exist and not ones captured earlier.
	 */
	public void onLoadActivity(){
		songTitleLabel = new WeakReference<TextView>(PlayerActivity.songTitleLabel);
		imgLove = new WeakReference<ImageView>(PlayerActivity.imgLove);
		imageView = new WeakReference<ImageView>(PlayerActivity.imageView);
		imgBg = new WeakReference<ImageView>(PlayerActivity.imgBg);
	}
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        
    }

    @Override
    public void onDestroy() {
        mMediaNotificationManager.onDestroy();
        mPlayback.stop();
        mSession.release();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid,
            Bundle rootHints) {
        return new BrowserRoot(MusicLibrary.getRoot(), null);
    }

    @Override
    public void onLoadChildren(final String parentMediaId,
            final Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(MusicLibrary.getMediaItems());
    }
    
    /**
     * Class is compared with four screen names. The matching branch rewraps that screen's static
     * label and sets Title on it. An unknown name changes nothing. A null Class throws
     * NullPointerException at the first equals, and a null label throws at setText.
     */
    private void ViewTitleBack(String Class,String Title){
		if(Class.equals("Home_Fragment")){
			songTitleLabel = new WeakReference<TextView>(Home_Fragment.txtPlaying);
			songTitleLabel.get().setText(Title);
		}if(Class.equals("Off_Fragment")){
			songTitleLabel = new WeakReference<TextView>(Off_Fragment.txtPlaying);
			songTitleLabel.get().setText(Title);
		}if(Class.equals("Search_Fragment")){
			songTitleLabel = new WeakReference<TextView>(Search_Fragment.txtPlaying);
			songTitleLabel.get().setText(Title);
		}if(Class.equals("PlayerActivity")){
			textViewTitle = new WeakReference<TextView>(PlayerActivity.songTitleLabel);
			textViewTitle.get().setText(Title);
		}
	}

	/**
	 * Looks up the row of the playing link (MediaPlayerAdapter.getDataLink) to get its _id and
	 * CatId, then finds that id in the category's ids in ascending order and takes the one after
	 * it. It wraps to the first id when the current one is the highest. With ids 3, 7, 9, playing
	 * 7 gives 9 and playing 9 gives 3. If the link has no row, parseInt of null throws, the outer
	 * catch swallows it and resultid stays 1.
	 */
	public String NextMusic() {
		int maxId = 1,resultid=1;
		String result = MediaPlayerAdapter.getDataLink();
		try {
			String[] strList = getMusic(result);
			int id = Integer.parseInt(strList[0]);
			int cat = Integer.parseInt(strList[1]);
			// getSongIds runs a fresh database query on every loop test and every array access, so
			// one call issues several queries per category entry.
			for (int i = 0; i < getSongIds(cat).length; i++) {
				if (getSongIds(cat)[i]==id) {
					maxId = maxValue(getSongIds(cat));
					// An index past the end throws ArrayIndexOutOfBoundsException. The catch keeps
					// the current id and ends the loop.
					try{
						if (id == maxId) {
							resultid = getSongIds(cat)[0];
						} else {
							resultid = getSongIds(cat)[i + 1];
						}
					}catch(Exception e){
						resultid = id;
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		// Stored for the caller, which passes idMedia to playSong so the displayed row matches the
		// returned stream.
		idMedia = resultid;
		// If the chosen id has no row, getLinkNext's link is null and the string concatenation
		// appends the text null.
		return "http://www.songbox.example/api/music/mp3/box/0/"+ getLinkNext(resultid)[0];
	}
	
	/**
	 * Returns Link, Icon and Title, in that order, of the row whose _id equals id. When no row
	 * matches, all three stay null.
	 */
	public String[] getLinkNext(int id){
		String[] strList = new String[3];
		dataHelper = new SqLiteQuerys(getApplicationContext());
		String sql = "SELECT * FROM DSNhac WHERE _id=" + id + " LIMIT 0,1";
		cursor = dataHelper.SELECTSQL(sql);
		while (cursor.moveToNext()) {
			strList[0] = cursor.getString(cursor.getColumnIndex("Link"));
			strList[1] = cursor.getString(cursor.getColumnIndex("Icon"));
			strList[2] = cursor.getString(cursor.getColumnIndex("Title"));
		}
		cursor.close();
		dataHelper.CloseBD();
		dataHelper=null;
		return strList;
	}

	/**
	 * Mirror of NextMusic: it takes the id before the playing one within its category. With ids 3,
	 * 7, 9, playing 7 gives 3 and playing 3 gives 9. A link without a row leaves resultid at 1.
	 */
	public String PrevMusic() {
		int resultid=1;
		String result = MediaPlayerAdapter.getDataLink();
		try {
			String[] strList = getMusic(result);
			int id = Integer.parseInt(strList[0]);
			int cat = Integer.parseInt(strList[1]);
			for (int i = 0; i < getSongIds(cat).length; i++) {
				if (getSongIds(cat)[i]==id) {
					// the first song of the category wraps around to the highest id
					resultid = maxValue(getSongIds(cat));
					try{
						if (id != getSongIds(cat)[0]) {
							resultid = getSongIds(cat)[i - 1];
						}
					}catch(Exception e){
						resultid = id;
						break;
					}
				}
			}
		} catch (Exception e) {

		}
		// As in NextMusic, idMedia is what playSong later loads for display.
		idMedia = resultid;
		return "http://www.songbox.example/api/music/mp3/box/0/"
				+ getLinkNext(resultid)[0];
	}
    
    /**
     * Returns _id, CatId, Icon, Title and Like, in that order, for the row whose Link equals
     * LinkMP3. Entries stay null if no row matches. A null LinkMP3 becomes the text null inside
     * the quotes, so it matches only a row whose Link is that text.
     */
    public String[] getMusic(String LinkMP3){
		String[] strList = new String[5];
		dataHelper = new SqLiteQuerys(getApplicationContext());
		// escape quotes so the link stays inside the SQL string literal
		String link = LinkMP3 == null ? null : LinkMP3.replace("'", "''");
		String sql = "SELECT * FROM DSNhac WHERE Link='"+link+"' LIMIT 0,1";
		Cursor cursor = dataHelper.SELECTSQL(sql);
		// With LIMIT 1 the loop runs at most once.
		while (cursor.moveToNext()) {
			strList[0] = cursor.getString(cursor.getColumnIndex("_id"));
			strList[1] = cursor.getString(cursor.getColumnIndex("CatId"));
			strList[2] = cursor.getString(cursor.getColumnIndex("Icon"));
			strList[3] = cursor.getString(cursor.getColumnIndex("Title"));
			strList[4] = cursor.getString(cursor.getColumnIndex("Like"));
		}
		cursor.close();
		dataHelper.CloseBD();
		dataHelper=null;
		return strList;
	}
    
    /**
     * Picks one row at random through the subquery. The array always has six entries: _id, CatId,
     * Icon, Title, Like and then Link at index 5. All six are null on an empty table.
     */
    public String[] getMusicRandom(){
		String[] strList = new String[6];
		dataHelper = new SqLiteQuerys(getApplicationContext());
		String sql = "SELECT * FROM DSNhac WHERE _id IN (SELECT _id FROM DSNhac ORDER BY RANDOM() LIMIT 1)";
		Cursor cursor = dataHelper.SELECTSQL(sql);
		while (cursor.moveToNext()) {
			strList[0] = cursor.getString(cursor.getColumnIndex("_id"));
			strList[1] = cursor.getString(cursor.getColumnIndex("CatId"));
			strList[2] = cursor.getString(cursor.getColumnIndex("Icon"));
			strList[3] = cursor.getString(cursor.getColumnIndex("Title"));
			strList[4] = cursor.getString(cursor.getColumnIndex("Like"));
			strList[5] = cursor.getString(cursor.getColumnIndex("Link"));
		}
		cursor.close();
		dataHelper.CloseBD();
		dataHelper=null;
		return strList;
	}
    
    /**
     * Copies the array into a list for Collections.max. An empty array makes Collections.max throw
     * NoSuchElementException.
     */
    public int  maxValue(Integer[] values) {
    	ArrayList<Integer> arlist = new ArrayList<>();
    	for (int i = 0; i < values.length; i++) {
    		arlist.add(values[i]);
		}
        return Collections.max(arlist);
    }
    
    /**
     * For a positive or negative cat, returns that category's ids ascending. For cat 0, returns
     * every id in the table descending. The result is empty when nothing matches. _id is read as a
     * string and parsed.
     */
    public Integer[] getSongIds(int cat) {
		List<Integer> arrayIntegers = new ArrayList<>();
		dataHelper = new SqLiteQuerys(getApplicationContext());
		String sql = "SELECT * FROM DSNhac WHERE CatId="+cat+" ORDER BY _id ASC";
		if(cat==0){
			sql = "SELECT * FROM DSNhac ORDER BY _id DESC";
		}
		cursor = dataHelper.SELECTSQL(sql);
		
		while (cursor.moveToNext()) {
			arrayIntegers
					.add(Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id"))));
		}
		cursor.close();
		dataHelper.CloseBD();
		dataHelper=null;
		return arrayIntegers.toArray(new Integer[arrayIntegers.size()]);
	}


    /**
     * Shows a folder file as the current song and builds its metadata; playback itself is left to
     * the caller. The title is the file name minus its last four characters, so "/x/NhacBuon/Song
     * A.mp3" gives "Song A". Only IllegalArgumentException and IllegalStateException are caught
     * here. A null view or a short name throws out to the caller.
     */
    public void playSongOff(String FilePath) {
		try {
			// Turns NCT mode off, so the next skip takes the database or folder path instead of
			// the search list.
			PlayNCT.setNCT(false);
			onLoadActivity();
			String fileName ="Nhạc Tâm Trạng.mp3",title="Nhạc Tâm Trạng";
			if(FilePath!=null){
				// A path without '/' gives lastIndexOf -1, and +1 keeps the whole string. A name
				// shorter than four characters makes the next substring throw
				// StringIndexOutOfBoundsException.
				fileName = FilePath.substring(FilePath.lastIndexOf('/')+1);
				title = fileName.substring(0,fileName.length()-4);
			}
			filePath = FilePath;
			mediaId = fileName;
			MusicLibrary.createMediaMetadataCompat(
					fileName,
					title + "",
					"songbox.example", "Nhạc Tâm Trạng",
					"songbox.example");
			songTitleLabel.get().setText(title);
			
			// Builds the cover file name from the title plus ".jpg" through UniReplace, the same
			// way getPlayList builds songIcon, so both find the same cached file.
			String FILENAME = title+".jpg";
			UnicodeString unicodeString = new UnicodeString();
			String cachePath = this.getApplication().getCacheDir().getAbsolutePath()+"/";
			FILENAME = unicodeString.UniReplace(FILENAME);
			File file = new File(cachePath+FILENAME);
			// A cached cover of 100 bytes or less counts as missing and the bundled placeholder is
			// shown instead.
			if(file.exists() && file.length()>100){
				Bitmap faceBitmap = null;
		        try {
					faceBitmap = BitmapFactory.decodeFile(cachePath+FILENAME);
					imageView.get().setImageBitmap(faceBitmap);
					// The cover is blurred with radius 50 to form the background, and setBitmap
					// hands the same bitmap to the adapter.
					BitmapDrawable background = new BitmapDrawable(Image.blur(faceBitmap, 50));
					imgBg.get().setBackgroundDrawable(background);
					MediaPlayerAdapter.setBitmap(faceBitmap);
				} catch (Exception e) {
				System.out.println("URL Pasing Excpetion = " + e);
				}
			}else{
				Bitmap faceBitmap = BitmapFactory.decodeResource(MusicServicePlay.this.getResources(),R.drawable.icon_emty);
				imageView.get().setImageBitmap(faceBitmap);
				BitmapDrawable background = new BitmapDrawable(Image.blur(faceBitmap, 50));
				imgBg.get().setBackgroundDrawable(background);
				MediaPlayerAdapter.setBitmap(faceBitmap);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows database row id as the current song: title, like state and cover art downloaded from
	 * the server. It also builds the MusicLibrary metadata that onPrepare reads next. It does not
	 * start playback. For an id of 0 or less, only the NCT flag and the view references change.
	 */
	public void playSong(long id) {
		try {
			onLoadActivity();

			PlayNCT.setNCT(false);

			int _id = 0;
			String title = "Nhạc Tâm Trạng", icon = "", like = "";
			if (id > 0) {
				dataHelper = new SqLiteQuerys(getApplicationContext());
				String sql = "SELECT * FROM DSNhac WHERE _id="+id+" LIMIT 0,1";
				cursor = dataHelper.SELECTSQL(sql);
				
				// With LIMIT 1 at most one row is read. Title keeps its default and _id stays 0
				// when none matches.
				while (cursor.moveToNext()) {
					title = cursor.getString(cursor.getColumnIndex("Title"));
					_id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id")));
					icon = cursor.getString(cursor.getColumnIndex("Icon"));
					like = cursor.getString(cursor.getColumnIndex("Like"));
				}
				cursor.close();
				dataHelper.CloseBD();
				dataHelper=null;
				String HTTPURLIMAGE = "http://www.songbox.example/data/upload/" + icon;
				
				// A missing row still needs a media id, so the fixed value 123456 is used.
				if(_id<=0){_id = 123456;}
				
				MusicLibrary.createMediaMetadataCompat(
						_id + "",
						title + "",
						"songbox.example", "Nhạc Tâm Trạng",
						"songbox.example");
				
				songTitleLabel.get().setText(title);
				// This ImageView is never attached to a layout. It only serves as Picasso's
				// target, and the bitmap is read back from its drawable.
				final ImageView profile = new ImageView(this);
				// skipMemoryCache makes Picasso decode the image again instead of reusing its
				// in-memory copy.
				Picasso.with(this).load(HTTPURLIMAGE).skipMemoryCache().into(profile, new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {
						// The handler is created on the thread running the callback. After 100 ms
						// it reads the drawable. A drawable that is not a BitmapDrawable, or a
						// collected view, throws, and the empty catch ends the update.
						Handler handler = new Handler();
			        	handler.postDelayed(new Runnable() {
			        	@Override
			        		public void run() {
			        			try{
				        			Bitmap faceBitmap = ((BitmapDrawable) profile.getDrawable()).getBitmap();
				        			if(faceBitmap!=null){
				        				imageView.get().setImageBitmap(faceBitmap);
				        				BitmapDrawable background = new BitmapDrawable(Image.blur(faceBitmap, 50));
				        				imgBg.get().setBackgroundDrawable(background);
				        				
				        				MediaPlayerAdapter.setBitmap(faceBitmap);
				        				
				        			}else{
				        				Bitmap faceBitmap2 = BitmapFactory.decodeResource(MusicServicePlay.this.getResources(),R.drawable.bg_loading);
				        				imageView.get().setImageBitmap(faceBitmap2);
				        				BitmapDrawable background = new BitmapDrawable(Image.blur(faceBitmap2, 50));
				        				imgBg.get().setBackgroundDrawable(background);
				        			}
			        			}catch(Exception e){}
			        		}
		        		}, 100);
					}
					@Override
					public void onError() {
						try{
							Bitmap faceBitmap2 = BitmapFactory.decodeResource(MusicServicePlay.this.getResources(),R.drawable.bg_loading);
							imageView.get().setImageBitmap(faceBitmap2);
							BitmapDrawable background = new BitmapDrawable(Image.blur(faceBitmap2, 50));
							imgBg.get().setBackgroundDrawable(background);
						}catch(Exception e){}
					}
				});
				
				// A Like value of 1 shows the liked icon and any other number shows unliked. Text
				// that does not parse leaves the icon unchanged.
				if(like!=null ){
					try{
						if(Integer.parseInt(like)!=1){
							imgLove.get().setImageResource(R.drawable.unlike);
						}else{
							imgLove.get().setImageResource(R.drawable.like);
						}
					}catch(Exception e){}
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Lists audio files in MEDIA_PATH. songsList is emptied and refilled, and the whole list is then
	 * reversed. A missing or unreadable folder leaves it empty.
	 */
	public ArrayList<HashMap<String, String>> getPlayList(){		
        UnicodeString unicodeString = new UnicodeString();
		String cachePath = this.getApplication().getCacheDir().getAbsolutePath()+"/";
		File home = new File(MEDIA_PATH);
		songsList.clear();
		  // listFiles returns null when the folder is missing or cannot be read. Each call rescans
		  // the folder, so it is scanned up to three times.
		  if (home.listFiles(new FileExtensionFilter()) != null){
	          if (home.listFiles(new FileExtensionFilter()).length > 0) {
	              for (File file : home.listFiles(new FileExtensionFilter())) {
	            	  // The modification time is formatted in the device's default time zone as
	            	  // day/month/year and 24-hour time.
	            	  Date lastModDate = new Date(file.lastModified());
	            	  String sf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(lastModDate);
	            	  // Cover lookup uses the same name scheme as playSongOff: title plus ".jpg",
	            	  // passed through UniReplace, in the cache directory.
	            	  String songPath = cachePath + unicodeString.UniReplace(file.getName().substring(0, (file.getName().length() - 4))+".jpg");
	            	  File filePath = new File(songPath);
	            	  // A missing cover, or one of 10 bytes or less, is replaced by an
	            	  // android.resource URI of the bundled nctlogo drawable.
	            	  if(!filePath.exists() || filePath.length()<=10){
	            		  songPath = Uri.parse("android.resource://"+getApplication().getPackageName()+"/" + R.drawable.nctlogo).toString();
		            		
	            	  }
	            	  
	            	  HashMap<String, String> song = new HashMap<String, String>();
	            	  // Cutting four characters fits every extension FileExtensionFilter accepts,
	            	  // since each has four characters including the dot.
	            	  song.put("songTitle", file.getName().substring(0, (file.getName().length() - 4)));
	            	  song.put("songPath", file.getPath());
	            	  song.put("songDate", sf);
	            	  song.put("songIcon", songPath);
	
	            	  // Adding each song to SongList
	            	  songsList.add(song);
	              }
	          }
		  }else{
			  Log.i("TAB ERR", "KEY BACK");
		  }
		  
		  // File.listFiles guarantees no order, so the list keeps the file system's order,
		  // reversed.
		  Collections.reverse(songsList);
		return songsList;
	}

    /**
     * Matches the suffix case-sensitively, so a name ending in ".MP3" is not listed. The dir
     * argument is not used.
     */
    class FileExtensionFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return (name.endsWith(".mp3") || name.endsWith(".m4a")  || name.endsWith(".wav")  || name.endsWith(".ogg"));
        }
    }

	/**
	 * Returns the stream link (index 2 of getMusicNCT) of the entry before the playing one, and
	 * sets isNCTNextPrev first so that a failed lookup in loadMp3 retries backward. In error mode
	 * it steps idMedia by value: the lowest id wraps to the highest, the highest to the lowest,
	 * and otherwise idMedia goes up by one. In normal mode it finds MediaPlayerAdapter.getDataId()
	 * in list order. With ids 10, 11, 12, playing 11 gives 10 and playing 10 gives 12.
	 */
	public String PrevMusicNCT() {
		isNCTNextPrev = true;
		if(isNCTerr) {
			if (idMedia == getMinNCT(Search_Fragment.mListNCT)) {
				idMedia = getMaxNCT(Search_Fragment.mListNCT);
			} else if (idMedia == getMaxNCT(Search_Fragment.mListNCT)) {
				idMedia = getMinNCT(Search_Fragment.mListNCT);
			}else{
				idMedia++;
			}
			return getMusicNCT(idMedia,Search_Fragment.mListNCT)[2];
		}else{
			ArrayList<ListMusicNCT> mList = Search_Fragment.mListNCT;
			// Starting from the lowest id means a playing id missing from the list selects the
			// lowest entry.
			int resultidPrevNext = getMinNCT(mList);
			try{
				for(int i =0 ; i<mList.size() ; i++){
					int id = mList.get(i).getId();
					if (MediaPlayerAdapter.getDataId() == id) {
						if (id <= getMaxNCT(mList)) {
							if (id == getMinNCT(mList)) {
								resultidPrevNext = getMaxNCT(mList);
							} else {
								// This is the neighbour in list order, which can differ from the
								// next lower id when the list is not sorted.
								resultidPrevNext = mList.get(i - 1).getId();
							}
						} else {
							resultidPrevNext = getMinNCT(mList);
						}
					}
				}

				idMedia = resultidPrevNext;

				return getMusicNCT(resultidPrevNext, mList)[2];
					
			} catch (Exception e) {
				Log.d("Tag", "resultidPrev getMaxNCT idMedia= " + e);
			}
			return getMusicNCT(resultidPrevNext, mList)[2];
		}
	}
	
	/**
	 * Returns the smallest id in the list. An empty list gives Integer.MAX_VALUE. A null list or a
	 * null id throws inside the try, and the value found so far is returned.
	 */
	public int getMinNCT(ArrayList<ListMusicNCT> mList) {
		int minValue = Integer.MAX_VALUE;
		try {
			for (int i = 0; i < mList.size(); i++) {
				if (mList.get(i).getId() < minValue) {
					minValue = mList.get(i).getId();
				}
			}
		} catch (Exception e) {

		}

		return minValue;
	}
	
	/**
	 * Counterpart of getMinNCT. An empty list gives Integer.MIN_VALUE, and a failure returns the
	 * largest id seen so far.
	 */
	public int getMaxNCT(ArrayList<ListMusicNCT> mList) {
		int maxValue = Integer.MIN_VALUE;
		try {
			for (int i = 0; i < mList.size(); i++) {
				if (mList.get(i).getId() > maxValue) {
					maxValue = mList.get(i).getId();
				}
			}
		} catch (Exception e) {
		}

		return maxValue;
	}
	
	/**
	 * Returns the stream link of the entry after the playing one and clears isNCTNextPrev, so a
	 * failed lookup retries forward. In error mode it steps idMedia by value: the lowest id moves
	 * to lowest+1, the highest to highest-1, and otherwise it goes up by one, capped at the
	 * highest. With ids 10 to 14, idMedia 12 becomes 13 and 14 becomes 13. An id with no entry
	 * yields a null link.
	 */
	public String NextMusicNCT() {
		isNCTNextPrev = false;
		if(isNCTerr) {
			if (idMedia == getMinNCT(Search_Fragment.mListNCT)) {
				idMedia = getMinNCT(Search_Fragment.mListNCT) + 1;
			} else if (idMedia == getMaxNCT(Search_Fragment.mListNCT)) {
				idMedia = getMaxNCT(Search_Fragment.mListNCT) - 1;
			} else {
				idMedia++;
			}

			if (idMedia > getMaxNCT(Search_Fragment.mListNCT)) {
				idMedia = getMaxNCT(Search_Fragment.mListNCT);
			}

			return getMusicNCT(idMedia,Search_Fragment.mListNCT)[2];
		}else {
			// In normal mode the playing id (MediaPlayerAdapter.getDataId) is searched in list
			// order.
			ArrayList<ListMusicNCT> mList = Search_Fragment.mListNCT;
			// resultid starts at the highest id, so a playing id that is not in the list selects
			// the highest entry.
			int resultid = getMaxNCT(mList);
			try {
				for (int i = 0; i < mList.size(); i++) {
					int id = mList.get(i).getId();
					if (MediaPlayerAdapter.getDataId() == id) {
						if (id >= getMinNCT(mList)) {
							// The last list entry throws here. The catch then uses resultid as it
							// stood before this iteration, which is the highest id unless an
							// earlier entry matched.
							resultid = mList.get(i + 1).getId();
						} else {
							resultid = getMaxNCT(mList);
						}
					}
				}
				// idMedia is set before the lookup so that loadMp3's playSongNCT uses the same id.
				idMedia = resultid;

				return getMusicNCT(resultid, Search_Fragment.mListNCT)[2];
			} catch (Exception e) {
				String[] nct = getMusicNCT(resultid, mList);

				idMedia = resultid;
				return nct[2];
			}
		}
	}

	/**
	 * Scans the whole list for entries whose id equals id; a later match overwrites an earlier
	 * one. The result holds id, title, link, play time, category and icon, at indexes 0 to 5. It
	 * also writes the title to PlayerActivity.titleNCT, which playSongNCT shows next. No match, or
	 * a null list, leaves all six null and titleNCT unchanged.
	 */
	public String[] getMusicNCT(Integer id, ArrayList<ListMusicNCT> listNCT){
		String[] nct = new String[6];
		try {
			for (int i = 0; i < listNCT.size(); i++) {
				// equals compares the boxed values, where == on two Integer objects would compare
				// identity.
				if (listNCT.get(i).getId().equals(id)) {
					nct[0] = listNCT.get(i).getId().toString();
					nct[1] = listNCT.get(i).getTitle();
					nct[2] = listNCT.get(i).getLinkUrl();
					nct[3] = listNCT.get(i).getPlayTime();
					nct[4] = listNCT.get(i).getCatId();
					nct[5] = listNCT.get(i).getIcon();
					PlayerActivity.titleNCT = nct[1];
				}
			}
		} catch (Exception e) {
		}
		return nct;
	}
    
    /**
     * Shows a search-list song as current: it records the path and id, builds MusicLibrary
     * metadata titled with PlayerActivity.titleNCT and loads the cover from HTTPURLIMAGE as
     * playSong does. A null FilePath only refreshes the view references. It does not touch the NCT
     * flag; loadMp3 has already set it.
     */
    public void playSongNCT(int ID,String HTTPURLIMAGE,final String FilePath){
    	try {
    		onLoadActivity();
    		
    		if(FilePath!=null){
    			filePath = FilePath;
    			mediaId = Integer.toString(ID);

    			MusicLibrary.createMediaMetadataCompat(
    					ID + "",
    					PlayerActivity.titleNCT + "",
    					"songbox.example", "Nhạc Tâm Trạng",
    					"songbox.example");

    			// PlayerActivity.titleNCT was set by getMusicNCT during the NextMusicNCT or
    			// PrevMusicNCT call that started this lookup.
    			songTitleLabel.get().setText(PlayerActivity.titleNCT);
    			
    			final ImageView profile = new ImageView(this);
    			Picasso.with(this).load(HTTPURLIMAGE).skipMemoryCache().into(profile, new com.squareup.picasso.Callback() {
    				@Override
    				public void onSuccess() {
    					
    					Handler handler = new Handler();
    		        	handler.postDelayed(new Runnable() {
    		        	@Override
    		        		public void run() {
    		        			try{
    			        			Bitmap faceBitmap = ((BitmapDrawable) profile.getDrawable()).getBitmap();
    			        			if(faceBitmap!=null){
    			        				imageView.get().setImageBitmap(faceBitmap);
    			        				BitmapDrawable background = new BitmapDrawable(Image.blur(faceBitmap, 50));
    			        				imgBg.get().setBackgroundDrawable(background);
    			        				MediaPlayerAdapter.setBitmap(faceBitmap);
    			        			}else{
    			        				Bitmap faceBitmap2 = BitmapFactory.decodeResource(MusicServicePlay.this.getResources(),R.drawable.bg_loading);
    			        				imageView.get().setImageBitmap(faceBitmap2);
    			        				BitmapDrawable background = new BitmapDrawable(Image.blur(faceBitmap2, 50));
    			        				imgBg.get().setBackgroundDrawable(background);
    			        			}
    		        			}catch(Exception e){
    		        				
    		        			}
    		        		}
    		        	}, 100);
    					
    				}
    				@Override
    				public void onError() {
    					try{
    						Bitmap faceBitmap2 = BitmapFactory.decodeResource(MusicServicePlay.this.getResources(),R.drawable.bg_loading);
    						imageView.get().setImageBitmap(faceBitmap2);
    						BitmapDrawable background = new BitmapDrawable(Image.blur(faceBitmap2, 50));
    						imgBg.get().setBackgroundDrawable(background);
    					}catch(Exception e){}
    				}
    			});
    		}
    		
    	} catch (IllegalArgumentException | IllegalStateException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Blocking HTTP GET, so it must run off the main thread, where Android throws
     * NetworkOnMainThreadException. itemData is appended to the query as given. A 200 reply is
     * parsed as JSON and joined as id, name, icon and urlmp3, separated by "::". Any other status,
     * a missing key or an I/O error returns null.
     */
    public String getData(String itemData) {
    	try
    	{
    		HttpGet httpget = new HttpGet("http://www.songbox.example/jsonsearch/playnct/?url="+itemData);  
			HttpClient httpclient = new DefaultHttpClient();  
			HttpResponse response = httpclient.execute(httpget);  
			
			int status = response.getStatusLine().getStatusCode();  
			// The body is read before the connection manager is shut down, because shutdown
			// releases the connection the entity streams from.
			String data = status == 200 ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
			httpclient.getConnectionManager().shutdown();  
	    	if (status == 200) {	    		
	        	JSONObject jsonData = new JSONObject(data);
	        	String id 		= jsonData.getString("id");
	        	String HTTPURLIMAGE 		= jsonData.getString("icon");
	        	String urlmp3 	= jsonData.getString("urlmp3");
	        	String titleData 		= jsonData.getString("name");

				return id+"::"+titleData+"::"+HTTPURLIMAGE+"::"+urlmp3;
	    	}

    	}catch(ParseException | IOException | JSONException e) {
	    	e.printStackTrace();
    	}
    	
    	return null;
    }
    
    /**
     * Resolves one search-list link in the background and then plays it. onPreExecute and
     * onPostExecute run on the main thread, and doInBackground runs getData on a worker thread.
     */
    private class loadMp3 extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// The placeholder text is replaced on success by ViewTitleBack and playSongNCT.
				songTitleLabel.get().setText("Đang tải nhạc, xin chờ xíu...");
			} catch (Exception e) {
			}
		}

		@Override
		protected String doInBackground(String... Url) {
			return getData(Url[0]);

		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			PlayNCT.setNCT(true);
			try {
				// getData returns null on a non-200 status or on a parse or I/O failure, and a
				// reply of 20 characters or fewer also counts as failure. Fields are split on "::"
				// in the order id, title, icon, mp3 link, so fields[2] is the cover URL and
				// fields[3] the stream.
				if (result != null && result.length() > 20) {
					isNCTerr = false;
					String[] fields = result.split("::");
					String data = fields[3];
					// Passes idMedia, which the NCT helper set before execute, and not the id from
					// the reply.
					playSongNCT(idMedia, fields[2], fields[3]);

					// playSongNCT has just built the metadata, and onPrepare publishes it to the
					// session, so these two calls must stay in this order.
					mCallback.onPrepare();
					
					// Stored so that repeat, onPlay and the completion listener replay this same
					// stream.
					MediaPlayerAdapter.setDataFilePath(data);

					if (data != null) {
						mPlayback.playFromMedia(data,
								MusicLibrary.getMetadata());
					} else {
						Toast.makeText(getApplicationContext(),
								"Không thể nghe bài này, xin chọn bài khác!!",
								Toast.LENGTH_LONG).show();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mCallback.onSkipToNext();
							}
						}, 500);
					}
					
					ViewTitleBack(MediaPlayerAdapter.getClassName(), MediaPlayerAdapter.getDataTitle());
					
					// The completion listener either replays the stored path when repeat is on or
					// moves to the next song. Either way playback keeps advancing without user
					// input.
					if (MediaPlayerAdapter.mMediaPlayer != null) {
						MediaPlayerAdapter.mMediaPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) {
										PlayerActivity.playAgain = false;
										if (PlayerActivity.isRepeat) {
											mPlayback.playFromMedia(MediaPlayerAdapter.getDataFilePath(),
													MusicLibrary.getMetadata());
										} else {
											mCallback.onSkipToNext();
											ViewTitleBack(MediaPlayerAdapter.getClassName(), MediaPlayerAdapter.getDataTitle());
										}
									}
								});
					} else {
						// With no player object, playback stops and a forward skip follows after
						// 300 ms.
						mCallback.onStop();

						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mCallback.onSkipToNext();
							}
						}, 300);
					}

				} else {
					System.out.println("valuesisNCTNextPrev: " + isNCTNextPrev);
					isNCTerr = true;
					// After a failed lookup the skip is retried with isNCTerr set, so the NCT
					// helpers step idMedia by value instead of searching for the playing id.
					// isNCTNextPrev is true after PrevMusicNCT ran, and that selects onSkipToPrevious
					// here.
					if (isNCTNextPrev) {
						mCallback.onSkipToPrevious();
					} else {
						mCallback.onSkipToNext();
					}
					
					ViewTitleBack(MediaPlayerAdapter.getClassName(), MediaPlayerAdapter.getDataTitle());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
	}
    

	/**
	 * Handles media-session controls for the service. mPlaylist only mirrors queue commands into
	 * the session, and the skip methods choose songs by mode without reading it. mPreparedMedia is
	 * the metadata last published by onPrepare and is passed to every playFromMedia call.
	 */
	public class MediaSessionCallback extends MediaSessionCompat.Callback {
        private final List<MediaSessionCompat.QueueItem> mPlaylist = new ArrayList<>();
        private MediaMetadataCompat mPreparedMedia;

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            // The queue id is the description's hash code, not its position in the list.
            mPlaylist.add(new MediaSessionCompat.QueueItem(description, 
					description.hashCode()));
            mSession.setQueue(mPlaylist);
        }

        @Override
        public void onRemoveQueueItem(MediaDescriptionCompat description) {
            // QueueItem and MediaDescriptionCompat have no equals, so the item is found by media id.
            for (int i = 0; i < mPlaylist.size(); i++) {
                if (TextUtils.equals(mPlaylist.get(i).getDescription().getMediaId(), description.getMediaId())) {
                    mPlaylist.remove(i);
                    break;
                }
            }
            mSession.setQueue(mPlaylist);
        }


        @Override
        public void onPrepare() {
        	mPreparedMedia = MusicLibrary.getMetadata();
            mSession.setMetadata(mPreparedMedia);

            if (!mSession.isActive()) {
                mSession.setActive(true);
            }
        }

        @Override
        public void onPlay() {
            if (!isReadyToPlay()) {
                return;
            }

            if (mPreparedMedia == null) {
                onPrepare();
            }

            if (MediaPlayerAdapter.getDataFilePath() != null) {
				mPlayback.playFromMedia(MediaPlayerAdapter.getDataFilePath(), mPreparedMedia);
				
			} else {
				Toast.makeText(getApplicationContext(),
						"Không thể nghe bài này, xin chọn bài khác!!",
						Toast.LENGTH_LONG).show();
				Handler handler = new Handler();
	        	handler.postDelayed(new Runnable() {
	        	@Override
	        		public void run() {
	        			onSkipToPrevious();
	        		}
	        	}, 500);
			}

            if (MediaPlayerAdapter.mMediaPlayer != null){
				MediaPlayerAdapter.mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								Log.d("MediaPlayer", "SongName onCompletion: setOnCompletionListener");
								if (PlayerActivity.isRepeat) {
									mPlayback.playFromMedia(MediaPlayerAdapter.getDataFilePath(), mPreparedMedia);
								} else {
									Log.d("MediaPlayer", "SongName onCompletion: onSkipToNext");
									onSkipToNext();
									ViewTitleBack(MediaPlayerAdapter.getClassName(), MediaPlayerAdapter.getDataTitle());
								}
							}
						});
				// Returning false makes MediaPlayer call its OnCompletionListener after the error.
				// The song is therefore stopped, then replayed or skipped according to repeat.
				MediaPlayerAdapter.mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					public boolean onError(MediaPlayer mp, int what, int extra) {
						try {
							Toast.makeText(getApplicationContext(),
									"Không thể nghe bài này, xin chọn bài khác!",
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
						}
						onStop();
						return false;
					}
				});

			} else {
				onStop();

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						onSkipToNext();
					}
				}, 300);
			}

            try{
			// Built from the same external-storage folder as MEDIA_PATH. Both the .mp3 and the
			// .m4a name must be absent before ViewON runs.
			String pathToFileMp3 = Environment.getExternalStorageDirectory()
					.toString() + "/NhacBuon/"+MediaPlayerAdapter.getDataTitle()+".mp3";
			String pathToFileM4A = Environment.getExternalStorageDirectory()
					.toString() + "/NhacBuon/"+MediaPlayerAdapter.getDataTitle()+".m4a";
			File mp3File = new File(pathToFileMp3);
			File m4aFile = new File(pathToFileM4A);

			if(!mp3File.exists() && !m4aFile.exists()){
				PlayerActivity.ViewON();
			}
        }catch(Exception e){}
        }

        @Override
        public void onPause() {
            mPlayback.pause();
        }

        @Override
        public void onStop() {
            mPlayback.stop();
            mSession.setActive(false);
        }

        @Override
        public void onSkipToNext() {
            if (!isReadyToPlay()) {
                return;
            }
            if (PlayNCT.getNCT()) {
				try {
					// In NCT mode a forward skip takes its target from NextMusicNCT, which moves
					// to the entry after the current one in Search_Fragment.mListNCT and sets
					// isNCTNextPrev to false. NextMusicNCT also sets PlayerActivity.titleNCT
					// through getMusicNCT, so it has to run before loadMp3 reaches playSongNCT.
					new loadMp3().execute(NextMusicNCT());
					ViewTitleBack(MediaPlayerAdapter.getClassName(), MediaPlayerAdapter.getDataTitle());

				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							"Không thể nghe bài này, xin chọn bài khác!!",
							Toast.LENGTH_LONG).show();
					onStop();
				}
			} else {
                if (MediaPlayerAdapter.getDataOnOff() != null){
					try {
						if (MediaPlayerAdapter.getDataOnOff().equals("ON")) {
							// NextMusic also sets idMedia to the chosen row, which playSong loads
							// next.
							String data = NextMusic();
							if (PlayNCT.getNCT()) {
								String[] randomSong = getMusicRandom();
								if(randomSong!=null) {
									if (randomSong.length > 0) {
										data = "http://www.songbox.example/api/music/mp3/box/0/" + randomSong[5];
										if (randomSong[0] != null) {
											idMedia = Integer.parseInt(randomSong[0]);
										} else {
											idMedia = 592;
										}
									} else {
										idMedia = 592;
									}
								}else {
									idMedia = 592;
								}
							}
							Log.d(TAG, "SongName NEXT: ooo: " + data);
							// playSong builds the metadata that onPrepare then publishes, so this
							// order must hold.
							playSong(idMedia);

							onPrepare();

							MediaPlayerAdapter.setDataFilePath(data);
							if (data != null) {
								mPlayback.playFromMedia(data, mPreparedMedia);

							} else {
								Toast.makeText(getApplicationContext(),
										"Không thể nghe bài này, xin chọn bài khác!!",
										Toast.LENGTH_LONG).show();
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										onSkipToNext();
									}
								}, 500);
							}

							PlayNCT.setNCT(false);

							if (MediaPlayerAdapter.mMediaPlayer != null) {
								MediaPlayerAdapter.mMediaPlayer
										.setOnCompletionListener(
												new MediaPlayer.OnCompletionListener() {
													public void onCompletion(MediaPlayer mp) {
														PlayerActivity.playAgain = false;
														if (PlayerActivity.isRepeat) {
															mPlayback.playFromMedia(
																	MediaPlayerAdapter.getDataFilePath(),
																	mPreparedMedia);
														} else {
															onSkipToNext();
															ViewTitleBack(MediaPlayerAdapter.getClassName(),
																	MediaPlayerAdapter.getDataTitle());
														}
													}
												});
							} else {
								onStop();

								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										onSkipToNext();
									}
								}, 300);
							}
						} else {
							// getPlayList refills songsList and reverses it in place, so the
							// returned list is the same object as the field.
							songsList = getPlayList();
							String data;
							// Folder mode wraps: with three songs, index 2 goes back to 0. An
							// empty list makes get(0) throw, and the catch below shows a message
							// and stops.
							if (currentSongIndex < (songsList.size() - 1)) {
								data = songsList.get(
										currentSongIndex + 1).get("songPath");
								currentSongIndex = currentSongIndex + 1;
							} else {
								// play first song
								data = songsList.get(0).get("songPath");
								currentSongIndex = 0;
							}
							// playSongOff must run before onPrepare for the same reason playSong
							// does in database mode.
							playSongOff(data);

							onPrepare();

							MediaPlayerAdapter.setDataFilePath(data);
							if (data != null) {
								mPlayback.playFromMedia(data, mPreparedMedia);
							} else {
								Toast.makeText(getApplicationContext(),
										"Không thể nghe bài này, xin chọn bài khác!!",
										Toast.LENGTH_LONG).show();
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										onSkipToNext();
									}
								}, 500);
							}

							if (MediaPlayerAdapter.mMediaPlayer != null) {
								MediaPlayerAdapter.mMediaPlayer
										.setOnCompletionListener(
												new MediaPlayer.OnCompletionListener() {
													public void onCompletion(MediaPlayer mp) {
														PlayerActivity.playAgain = false;
														if (PlayerActivity.isRepeat) {
															mPlayback.playFromMedia(
																	MediaPlayerAdapter.getDataFilePath(),
																	mPreparedMedia);
														} else {
															onSkipToNext();
															ViewTitleBack(MediaPlayerAdapter.getClassName(),
																	MediaPlayerAdapter.getDataTitle());
														}
													}
												});
							} else {
								onStop();

								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										onSkipToNext();
									}
								}, 300);
							}

							Log.d(TAG, "SongName NEXT: OFF");
						}

					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),
								"Không thể nghe bài này, xin chọn bài khác!!",
								Toast.LENGTH_LONG).show();
						onStop();
						return;
					}
                	
                	// Same downloaded-copy check as in onPlay, on the title the adapter now
                	// reports.
                	try{
						String pathToFileMp3 = Environment.getExternalStorageDirectory()
								.toString() + "/NhacBuon/"+MediaPlayerAdapter.getDataTitle()+".mp3";
						String pathToFileM4A = Environment.getExternalStorageDirectory()
								.toString() + "/NhacBuon/"+MediaPlayerAdapter.getDataTitle()+".m4a";
						File mp3File = new File(pathToFileMp3);
						File m4aFile = new File(pathToFileM4A);

						if(!mp3File.exists() && !m4aFile.exists()){
							PlayerActivity.ViewON();
						}
                    }catch(Exception e){}
				} else {
					Toast.makeText(getApplicationContext(),
							"Không thể nghe bài này, xin chọn bài khác!!",
							Toast.LENGTH_LONG).show();
					onStop();
				}
			}
        }

        @Override
        public void onSkipToPrevious() {
            if (!isReadyToPlay()) {
                return;
            }
            if (PlayNCT.getNCT()) {
				try {
					// PrevMusicNCT moves to the entry before the current one, wraps from the lowest
					// id to the highest, and sets isNCTNextPrev to true.
					new loadMp3().execute(PrevMusicNCT());
					ViewTitleBack(MediaPlayerAdapter.getClassName(), MediaPlayerAdapter.getDataTitle());

				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							"Không thể nghe bài này, xin chọn bài khác!!",
							Toast.LENGTH_LONG).show();
					onStop();
				}
			} else {
                if (MediaPlayerAdapter.getDataOnOff() != null){
					try {
						if (MediaPlayerAdapter.getDataOnOff().equals("ON")) {

							// PrevMusic sets idMedia to the previous row in the category, wrapping
							// from the first to the highest.
							String data = PrevMusic();
							if (PlayNCT.getNCT()) {
								String[] randomSong = getMusicRandom();
								if(randomSong!=null) {
									if (randomSong.length > 0) {
										data = "http://www.songbox.example/api/music/mp3/box/0/" + randomSong[5];
										if (randomSong[0] != null) {
											idMedia = Integer.parseInt(randomSong[0]);
										} else {
											idMedia = 598;
										}
									} else {
										idMedia = 598;
									}
								}else {
									idMedia = 598;
								}
							}
							Log.d(TAG, "SongName NEXT: ooo: " + data);
							playSong(idMedia);

							onPrepare();

							MediaPlayerAdapter.setDataFilePath(data);
							if (data != null) {
								mPlayback.playFromMedia(data, mPreparedMedia);
							} else {
								Toast.makeText(getApplicationContext(),
										"Không thể nghe bài này, xin chọn bài khác!!",
										Toast.LENGTH_LONG).show();
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										onSkipToNext();
									}
								}, 500);
							}

							PlayNCT.setNCT(false);
							if (MediaPlayerAdapter.mMediaPlayer != null) {
								MediaPlayerAdapter.mMediaPlayer
										.setOnCompletionListener(
												new MediaPlayer.OnCompletionListener() {
													public void onCompletion(MediaPlayer mp) {
														if (PlayerActivity.isRepeat) {
															mPlayback.playFromMedia(
																	MediaPlayerAdapter.getDataFilePath(),
																	mPreparedMedia);
														} else {
															onSkipToNext();
															ViewTitleBack(MediaPlayerAdapter.getClassName(),
																	MediaPlayerAdapter.getDataTitle());
														}
													}
												});
								MediaPlayerAdapter.mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
									public boolean onError(MediaPlayer mp, int what, int extra) {
										try {
											Toast.makeText(getApplicationContext(),
													"Không thể nghe bài này, xin chọn bài khác!",
													Toast.LENGTH_SHORT).show();
										} catch (Exception e) {

										}
										onStop();
										return false;
									}
								});
							} else {
								onStop();

								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										onSkipToNext();
									}
								}, 300);
							}
						} else {
							// The folder is rescanned on each skip, so currentSongIndex refers to
							// the current contents, and added or removed files shift positions.
							songsList = getPlayList();
							String data;
							// Index 0 wraps to the last song. An empty list makes get(-1) throw,
							// which the catch turns into a message and a stop.
							if (currentSongIndex > 0) {
								data = songsList
										.get(currentSongIndex - 1).get(
												"songPath");
								currentSongIndex = currentSongIndex - 1;
							} else {
								// play last song
								data = songsList
										.get(songsList.size() - 1).get(
												"songPath");
								currentSongIndex = songsList.size() - 1;
							}
							playSongOff(data);

							onPrepare();

							MediaPlayerAdapter.setDataFilePath(data);
							if (data != null) {
								mPlayback.playFromMedia(data, mPreparedMedia);
							} else {
								Toast.makeText(getApplicationContext(),
										"Không thể nghe bài này, xin chọn bài khác!!",
										Toast.LENGTH_LONG).show();
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										onSkipToNext();
									}
								}, 500);
							}

							if (MediaPlayerAdapter.mMediaPlayer != null) {
								MediaPlayerAdapter.mMediaPlayer
										.setOnCompletionListener(
												new MediaPlayer.OnCompletionListener() {
													public void onCompletion(MediaPlayer mp) {
														if (PlayerActivity.isRepeat) {
															mPlayback.playFromMedia(
																	MediaPlayerAdapter.getDataFilePath(),
																	mPreparedMedia);
														} else {
															onSkipToNext();
															ViewTitleBack(MediaPlayerAdapter.getClassName(),
																	MediaPlayerAdapter.getDataTitle());
														}
													}
												});
								MediaPlayerAdapter.mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
									public boolean onError(MediaPlayer mp, int what, int extra) {
										try {
											Toast.makeText(getApplicationContext(),
													"Không thể nghe bài này, xin chọn bài khác!",
													Toast.LENGTH_SHORT).show();
										} catch (Exception e) {

										}
										onStop();
										return false;
									}
								});
							} else {
								onStop();

								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										onSkipToNext();
									}
								}, 300);
							}
							Log.d(TAG, "SongName NEXT: OFF");
						}

					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),
								"Không thể nghe bài này, xin chọn bài khác!!",
								Toast.LENGTH_LONG).show();
						onStop();
						return;
					}

					try{
						String pathToFileMp3 = Environment.getExternalStorageDirectory()
								.toString() + "/NhacBuon/"+MediaPlayerAdapter.getDataTitle()+".mp3";
						String pathToFileM4A = Environment.getExternalStorageDirectory()
								.toString() + "/NhacBuon/"+MediaPlayerAdapter.getDataTitle()+".m4a";
						File mp3File = new File(pathToFileMp3);
						File m4aFile = new File(pathToFileM4A);

						if(!mp3File.exists() && !m4aFile.exists()){
							PlayerActivity.ViewON();
						}

					}catch(Exception e){}

				} else {
					Toast.makeText(getApplicationContext(),
							"Không thể nghe bài này, xin chọn bài khác!!",
							Toast.LENGTH_LONG).show();
					onStop();
				}
			}
        }

        @Override
        public void onSeekTo(long position) {
            // Seeking goes straight to the adapter and leaves the session metadata as it is.
            mPlayback.seekTo(position);
        }


        private boolean isReadyToPlay() {
            return true;
        }
    }

	/**
	 * Forwards every playback state to the session. Only playing, paused and stopped also change
	 * the service's foreground status and notification.
	 */
	public class MediaPlayerListener extends PlaybackInfoListener {
		private final ServiceManager mServiceManager;

		MediaPlayerListener() {
			mServiceManager = new ServiceManager();
		}

		@Override
		public void onPlaybackStateChange(PlaybackStateCompat state) {
			// Report the state to the MediaSession.
			mSession.setPlaybackState(state);

			// Manage the started state of this service.
			switch (state.getState()) {
				case PlaybackStateCompat.STATE_PLAYING:
					mServiceManager.moveServiceToStartedState(state);
					break;
				case PlaybackStateCompat.STATE_PAUSED:
					mServiceManager.updateNotificationForPause(state);
					break;
				case PlaybackStateCompat.STATE_STOPPED:
					mServiceManager.moveServiceOutOfStartedState(state);
					break;
			}
		}

        class ServiceManager {

            /**
             * startForegroundService runs only once per play session, and startForeground follows
             * at once, as Android requires after a foreground start. Each later STATE_PLAYING
             * refreshes the notification through startForeground.
             */
            private void moveServiceToStartedState(PlaybackStateCompat state) {
                Notification notification =
                        mMediaNotificationManager.getNotification(
                                mPlayback.getCurrentMedia(), state, getSessionToken());

                if (!mServiceInStartedState) {
                    ContextCompat.startForegroundService(
                            MusicServicePlay.this,
                            new Intent(MusicServicePlay.this, MusicServicePlay.class));
                    mServiceInStartedState = true;
                }

                startForeground(MediaNotificationManager.NOTIFICATION_ID, notification);
            }

            /**
             * stopForeground(false) leaves the foreground while keeping the notification.
             * Notifying under the same NOTIFICATION_ID then replaces it with the paused version.
             */
            private void updateNotificationForPause(PlaybackStateCompat state) {
                stopForeground(false);
                Notification notification =
                        mMediaNotificationManager.getNotification(
                                mPlayback.getCurrentMedia(), state, getSessionToken());
                mMediaNotificationManager.getNotificationManager()
                        .notify(MediaNotificationManager.NOTIFICATION_ID, notification);
            }

            /**
             * stopForeground(true) removes the notification, and the flag is reset so the next
             * STATE_PLAYING starts the service again.
             */
            private void moveServiceOutOfStartedState(PlaybackStateCompat state) {
                stopForeground(true);
                stopSelf();
                mServiceInStartedState = false;
            }
        }
    }

}
