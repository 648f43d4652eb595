/*
 * Runs a screen that lists the tracks of one playlist and controls their playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded from a saved JSON file or expanded by Audio347044_PlaylistManager, whose
 * results come back as broadcasts to PlaylistManagerReceiver. Each new list is reconciled with the
 * service's list so the playing track stays selected. Player state comes back through
 * AudioServiceReceiver and the one-second progressUpdater loop, which drive the seek bar, the time
 * labels, the play/pause buttons and the blinking time. Shuffle and repeat modes are stored in
 * shared preferences and copied onto both the activity's and the service's playlist. Binding and
 * receiver registration happen in onStart and are undone in onStop.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import com.pelvario.kumpulanlagu.rohanikatolik.CacheItem.CacheState;

public class Audio347044 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

	static private boolean sEnabled = true;
	/**
	 * Name of the saved playlist file sent with every save, load and expand request, so all three
	 * act on the same file.
	 */
	static final private String sFilename = "Audio347044_playlist.json";
	/**
	 * Preference key for the first fully visible list row; savePlaybackState writes it and
	 * refreshList scrolls back to it, defaulting to row 0.
	 */
	static final private String sListIndexKey = "listIndex";
	/**
	 * Written by savePlaybackState with the playlist's playerState name, next to the current track
	 * index stored under sCurrentTrackKey.
	 */
	static final private String sPlayerStateKey = "playerState";
	static final private String sCurrentTrackKey = "currentTrack";
	/**
	 * Embedded in the playlist id string that expandPlaylist and onCreate both build from the same
	 * text, so either path produces an identical id.
	 */
	static final private int sPlaylistId = 633959;

	/**
	 * These three codes serve both as pendingRequestType values and as the request codes passed to
	 * requestPermissions, so onRequestPermissionsResult can map the answer back to ringtone,
	 * notification or alarm.
	 */
	final private int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	final private int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	final private int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsThenSet;
	 * onActivityResult matches on it before moving on to the storage permission.
	 */
	static final private int sWriteSettingsPermissionRequestCode = 50;

	/**
	 * Together with pendingTrackIndex this records which sound type and which track wait for a
	 * permission or settings round trip; -1 means none, and every exit path resets both fields
	 * together.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Shared by every instance; isParentReachable delegates to it.
	 */
	static private AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * -1 means not resolved yet; onCreate fills it from AppDisplay, and the share actions pass it
	 * when building the fallback text with the app name.
	 */
	int accentColor = -1;
	private int toolbarColor;		// Track current toolbar color
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * Last text given to setTrackTitle; it is kept even when no title view exists, saved across
	 * recreation, and compared with the no-track string when playback stops.
	 */
	private String statusText;
	private TextView titleView;    // The current status for the main player
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	/**
	 * One Toast reused by showToast, which only swaps its text before showing it again.
	 */
	private Toast toast = null;
	/**
	 * Both tints start as the same value and are replaced in applyColors; activeTint colours play,
	 * pause, prev, next and the time texts, inactiveTint the shuffle and repeat indicators.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true
	 * when bindService is called; onStop unbinds if either is set, so a bind that has not
	 * connected yet is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	/**
	 * Flipped on each blinker run, so successive runs alternate the current-time label between
	 * visible and invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Started when the service reports Paused and stopped on Preparing, Playing and Stopped, where
	 * the label is also forced back to visible so it never stays hidden.
	 */
	private BlinkController blinker = new BlinkController( new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
				blinkOn = !blinkOn;
			}
		}
	});
	private SeekBar seekBar;

	/**
	 * Created while the activity is constructed, so the Runnables it posts from track-info
	 * callbacks run on that same thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reads the service's position, updates the seek bar and current-time label, then reposts
	 * itself after 1000 ms; without a seek bar it falls back to refreshProgress and stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService != null) {

				if (seekBar != null) {

					// A position of -1 means the service has none to report, so the label shows
					// 0:00 instead of a formatted time.
					int value = audioService.getCurrentPosition();
					if (value != -1) {
						seekBar.setProgress(value);
						setCurrentTimeText(TimeFormatter.format(value));
					} else {
						seekBar.setProgress(value);
						setCurrentTimeText("0:00");
					}

					// Reposting only while playing ends the loop by itself once playback pauses or
					// stops; updateSeekBar starts it again when playback resumes.
					if (audioService.isPlaying())
						seekBar.postDelayed( progressUpdater, 1000L );
					return;
				}
				refreshProgress();
			}
		}
	};

	/**
	 * The refresh action item; it stays null until onCreateOptionsMenu runs and stays null when
	 * the refresh action is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was asked for before the options menu existed; onCreateOptionsMenu
	 * applies it and onSaveInstanceState keeps it across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh action stays in the options menu; onCreate sets it for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;

	// For saving instance state so bad HTML docs are only shown once per file
	volatile String lastFailedStreamUri;
	
	/**
	 * When set, the next refreshList or service connection starts playback at track 0 and clears
	 * the flag; onCreate resets it on every creation.
	 */
	private boolean refreshPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;
	// Whether this activity's playlist will be expandable
	private boolean playlistExpandable;

	/**
	 * These flags gate both the context-menu entries added in onCreateTrackContextMenu and the
	 * matching actions in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

	private AudioCache pendingCacheTask;

	
	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist rather than the
	 * intent, so it must be set before startService; the reply comes back as PLAYLIST_SAVED or an
	 * ERROR broadcast.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.action.SAVE", null, this, Audio347044_PlaylistManager.class);
		intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", sFilename);
		Audio347044_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it
	 * afterwards; the current playlist handed over is an empty shell carrying the id, shuffle and
	 * repeat modes and this activity's class name. The reply is PLAYLIST_EXPANDED or an ERROR with
	 * ERROR_EXPANDING, and both stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio347044_PlaylistManager.class);
		intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio347044_track_files);
		intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio347044_track_titles);
		intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio347044_track_descriptions);
		intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio347044_track_types);
		intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", sFilename);
		intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Must read exactly like the id built in onCreate so the expanded list and the
		// resource-built list describe the same playlist.
		builder.id = "Audio347044/playlist_821068_" + String.valueOf(sPlaylistId) + "_347044";
		builder.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		
		Audio347044_PlaylistManager.setCurrentPlaylist(builder.build());
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Installs the adapter on the first call and afterwards only swaps its playlist, so scroll
	 * position and row views survive a reload. It then scrolls to the saved row and, if a refresh
	 * is pending and the service is connected, decides whether playback restarts at track 0.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {

				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio347044);
				recyclerView.setAdapter(adapter);
			}
			else {
				
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			// Per-activity preferences written by savePlaybackState; with nothing saved the list
			// scrolls to row 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(sListIndexKey, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if (refreshPending && playlist != null && audioService != null) {
				// Determine if the playlist from the service is for this activity's media.
				Playlist shared = audioService.getPlaylist();
				boolean playlistNotChanged = playlist.isSamePlaylist(shared);
				// && binds tighter than ||, so playback restarts when the service is stopped, or
				// when it is paused on a different playlist; a pause on this same playlist is left
				// alone.
				if (audioService.isStopped() || audioService.isPaused() && !playlistNotChanged) {
					// Start at the beginning of the list
					playTrack(0);
				}
				// Cleared only when the service was available; with no service yet the flag
				// survives until onServiceConnected plays track 0 instead.
				refreshPending = false;
			}
		}
	}
	
	/**
	 * Hands a newly loaded or expanded list to the service while keeping the playing track
	 * selected. If the service's list differs in content from the activity's and is not the same
	 * playlist as the new one, the method returns before touching the service, so another screen's
	 * playback is not replaced.
	 */
	private void setPlaylistRef(Playlist list) {
		if (audioService != null && list != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepareComparison();
				if (!audioPlaylist.contentEquals(playlist)) {
					if (!audioPlaylist.isSamePlaylist(list))
						return;
					// Keep the currently playing track selected in the new list
					int index = audioPlaylist.getCurrentIndex();
					// The service's own index is trusted only while the new list holds the item
					// the service is actually playing there. Otherwise the item is looked up in
					// the new list, first by item and then by uri.
					if (index == -1 || !AudioItem.areSame(list.getItem(index), audioService.getCurrentItem())) {
						// Example: the service plays item X at index 4, and the new list holds X
						// at index 2; getItem(4) is not X, so indexOf finds 2 and that index
						// becomes current. If X is gone, the lookup by uri is tried next.
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = list.indexOf(current);
							if (index == -1)
								index = list.indexOf(current.uri);
						}
						else
							index = -1;
					}
					// An index of -1 or one out of range is not applied, so the new list keeps
					// whatever current index it was loaded with.
					if (list.isValidIndex(index))
						list.setCurrentIndex(index);
				}
				// Copied from the service so savePlaybackState records the real state of playback
				// for this list.
				list.playerState = audioService.getPlaybackState();
			}
			// resumePosition is reset to 0 every time a playlist is handed to the service. The same
			// pattern repeats wherever setPlaylist is called.
			audioService.setPlaylist(list);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Wires the controls and the list, restores saved track-info and status fields, then obtains
	 * the playlist in one of three ways: wait for a manager that is already busy, ask the manager
	 * to load or expand, or build it at once from resources. Playback binding happens later in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio347044_activity_title);
		
		// Handle media control buttons: prev, play/pause, next, shuffle and repeat
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id its own layout declares instead of giving
			// it the stub's id, so later lookups of the controls find that view.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		
		// Every control button shares this activity as its listener; onClick tells them apart by
		// view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton btnPlayer = (ImageButton) findViewById(R.id.prev);
		if (btnPlayer != null)
			btnPlayer.setOnClickListener(this);
		btnPlayer = (ImageButton) findViewById(R.id.next);
		if (btnPlayer != null)
			btnPlayer.setOnClickListener(this);

		btnPlayer = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btnPlayer != null)
			btnPlayer.setOnClickListener(this);
		btnPlayer = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btnPlayer != null)
			btnPlayer.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Row changes never change the RecyclerView's own size, so adapter updates skip a full
		// relayout of the list.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once, so a colour set before this point is kept.
		if (accentColor == -1) {
			accentColor = AppDisplay.getAccentColor(this);
		}

		boolean trackInfoShowing = false;
		boolean needPendingInfo = false;
		// Restores the track-info dialog state; a non-null pendingItem means a track-info fetch
		// was running, which is started again when dialog 3 is prepared.
		if (savedInstanceState != null) {

			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.trackInfoShowing = trackInfoShowing;
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");            	
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needPendingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-applies the saved status so the title does not go blank after rotation.
			if (statusText != null) {
				setTrackTitle( statusText );
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Any refresh request from before recreation is dropped.
		refreshPending = false;
		
		// Checking the manager first keeps a recreated activity from starting a second load while
		// one is running; the running job's result still arrives through PlaylistManagerReceiver
		// once it is registered in onStart.
		if (!Audio347044_PlaylistManager.isLoadingOrExpanding(this)) {
			// Checking the track files here is what determines whether the playlist is expandable.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio347044_track_types, R.array.Audio347044_track_files);
			if (playlistExpandable) {

				// The load age limit is one day. It drops
				// to 0 when a track-info dialog is showing or pending.
				needRefreshAction = true;
				// Load saved playlist if less than a day old. If no saved playlist is
				// loaded (NOT_LOADED broadcast), get a fresh playlist (EXPAND).
				loadPlaylist(needPendingInfo || trackInfoShowing ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// Non-expandable playlists are built synchronously from the resource arrays and
				// shown at once, with no manager round trip and no refresh action.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio347044/playlist_821068_" + String.valueOf(sPlaylistId) + "_347044";
				builder = builder.fromResources(this, R.array.Audio347044_track_files, R.array.Audio347044_track_titles,
		    		R.array.Audio347044_track_descriptions, R.array.Audio347044_track_types);
		    	builder.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
		    	builder.shuffleMode = getShuffleMode();
		    	builder.repeatMode = getRepeatMode();
		    	builder.activityClassName = getClass().getName();
		    	playlist = builder.build();
	        	refreshList();
			}
		}
		else /* the Playlist Manager is still doing its thing */ {
			// Only a fresh launch recomputes expandability here; a recreated activity keeps the
			// flags restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio347044_track_types, R.array.Audio347044_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the spinner cannot be shown yet because the menu does not exist,
			// startRefreshAnimation defers it through startProgressWhenReady.
			if (Audio347044_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);            	

		// Banner or native ads
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentLayout);


		Display defDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defDisplay != null)
			displayRotation = defDisplay.getRotation();
		
		// -1 tells applyColors to derive the tints from the toolbar theme instead of a supplied
		// body text colour.
		applyColors(-1);
	}

	/**
	 * Looks the label up on first use and caches it; if the layout has no such view the text is
	 * dropped without error.
	 */
	private void setTotalTimeText(String value) {

		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(value);	
	}

	private void setCurrentTimeText(String value) {

		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(value);	
	}

	/**
	 * Shows exactly one of play or pause. A true argument is downgraded to false when the service
	 * is playing another playlist, so this screen then offers play rather than pause.
	 */
	private void updatePlayButtons(boolean playing) {
		if (playing) {
			if (!isPlayingPlaylist())
				playing = false;
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {

			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Re-finds the seek bar on every call because onStop clears the cached reference. The bar is
	 * disabled unless the service is playing this playlist; otherwise it is filled from the
	 * service's duration and position, the labels are set, the progress loop starts if playing,
	 * and the drag listener is reinstalled.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			if (audioService == null || !isPlayingPlaylist()) {

				seekBar.setEnabled(false);
				return;
			}
			seekBar.setEnabled(true);
			// Only a prepared player can report its duration and position.
			if (audioService.hasCurrentTrack()) {  				

				seekBar.setMax(audioService.getDuration());
				// titleView is null only after onStop or playTrack cleared it, so the now-playing
				// text is refreshed exactly at those points.
				if (titleView == null)
					setTrackTitle( audioService.getNowPlayingText() );

				int value = audioService.getCurrentPosition();

				String currentTime;
				if (value != -1) {

					seekBar.setProgress(value);
					currentTime = TimeFormatter.format(value);
				} else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}

				setCurrentTimeText(currentTime);

				int maxTime = audioService.getDuration();
				String totalTime = "0:00";
				if (maxTime != -1)
					totalTime = TimeFormatter.format(maxTime);
				setTotalTimeText(totalTime);

				// Starts the one-second progressUpdater loop, which keeps reposting itself only
				// while the service keeps playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
					// The progressUpdater's own setProgress calls also reach this method with
					// fromUser false, so only real drags move playback and no feedback loop forms.
					if ( !fromUser || audioService == null )
						return;

					// When the service is playing another list, a drag moves only the label and
					// not the playback.
					if (isPlayingPlaylist()) {
						audioService.seekTo( progress );
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}

				@Override
				public void onStartTrackingTouch( SeekBar seekBar ) {
				}

				@Override
				public void onStopTrackingTouch( SeekBar seekBar ) {
				}
			});

			updatePlayButtons(audioService.isPlaying());
		}
	} 

	/**
	 * Background pass that makes the cache service's per-track states match what the audio service
	 * is doing. The activity field must be set before execute, since doInBackground reads the
	 * playlist and both services through it. The result is a Boolean telling onPostExecute whether
	 * rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		
		Audio347044 activity;
		
		@Override
		final protected Object doInBackground( Object[] params ) {
			
			boolean filesChanged = false;

			if (activity.playlist != null && activity.cacheService != null) {
				
				// Both settings are read once per run, so a change during the pass applies only to
				// the next run.
				boolean autoSave = CacheSettings.isAutoSaveEnabled();
				boolean prefetchOnline = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					
					boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					
					// When the service plays another list the current item is AudioItem.empty(),
					// and playingThisList is false, so the per-item state updates further down are
					// skipped for every item.
					AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						
						String uri = item.uri;
						
						boolean isCurrentItem = item.isSameTrack(currentItem);
						
						if (activity.cacheService.contains(uri)) {
							
							// Delete auto-deletable items unless their saved file is kept and exists
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// Complete entries are uncached unless auto-save is on and their saved
							// file exists. Example: with auto-save off every complete entry is
							// uncached; with it on, only those whose file is gone.
							if (cacheItem.complete && !(autoSave && activity.hasSavedFile(uri))) {
								activity.cacheService.setCached(uri, false);
								filesChanged = true;
							}
	
							CacheState cacheState = cacheItem.state;
							// A queued entry starts downloading only when prefetch is enabled and
							// the item is cacheable and not a live stream.
							if (prefetchOnline && cacheState == CacheState.QUEUED) {
								
								if (item.isCacheable() &&
									!item.type.isLiveStream())
									activity.cacheService.download(item.uri, false, false);
							}
							else if ((cacheState == CacheState.PLAYING ||
									 cacheState == CacheState.STREAMING) &&
									 (!playingThisList || !isCurrentItem)) {

								// Any entry still marked PLAYING or STREAMING that is not the
								// service's current item of this list is reset to STOPPED,
								// clearing states left over from earlier playback.
								activity.cacheService.setStatus(uri, CacheState.STOPPED);
								filesChanged = true;
							}
						}
						
						// From here on only the item the service is actually on for this list gets
						// a playback state.
						if (!playingThisList || !isCurrentItem)
							continue;
						
						// Playing or preparing maps to STREAMING or PLAYING depending on
						// isStreaming, paused maps to PAUSED, and any other state leaves the entry
						// as is without counting as a change.
						if (activity.audioService.isPlaying()) {
							// service is playing or preparing
							if (activity.audioService.isStreaming())
								activity.cacheService.setStatus(uri, CacheState.STREAMING);
							else
								activity.cacheService.setStatus(uri, CacheState.PLAYING);
									
						}
						else if (activity.audioService.isPaused()) {
							// service is paused
							activity.cacheService.setStatus(uri, CacheState.PAUSED);
						}
						else
							continue;
						
						filesChanged = true;
					}		
				}
				else {
					
					// Without an audio service only the clean-up of complete entries runs; no
					// playback states are written.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {

						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
								
						String uri = item.uri;
						if (activity.cacheService.contains(uri) &&
							activity.cacheService.getItem(uri).complete &&
							!(autoSave && activity.hasSavedFile(uri))) {
							// Delete the item from the service and cache database
							activity.cacheService.setCached(uri, false);
							filesChanged = true;
						}
					}
				}
			}		
			
			else if (activity.playlist != null) {
				
				AudioCacheService service = activity.cacheService;

			}
			
			return filesChanged;
		}
		
		@Override
		final protected void onCancelled() {
		}
		
		/**
		 * The adapter is redrawn only when the run was not cancelled and something changed.
		 */
		@Override
		final protected void onPostExecute( Object result ) {
			
			Boolean filesChanged = (Boolean) result;
			
			if (!isCancelled() &&
				filesChanged &&
				activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Cancelled and cleared in onStop so a pass cannot outlive the binding it reads.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Replaces the refresh item with a progress view when the menu exists; otherwise the request
	 * waits in startProgressWhenReady until onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		
		// Set progress now if menu is ready, else when it is created
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			// startProgressWhenReady is saved in onSaveInstanceState, so a deferred spinner start
			// survives recreation. onCreateOptionsMenu picks it up.
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears the shown spinner and the deferred flag together, so a start requested before the
	 * menu existed is dropped as well.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to load the saved file if it is no older than maxAgeMillis; the reply is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
	 * instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent intent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.action.LOAD", null, this, Audio347044_PlaylistManager.class);
		intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", sFilename);
		intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * A fixed preferences file name, unlike getPreferences, which is per activity; shuffle and
	 * repeat modes live here, scroll state in the per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pelvario.kumpulanlagu.rohanikatolik.AudioActivity", Context.MODE_PRIVATE);    
	}

	/**
	 * Saves the scroll position and player state on every pause so refreshList can restore them
	 * later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		
		// Only expandable playlists re-sync here: an EXPANDED status triggers a new expansion, a
		// SAVED status a load with a one-day limit, and any other status leaves the list as it is.
		if (playlistExpandable) {
		
			AdHelper.onRestart();
			
			PlaylistStatus status = Audio347044_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION, for example when no row is fully visible, is stored as 0 so the restore
			// scrolls to the top.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION)
				firstItem = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(sListIndexKey, firstItem);
					if (playlist != null) {
						ed.putString(sPlayerStateKey, playlist.playerState.name());
						ed.putInt(sCurrentTrackKey, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be stopped.
					ed.commit();
				}
			}
		}
	}
	
	/**
	 * True only when both the service and a playlist exist and the service's playlist is this
	 * activity's; most UI updates and every broadcast from the service are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		boolean playingPlaylist = false;
		if (audioService != null && playlist != null) {
			// Determine if the playlist from the service is for this activity's media.
			Playlist shared = audioService.getPlaylist();
			playingPlaylist = playlist.isSamePlaylist(shared);
		}
		return playingPlaylist;
	}

	/**
	 * Requires a cache service and a non-empty uri; the answer is whether a file exists at the
	 * path the cache service reports for that uri.
	 */
	private boolean hasSavedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	// No-op hook; always returns false.
	private static boolean refreshProgress() {
		return false;
	}

	// No-op hook; always returns false.
	private static boolean startCacheSync() {
		return false;
	}

	// No-op hook; always returns true.
	private static boolean isSeekBarEnabled() {
		return true;
	}

	// No-op hook; always returns true.
	private static boolean isNowPlayingEnabled() {
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks the instance as retained across a configuration change until the next onPause resets
	 * the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override protected void onUserLeaveHint() {
	}
	
	/**
	 * Reads the player type, binds to the audio service once, registers the three broadcast
	 * receivers, and updates the seek bar; before the connection arrives the bar is disabled, and
	 * onServiceConnected updates it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested) {
			
			// Set before bindService so a second onStart before the connection arrives does not
			// bind twice.
			serviceBindRequested = true;

			Intent intent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// them and nulls the fields so the next onStart registers them again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Runs before the service connects, so on a first start it usually just disables the bar.
		updateSeekBar();
	}	
	
	/**
	 * Undoes what onStart set up: it saves an expandable playlist unless the manager is already
	 * saving or expanding, cancels the cache pass, unbinds, unregisters the receivers, and drops
	 * cached views so the next start finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
			!Audio347044_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
				
		// Unbind from Service
		if (serviceBound || serviceBindRequested) {
			// Unbinds even when only a request was made, clearing both flags so onStart will bind
			// again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Nulling titleView makes updateSeekBar re-read the now-playing text after the restart.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running track-info fetch so its callback cannot reach a destroyed activity, and
	 * drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the position
	 * holds an item, that the item is not a live stream, and that a ringtone is only set on a
	 * device with a phone. Each failure shows its own toast; on success SetRingtoneService does
	 * the work and reports back through SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int position, int type) {

		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState))  {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds are allowed on devices without a phone;
						// only the ringtone type needs one.
						if (hasPhone() ||
							type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

							intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.RINGTONE_TYPE", type);

							startService( intent );
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();				
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so the ringtone option is not hidden in
	 * that case.
	 */
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Both buttons share one listener, so it must switch on which; the cancel listener covers back
	 * presses and taps outside the dialog.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
    	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this )
		    .setMessage( message )
		    .setPositiveButton( android.R.string.ok, listener )
		    .setNegativeButton( android.R.string.cancel, listener )
		    .setOnCancelListener(cancelListener);
    	Dialog dialog = builder.create();
    	dialog.show(); 
    }

    /**
     * Records the request, then either shows the rationale dialog, asks for the permission
     * directly, or, if it is already granted, sets the sound at once. The request code equals
     * whichPermission, so onRequestPermissionsResult can map the answer back and reads the track
     * from pendingTrackIndex.
     */
    private void requestStorageThenSet(int whichPermission, int position) {
		
    	pendingRequestType = whichPermission;
		pendingTrackIndex = position;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				showConfirmDialog(getString(R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener() {

					@Override
					public void onClick( DialogInterface dialog, int which ) {
						
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								// After the user sees the explanation, request the permission.
								ActivityCompat.requestPermissions(Audio347044.this,
				                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                    pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
						}						
					}
				},
				     	new DialogInterface.OnCancelListener() {
				     		@Override
	   						public void onCancel(DialogInterface dialog) {
	   							pendingRequestType = -1;
	   							pendingTrackIndex = -1;
	   						}
	   		     	});
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						whichPermission);
			}
		}
		else {
			// Permission has already been granted
			
			switch (whichPermission) {
				// Dispatch for an already granted permission; an unknown code sets nothing, and
				// the pending fields are reset either way.
				case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
					setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The group id selects the action and the item id carries the track position, as added in
	 * onCreateTrackContextMenu. An item id of -1 is passed to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);
		
		boolean trackEvent = false;
		switch (item.getGroupId()) {
			// Groups 1 to 3 run two steps: the write-settings grant is checked first and, if
			// missing, the system screen is opened; only after that is the storage permission
			// requested and the sound set.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings())
						requestStorageThenSet(MY_PERMISSIONS_REQUEST_SET_RINGTONE, id);
					else
						requestWriteSettingsThenSet(MY_PERMISSIONS_REQUEST_SET_RINGTONE, id);
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings())
						requestStorageThenSet(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, id);
					else
						requestWriteSettingsThenSet(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, id);
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings())
						requestStorageThenSet(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, id);
					else
						requestWriteSettingsThenSet(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, id);
				}
				break;
			// The share text comes from buildTrackLabel for the chosen row, falling back to the
			// listening_to text with the app name; the chooser is started only if an intent was
			// built.
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem itemToShare = playlist.getItem(id);
						if (itemToShare != null) {
							String listening = buildTrackLabel(itemToShare);
							if (listening == null || listening.length() == 0)
								listening = getString(R.string.listening_to, AppDisplay.getAppName(this, accentColor));
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, listening );
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity( intent );
				}
				break;
			// Dialog 3 is only a progress spinner; the actual fetch starts in onPrepareDialog,
			// which reads pendingItem, so the field must be set before showDialog.
			case 6:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(id);
					if (trackInfo != null) {
						trackInfo.type.isLiveStream();
						pendingItem = trackInfo;
						showDialog(3); // Show the getting track info progress dialog
					}
				}
				break;
			// The same request as group 12 except that the last download argument and the AUTOPLAY
			// extra are true; without a bound cache service the request goes to AudioCacheService
			// as an intent.
			case 11:
				// Prime cache
				if (playlist != null) {
					AudioItem itemToCache = playlist.getItem(id);
					if (itemToCache != null && itemToCache.isCacheable() && !itemToCache.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(itemToCache.uri, false, true);
						}
						else {
							Intent cacheIntent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI", itemToCache.uri);
							cacheIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						trackEvent = true;
					}
				}
				break;
			case 12:
				// Cache
				if (playlist != null) {
					AudioItem itemToCache = playlist.getItem(id);
					if (itemToCache != null && itemToCache.isCacheable() && !itemToCache.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(itemToCache.uri, false, false);
						}
						else {
							Intent cacheIntent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI", itemToCache.uri);
							cacheIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				// Save streamed file
				if (playlist != null && cacheService != null) {
					AudioItem itemToSave = playlist.getItem(id);
					if (itemToSave != null) {
						cacheService.cancelDownload(itemToSave.uri);
					}
				}
				break;
			// Both groups start playback of the chosen row.
			case 14:
			case 15:
				playTrack(id);
				trackEvent = true;
				break;
			// Groups 16 to 18 act only when the row is the service's current track of this same
			// playlist; the resume position is zeroed and auto-resume turned off before the action
			// is sent.
			case 16:
				// Pause
				if (audioService != null && playlist != null) {
			    	boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
			    	boolean isCurrent = false;
			    	if (sameList) {
			    		isCurrent = playlist.isCurrentIndex(id);
			    	}
			    	if (isCurrent) {
			    		audioService.resumePosition = 0;
			    		audioService.setAutoResume(false);
			    		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    		startService(intent);
			    	}
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null) {
			    	boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
			    	boolean isCurrent = false;
			    	if (sameList) {
			    		isCurrent = playlist.isCurrentIndex(id);
			    	}
			    	if (isCurrent) {
			    		audioService.resumePosition = 0;
			    		audioService.setAutoResume(false);
			    		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    		startService(intent);
			    	}
				}
				break;
			case 18:
				// Rewind to the start
				if (audioService != null && playlist != null) {
			    	boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
			    	boolean isCurrent = false;
			    	if (sameList) {
			    		isCurrent = playlist.isCurrentIndex(id);
			    	}
			    	if (isCurrent) {
			    		audioService.resumePosition = 0;
			    		audioService.setAutoResume(false);
			    		audioService.seekTo(0);
			    		if (cacheService != null) {
			    			cacheService.setProgress(playlist.getUri(id), 0);
			    		}
			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null)
			    			adapter.notifyDataSetChanged();
			    	}
			    	else if (cacheService != null) {
		    			// For a row that is not playing, rewinding only resets its stored cache
		    			// progress to 0 and redraws the list.
		    			cacheService.setProgress(playlist.getUri(id), 0);
		        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        		if (adapter != null)
		        			adapter.notifyDataSetChanged();
			    	}
				}
				break;
			// Deletes the row's cached file, directly through the cache service or, without one,
			// by sending a DELETE intent to AudioCacheService.
			case 19:
				if (playlist != null) {
					AudioItem itemToDelete = playlist.getItem(id);
					if (itemToDelete != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(itemToDelete.uri);
						}
						else {
							Intent deleteIntent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI", itemToDelete.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				// Item was not handled
				return super.onContextItemSelected(item);
		}
		
		if (trackEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so the check counts
	 * as passed.
	 */
	private boolean canWriteSettings() {
	   // canWrite() requires API 23
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	      return Settings.System.canWrite(this);
	  
	   return true;
	}

	/**
	 * The confirmation dialog comes first; only a positive answer opens the system write-settings
	 * screen for this package, whose return is handled in onActivityResult under
	 * sWriteSettingsPermissionRequestCode.
	 */
	private void requestWriteSettingsThenSet(final int whichPermission, final int position) {
		
		pendingRequestType = whichPermission;
		pendingTrackIndex = position;
		
		// Prompt for confirmation
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					
					boolean startRequest = false;
					switch ( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							startRequest = true;
							break;
						
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							startRequest = false;
					}						
					
					if (startRequest) {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelvario.kumpulanlagu.rohanikatolik"));
						startActivityForResult(intent, sWriteSettingsPermissionRequestCode);
					}
				}					
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
			case sWriteSettingsPermissionRequestCode:
				// The result code of the settings screen is not relied on; canWrite is checked
				// again, and if it now passes the storage step follows for the remembered track.
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingTrackIndex != -1)
						requestStorageThenSet(pendingRequestType, pendingTrackIndex);
				}
				else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Completes the storage step for whichever sound type the request code names, using the track
	 * remembered in pendingTrackIndex.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending fields are read above before this reset, so the reset must stay last.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	public void onClick(View clickedView) {
		
		if (clickedView != null) {
			
			int id = clickedView.getId();
			
			// Play hands this playlist to the service and starts at its current index, or 0 with
			// no playlist; without a connected service the click does nothing.
			if (id == R.id.play) {
		
				if (audioService != null) {
			    	audioService.setPlaylist(playlist);
			    	audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				 }
			}
			else if (id == R.id.pause) {
		
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
		
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
		
				// When the service plays this list, prev and next are sent to it; otherwise only
				// the list's own current index moves and the rows are redrawn, without starting
				// playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
				}
			}
			else if (id == R.id.next) {
		
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
				}
			}
			else if (id == R.id.indicator_shuffle) {
				
				// Toggles between SEQUENTIAL and SHUFFLE.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
		    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		    	}
		    	else {
		    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    	}
			}
			else if (id == R.id.indicator_repeat) {
				
				// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
				// with a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
		    	switch (repeatMode) {
		    	
		    		case OFF:
		    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		    			break;
		    		case ALL_TRACKS:
		    			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
		    			break;
		    		case ONE_TRACK:
		    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		    			break;
		    	}
			}
		}
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL; valueOf throws
	 * IllegalArgumentException for a name that is not an enum constant. The fallbacks to the
	 * playlist, then the service, then SEQUENTIAL apply only when no preferences are available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		
		// Get current playlist mode
    	SharedPreferences prefs = getPrefs();
    	Playlist.ShuffleMode playlistMode = null;
    	if (prefs != null) {
        	String modeName = prefs.getString(sPlaylistModeKey, Playlist.ShuffleMode.SEQUENTIAL.name());
        	if (modeName != null) {
        		playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        	}
    	}
    	if (playlistMode == null) {
    		if (playlist != null)
    			playlistMode = playlist.shuffleMode;
    		else if (audioService != null) {
    			playlistMode = audioService.getShuffleMode();
    		}
    		else
    			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	return playlistMode;
	}
	
	/**
	 * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
    	Playlist.RepeatMode repeatMode = null;
    	if (prefs != null) {
    		String modeName = prefs.getString(sRepeatModeKey, Playlist.RepeatMode.OFF.name());
    		if (modeName != null) {
    			repeatMode = Playlist.RepeatMode.valueOf(modeName);	
    		}
    	}
    	if (repeatMode == null) {
    		if (playlist != null)
    			repeatMode = playlist.repeatMode;
    		else if (audioService != null) {
    			repeatMode = audioService.getRepeatMode();
    		}
    		else
    			repeatMode = Playlist.RepeatMode.OFF;
    	}
    	return repeatMode;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is pinned to the action bar with its icon when sharing is shown, and
		// removed from the menu otherwise.
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);						
			if (item != null) {
				
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);						
	
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only when a refresh is possible; a spinner deferred by
		// startRefreshAnimation is applied now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			// Not able to refresh any data for this activity.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entry that matches the stored mode each time the menu is
				// shown, so changes made with the control buttons are reflected.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		Intent intent;

	    switch (item.getItemId()) {
	    
	        case R.id.goto_current_track:
	        	handled = true;
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();				        	
	        	break;
	        // The shuffle cases leave handled false, so the base class also receives these items.
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        	break;
	        case R.id.shuffle_mode_off:
	        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        	break;
	        case R.id.repeat_mode_off:
	        	if (playlist != null) {
	        		handled = true;
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	        	}
	        	break;
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
	        		handled = true;
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        	}
	        	break;        	
	        case R.id.repeat_mode_all:
	        	if (playlist != null) {
	        		handled = true;
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        	}
	        	break;
	        case R.id.stop:
	        	handled = true;
	        	if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
	        	}
	        	break;
	        // The scroll position is saved first so refreshList can restore it once the expanded
	        // list arrives.
	        case R.id.refresh:
	        	handled = true;
	        	
	        	// Save state before expanding the playlist again
				savePlaybackState();
    			
        		expandPlaylist();
	        	
				getEventName();
				getActivityTitleForAnalytics();
	        	
	        	break;
	        
	        // Builds the share text from the service's now-playing text unless it is empty or the
	        // no-track string, then appends the uri for a remote item. Example: title Song A on a
	        // remote item gives the listening_to text for Song A, a space, then the uri.
	        case R.id.share:
	        	handled = true;
	        	
	        	String nowListeningTo = "";
	        	if (audioService != null && audioService.hasCurrentTrack()) {
	        		
	        		// Share track title, if known
	        		String audioTitle = audioService.getNowPlayingText();
	        		
	        		if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
	        			nowListeningTo = getString(R.string.listening_to, audioTitle);
	        		
	        		// Append the track URL for remote items
	        		AudioItem audioItem = audioService.getCurrentItem();
	        		if (audioItem != null &&
	        			audioItem.isRemote()) {
	        			 
	        			if (nowListeningTo.length() > 0)
	        				nowListeningTo = nowListeningTo + " ";
	        			
	        			nowListeningTo = nowListeningTo + audioItem.uri;
	        		}
	        	}
	        	else if (playlist != null && playlist.getCurrentIndex() != -1) {
	        		// Player is not currently playing. Share current item.
            		nowListeningTo = buildTrackLabel(playlist.getCurrentItem());
	        	}

	        	if (nowListeningTo == null || nowListeningTo.length() == 0)
	        		nowListeningTo = getString(R.string.listening_to, AppDisplay.getAppName(this, accentColor));
	        	
				intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, nowListeningTo );
				startActivity( intent );

				break;
	    }                
	    
	    if (handled)
	    	return true;
	    
	    if (super.onOptionsItemSelected(item))
	    	return true;
	    else
	    	return false;
	}

	// Handle a click on an item
	@Override
	public final void onTrackClick(int position) {

		// Negative positions are ignored; any other tap starts that track.
		if (position < 0)
			return;
		
		playTrack( position );
		getEventName();
		getActivityTitleForAnalytics();
	}	

	/**
	 * Each action is added with its group id and the row position as the item id, which is how
	 * onContextItemSelected knows both the action and the track. The ringtone entry is left out on
	 * devices without a phone.
	 */
	@Override
	public final void onCreateTrackContextMenu( ContextMenu menu, int position) {

		// Retrieve the item that was long clicked on
		if ( playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle( item.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			if ( ringtoneAllowed && hasPhone() )
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			if ( notificationAllowed)
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			if ( alarmAllowed)
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );			
			if ( shareAllowed)
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
		}
	}

	/**
	 * Selects the track in the playlist, then starts it through the service only if the adapter
	 * returns an item at that index and a service is connected. The service gets this playlist
	 * with resume position 0 and auto-resume off before the play action is sent.
	 */
	private void playTrack(int trackIndex) {
		
    	if (playlist != null)
    		playlist.setCurrentIndex(trackIndex);
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem audioItem = null;
    	if (adapter != null) 
    		audioItem = (AudioItem) adapter.getItem(trackIndex);
		
		if (audioItem != null) {
			
	    	if (audioService != null) {
		    	audioService.setPlaylist(playlist);
		    	audioService.resumePosition = 0;
		    	audioService.setAutoResume(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				
				// Clearing titleView makes the next updateSeekBar show the new track's title.
				titleView = null;    	
				// If the service was not bound yet, the same play intent is used to bind; the seek
				// bar is then updated from onServiceConnected instead of here.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateSeekBar();
    		}
	    }
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event"; 
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Applies the mode to the service, the playlist, the icon and the stored preference; the menu
	 * passes null, so only the control buttons show a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String userMessage) {
		
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
    	updateRepeatIcon(mode);

    	SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	SharedPreferences.Editor ed = prefs.edit();
        	if (ed != null) {
        		ed.putString(sRepeatModeKey, mode.name());
        		ed.commit();
        	}
        }
		if (userMessage != null && userMessage.length() > 0) 
			showToast(userMessage);
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode) {

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			
			// OFF is dimmed with inactiveTint; ONE_TRACK and ALL_TRACKS end with activeTint
			// applied in the final setColorFilter call.
			int filter = activeTint;
			switch (mode) {
	    		case OFF:
	    			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			filter = inactiveTint;
	    			break;
	    		case ONE_TRACK:
	    			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			    	break;
	    		case ALL_TRACKS:
	    			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			repeat.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
			    	break;
	    		default:
	    			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	    			return;
			}
			repeat.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
		}
	}	
	
	/**
	 * Key names inside the getPrefs file for the stored repeat and shuffle modes.
	 */
	static final private String sRepeatModeKey = "REPEAT_MODE";
	static final private String sPlaylistModeKey = "PLAYLIST_MODE";
	
	/**
	 * Updates the activity's list, then the service's list, then the icon and the stored
	 * preference. The activity's list is reshuffled on every switch to SHUFFLE; the service's list
	 * is shuffled only when hasSameOrder reports it differs from ours, or when there is no local
	 * list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String userMessage) {
		
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
    	// Make audio service's playlist match ours
    	Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {

			audioPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)
					audioPlaylist.shuffle();
			}
		}
    	updateShuffleIcon(mode);

    	SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	SharedPreferences.Editor ed = prefs.edit();
        	if (ed != null) {
        		ed.putString(sPlaylistModeKey, mode.name());
        		ed.commit();
        	}
        }
		if (userMessage != null && userMessage.length() > 0) 
			showToast(userMessage);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			
			int filter = activeTint;
			switch (mode) {
	    		case SEQUENTIAL:
	    			shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    			filter = inactiveTint;
	    			break;
	    		// SHUFFLE keeps the current drawable and only gets activeTint.
	    		case SHUFFLE:
			    	break;
	    		default:
	    			shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	    			return;
			}
			shuffle.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String message) {
		
		if (message != null && message.length() > 0) {
			
			// The single Toast is created on first use with empty text and then reused for later
			// messages.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * A background colour of -1 leaves the controls' background unchanged; the text colour is
	 * always passed on to applyColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
		
		// Apply new colors
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(bodyTextColor);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	private void applyColors(int bodyTextColor) {
		
		// -1 derives activeTint as the contrast colour of the toolbar theme's background;
		// otherwise the supplied text colour is used directly.
		if (bodyTextColor == -1) {
		
			// Retrieve player accent color from the toolbar theme
			int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {				
				// activeTint is used for elements that are part of the player UI, like 
				// play/pause icons and top bar text
				activeTint = ThemeAttrs.contrastColor(ThemeAttrs.resolveBackgroundColor(this, resId));
			}
		} 
		else 
			activeTint = bodyTextColor; 
		
		// inactiveTint starts equal to activeTint and is replaced by a blend with the toolbar
		// background when the theme resolves, so the shuffle and repeat indicators look dimmer
		// than the main controls.
		inactiveTint = activeTint;
		int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			// inactiveTint is used for the shuffle and repeat indicators
			inactiveTint = ThemeAttrs.blendColor(ThemeAttrs.resolveBackgroundColor(this, themeId), activeTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) 
			text.setTextColor(activeTint);
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) 
			text.setTextColor(activeTint);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);


		text = (TextView) findViewById(R.id.time_total);
		if (text != null) 
			text.setTextColor(activeTint);		
	}
	
	/**
	 * The running track-info fetch and the item it is for; onSaveInstanceState keeps pendingItem
	 * so onCreate can tell that a fetch was running.
	 */
	CancellableTask pendingTask;
	AudioItem pendingItem;
	
	/**
	 * Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog to fill;
	 * dialog 3 is the indeterminate spinner shown while the info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {

		switch ( id ) {
			case 2: { // Show track info
				
		        trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

		    	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this )
					.setCancelable(true)
				    .setView( trackInfoView )
				    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick( DialogInterface dialog, int which ) {
							// Clearing the flag on OK or cancel keeps onCreate from treating the
							// dialog as open after recreation.
							trackInfoShowing = false;
						}
				    })
				    .setOnCancelListener( new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel( DialogInterface dialog ) {
							trackInfoShowing = false;
						}
				    });

		    	return builder.create();
			}
			case 3: { // Get track info and show progress

				ProgressDialog result = new ProgressDialog( this );
		    	result.setMessage( getString( R.string.getting_track_info ) );
		    	result.setIndeterminate( true ); 
		    	result.setOnCancelListener( new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel( DialogInterface dialog ) {
						
						// Cancelling the spinner cancels the fetch and removes the dialog, so the
						// next request builds a fresh one.
						if (pendingTask != null) {
							pendingTask.cancel( true );
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				} );
		    	
		    	return result;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Runs on every showDialog call. For dialog 2 it copies the trackInfo fields into the view;
	 * for dialog 3 it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		
		switch (dialogId) {

			case 2:
				// Filled only while trackInfoShowing, which showTrackInfo sets just before showing
				// the dialog.
				if (trackInfoShowing && trackInfoView != null) {
					// Update the track info
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
					View artistRule = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, rule and text are shown together when the value is
					// non-empty and hidden together otherwise; the same pattern repeats for album,
					// year, stream data and description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistTitle != null)
							artistTitle.setVisibility(View.VISIBLE);
						if (artistRule != null)
							artistRule.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistTitle != null)
							artistTitle.setVisibility(View.GONE);
						if (artistRule != null)
							artistRule.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					
					View albumTitle = trackInfoView.findViewById(R.id.album_heading);
					View albumRule = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumTitle != null)
							albumTitle.setVisibility(View.VISIBLE);
						if (albumRule != null)
							albumRule.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumTitle != null)
							albumTitle.setVisibility(View.GONE);
						if (albumRule != null)
							albumRule.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					
					View yearTitle = trackInfoView.findViewById(R.id.year_heading);
					View yearRule = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearTitle != null)
							yearTitle.setVisibility(View.VISIBLE);
						if (yearRule != null)
							yearRule.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearTitle != null)
							yearTitle.setVisibility(View.GONE);
						if (yearRule != null)
							yearRule.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastTitle != null)
							shoutcastTitle.setVisibility(View.VISIBLE);
						if (shoutcastRule != null)
							shoutcastRule.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastTitle != null)
							shoutcastTitle.setVisibility(View.GONE);
						if (shoutcastRule != null)
							shoutcastRule.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
					View descriptionRule = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionTitle != null)
							descriptionTitle.setVisibility(View.VISIBLE);
						if (descriptionRule != null)
							descriptionRule.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
							    // Posted so the scroll happens after the text has been laid out;
							    // scrolling at once could be limited by the old content height.
							    scrollview.post(new Runnable() { 
							    	@Override
							        public void run() { 
							        	scrollview.scrollTo(0, trackInfoScrollY); 
							        } 
							    });
							}
						}
					}
					else {
						if (descriptionTitle != null)
							descriptionTitle.setVisibility(View.GONE);
						if (descriptionRule != null)
							descriptionRule.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;	
				
			// Three fetch paths: live streams query stream metadata, assets are read from an
			// opened file descriptor, and everything else goes to StreamInfoTask with the uri.
			// Each task is kept in pendingTask so it can be cancelled.
			case 3:
				// Fetch the track info
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Query stream metadata only for URIs that have not already failed
						if (isNotLastFailedStream(item.uri)) {

							pendingItem = item;
							RemoteMetadataTask.LoadCallback shoutcastListener = new Audio347044LoadCallback( this, item );
							RemoteMetadataTask task = new RemoteMetadataTask( shoutcastListener );
							pendingTask = task;
							task.execute(item.uri);
							return;
						}
						// A live stream whose uri equals lastFailedStreamUri gets no query. Its info is
						// shown from an empty ShoutcastInfo.
						showTrackInfo( item, ShoutcastInfo.empty() );
						return;
					}
						
					pendingItem = item;
					
					TrackInfoCallback listener = new Audio347044TrackInfoCallback( this, item );
					
					if (item.isAsset()) {
						
						AssetInfoTask task = new AssetInfoTask( listener );
						pendingTask = task;
						try {
							
							String assetFilename = item.uri;
							String folder = playlist.folder;
							// Example: folder songs and uri a.mp3 give songs/a.mp3; a null or
							// empty folder gives a.mp3.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
							task.execute(getAssets().openFd(assetPath));
							return;
						}
						catch (IOException e) {
							// On failure the pending fields are cleared before the refresh is
							// posted, so no cancel later refers to a task that never ran.
							e.printStackTrace();
							
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio347044TrackInfoRefresh(this, item));
							}
							return;
						}
					}

					StreamInfoTask task = new StreamInfoTask( listener );
					pendingTask = task;
					task.execute(item.uri);
					return;
				}
				
				// Reached only when no item is pending; the error Runnable is posted to the
				// handler.
				if (handler != null) {
					handler.post(new Audio347044TrackInfoError(this));
				}
				break;
		}
	}	
	
	/**
	 * trackInfoView is created by onCreateDialog; the trackInfo strings and trackInfoScrollY are
	 * what dialog 2 shows and what the instance state saves and restores.
	 */
	private View trackInfoView;
	boolean trackInfoShowing;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * False for a null uri, or one equal to lastFailedStreamUri.
	 */
	private boolean isNotLastFailedStream(String uri) {
		return uri != null && !uri.equals(lastFailedStreamUri);
	}

	/**
	 * Forgets the running track-info fetch and its item. Safe to call more than once.
	 */
	void clearTrackInfoInstanceState() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Called once the track-info fields are set: new info opens scrolled to the top.
	 */
	void updateTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	/**
	 * Scrolls dialog 2's scroll view, when it exists, back to the top. Reads no track-info field.
	 */
	void refreshTrackInfoPanel() {
		if (trackInfoView != null) {
			final View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
				scrollview.scrollTo(0, 0);
		}
	}

	/**
	 * The scroll offset is captured only while dialog 2 is open; otherwise the last stored value
	 * is saved.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			final View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Clears the pending fetch, then on the handler removes the spinner, fills the trackInfo
	 * fields and opens dialog 2. With stream data the title becomes the item title, two line
	 * separators and the stream title, and the stream text lists status, listeners, peaks, maximum
	 * and bitrate on separate lines.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo entry) {
		
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					
					removeDialog(3);
					
					String separator = System.getProperty("line.separator");

					String shoutcast = null;
					// ShoutcastInfo.empty() is compared by identity, so only that exact instance
					// counts as no stream data.
					if (entry != null && entry != ShoutcastInfo.empty()) {
						// Show Shoutcast data
						trackInfoTitle = entry.getStreamTitle().length() > 0 ? item.title + separator + separator + entry.getStreamTitle() : item.title;
						shoutcast = getString(entry.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, entry.currentListeners, entry.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, entry.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, entry.maxListeners) + separator +
								getString(R.string.metadata_bitrate, entry.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are set to empty strings, so onPrepareDialog hides
					// those sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					trackInfoShowing = true;
					showDialog( 2 );
					
					isNotLastFailedStream(item.uri);
				}
			});
		}
	}

	/**
	 * Example: title T, album A, year Y give T (A, Y); artist alone gives T (R); a remote item
	 * then gets a space and its uri. With no title the uri is used, and with a null item the
	 * listening_to text wraps an empty title.
	 */
	private String buildTrackLabel(AudioItem item) {
		
		String title = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
			
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String label = itemTitle + " (";
					if (hasAlbum) {
						label = label + album;
						if (hasArtist) {
							label = label + ", " + artist;
						}
						if (hasYear)
							label = label + ", " + year;
					}
					else if (hasArtist) {
						label = label + artist;
						if (hasYear) {
							label = label + ", " + year;
						}
					}
					else if (hasYear)
						label = label + year;
					itemTitle = label + ")";
				}
				
				if (item.isRemote())
					title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
				else
					title = itemTitle;
			}
			// Fall back to the URI when there is no title
			else if (item.uri != null && item.uri.length() > 0)
				title = item.uri;
		}
		return getString(R.string.listening_to, title);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio347044_activity_title );
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	public void onDelayedAdLoad() {
		// Banner or native ads
		super.onDelayedAdLoad();
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentLayout);
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();		
	}

	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
		
	private PlaylistManagerReceiver playlistReceiver;

	private boolean cacheBound;
	
	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist; otherwise it
	 * keeps the title, seek bar, buttons and blinking time in step with the player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
	
			if (!isPlayingPlaylist())
				return;
			
			if ("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.STATE");
				intent.getIntExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException if the STATE extra is not a
				// PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				
				switch (state) {

					// Preparing shows the pause button and resets the time to zero before the new
					// track has a position.
					case Preparing:
						if (audioService != null) {

							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
	
					case Playing:
	
						isSeekBarEnabled();
						updateSeekBar();
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
						
					// Pause keeps the last position and makes the time label blink.
					case Paused:
	
						updatePlayButtons(false);
						if (blinker != null)
							blinker.start();
						break;
	
					// The title is cleared on stop unless it already shows the no-track text.
					case Stopped:
	
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle( "" );
						}
						break;

					default:
						break;
				}
				
				// Rows are redrawn on every state change so their indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
		
					// A missing extra reads as position 0.
					int position = intent.getIntExtra( "com.pelvario.kumpulanlagu.rohanikatolik.extra.SEEK_POSITION", 0 );
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
					refreshProgress();
			}
			else if ("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				isNowPlayingEnabled();
				String nowPlayingText = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {

					// When stopped, clear the text unless it is the default no-track status
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					// A missing or empty text becomes the no-track string.
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle( nowPlayingText );
			}
			else if ("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.ERROR".equals(action)) {
				
				// The error text replaces the title, so it is also saved as statusText.
				String errorMessage = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle( errorMessage );
			}
		}
	}	

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			startCacheSync();
		}
	}

	/**
	 * cacheService is set only here; until then the context menu reaches AudioCacheService by
	 * intents instead.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected( ComponentName name, IBinder service ) {

			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Asks the cache service to use this activity's cache file before any cache call is
			// made.
			cacheService.requestCache("Audio347044_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) {

			cacheBound = false;
			pendingCacheTask = null;
			startCacheSync();
		}
	};

	/**
	 * On connection the seek bar and blinker are brought up to date, then the activity and the
	 * service agree on one playlist: an empty service gets ours, and a service already playing
	 * this playlist has its list adopted by the activity.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected( ComponentName name, IBinder service ) {

			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			refreshProgress();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			// Use the playlist that the service has, if it is this activity's playlist.

    		if (playlist != null && audioService != null) {

				Playlist shared = audioService.getPlaylist();
				if (shared == null || shared.size() == 0) {
					
					// Force the service to use this playlist 
					audioService.setPlaylist( playlist );
					audioService.resumePosition = 0;
					// startCacheSync returns false, so auto-resume is turned off here.
					audioService.setAutoResume(startCacheSync());
				}
				else if (playlist.isSamePlaylist(shared))
				{
					// Update this activity's playlist to match the service
					playlist = shared;
					// From here the activity and the service refer to the same Playlist object, so
					// index and shuffle changes on either side are visible to both.
					audioService.resumePosition = 0;
					audioService.setAutoResume(startCacheSync());
					startCacheSync();
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(shared);
				}
				startCacheSync();

				// A refresh that refreshList could not finish without a service is finished here
				// by playing track 0.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;		
				}
			}
			
			// Icons are set from the stored modes even when there is no playlist yet.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) {

			// Only the bound flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};
	
	private AudioCacheService cacheService;

	/**
	 * statusText is updated even when no title view exists, so the text is still saved for
	 * recreation.
	 */
	private void setTrackTitle(String title) {

		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Registered for both ringtone actions; neither one changes anything on this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
	
			if ("com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Turns manager results into UI changes. LOADED and EXPANDED swap in the manager's list, keep
	 * the stored shuffle and repeat modes, reconcile it with the service and redraw; NOT_LOADED
	 * falls back to expanding; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
	
			if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the playlist field is replaced, so the service's list is compared
				// with the old one: no list in the service gives true, another playlist gives
				// false.
				boolean replaceServicePlaylist = false;
				if (audioService != null) {
					
					replaceServicePlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						replaceServicePlaylist = servicePlaylist.isSamePlaylist(playlist);
					}
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio347044_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					playlist = newPlaylist;
					// The stored modes override whatever the loaded file held, so the buttons and
					// the list agree.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistRef(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// The list is saved again right after loading, so the saved copy carries the
					// current modes.
					savePlaylist();

					// Hands the new list to the service only when it was playing this playlist or
					// had none.
					if (replaceServicePlaylist) {
						// Service was playing this playlist, so update it with the newly loaded version.
						audioService.setPlaylist( playlist );
						audioService.resumePosition = 0;
					}
					
					isSeekBarEnabled();
					updateSeekBar();
					refreshProgress();
		
					if (audioService != null && isPlayingPlaylist()) {
							
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
					startCacheSync();
				}
			}
			else if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// No saved playlist - expand it from the track files
				expandPlaylist();
			}
			
			else if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				boolean replaceServicePlaylist = false;
				if (audioService != null) {
					
					replaceServicePlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						replaceServicePlaylist = servicePlaylist.isSamePlaylist(playlist);
					}
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Unlike a load, an expansion is not saved here, because expandPlaylist already
				// asked the manager to save after expanding.
				Playlist newPlaylist = Audio347044_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistRef(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());					
					updateRepeatIcon(getRepeatMode());

					if (replaceServicePlaylist) {
						// Service was playing this playlist, so update it with the newly expanded version.
						audioService.setPlaylist( playlist );
						audioService.resumePosition = 0;
					}
					startCacheSync();
				}
				// Runs even when the manager returned no playlist, so the spinner never keeps
				// running after an expansion ends.
				stopRefreshAnimation();
			}
			else if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347044.PlaylistManager.broadcast.ERROR".equals(action)) {

				String message = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.STATUS");
				if (message != null) {
					// STATUS holds a PlaylistStatus name. Only ERROR_EXPANDING needs action, because it
					// must stop the spinner started by expandPlaylist.
					PlaylistStatus state = PlaylistStatus.valueOf(message);
					// valueOf throws IllegalArgumentException if STATUS is not a PlaylistStatus
					// name.
					switch(state) {
					
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:

							// Expansion failed, so stop the refresh animation
			        		stopRefreshAnimation();
			        		break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Supplies audio_main as this screen's layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
