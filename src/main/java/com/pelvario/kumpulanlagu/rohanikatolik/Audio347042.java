/*
 * Lists one fixed playlist and plays it through AudioService. onCreate builds the playlist
 * straight from resource arrays or, when tracks are expandable, asks Audio347042_PlaylistManager
 * to load the saved JSON copy; the manager answers with broadcasts that PlaylistManagerReceiver
 * turns into takePlaylist, an expand or a save. onStart binds the service and registers both
 * receivers, and onStop saves, unbinds and unregisters them. The playlist field, the service's
 * playlist and the manager's static current playlist are shared state that the service connection
 * and takePlaylist reconcile. A long press opens dialog 3, which starts a track-info fetch whose
 * result fills dialog 2.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvario.kumpulanlagu.rohanikatolik.Playlist.RepeatMode;
import com.pelvario.kumpulanlagu.rohanikatolik.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Audio list screen: shows its playlist, plays a tapped track through the shared AudioService and
 * shows track info on a long press.
 */
public class Audio347042 extends AndromoActivity implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Static, so it is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; when true, the playlist
     * goes through the manager service (load, expand, save on stop) instead of being built in
     * onCreate. Kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate from R.id.recycler; playTrackAt and AudioServiceReceiver use it without a
     * null check, so both rely on onCreate having run.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the adapter shows. After binding it may be replaced by the service's own instance,
     * and then the activity and the service share one object.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound is set once onServiceConnected runs; serviceBinding marks a bindService call
     * already made, so onStart and playTrackAt do not bind twice and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set on connect and cleared only in onDestroy; it is null before the first connection, which
     * the callers check.
     */
    private AudioService audioService;
    /**
     * True while dialog 2 is meant to be open. Saved in the bundle, it makes onCreate reload the
     * playlist with age 0 and lets onPrepareDialog refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is non-null from the long press until the fetch ends,
     * and it is saved so a restored instance knows a fetch was cut off.
     */
    AudioItem trackInfoItem;
    /**
     * The texts of dialog 2's sections; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of dialog 2, captured in onSaveInstanceState and applied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it; null
     * when none is running.
     */
    CancellableTask trackInfoTask;
    /**
     * volatile so a value written on one thread is seen by the others.
     */
    volatile String lastFailedStreamUri;

	/**
	 * Created with the activity, so it posts to the thread that constructed it.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Binding to AudioService: the service may already hold a playlist from an earlier session,
	 * and this decides whether the activity adopts it or hands its own over.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // audioService is null-checked below before it is used.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Nothing is merged while the playlist is not yet built or loaded; takePlaylist hands
            // the list over once it arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service holds no tracks, so it takes this activity's playlist. Resume is
                // reset so playback starts at the top of a track.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Same playlist as the service: the activity adopts the service's instance, so
                    // the list shows the service's current index and player state. A different
                    // non-empty playlist in the service is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * The manager reads the saved JSON file and broadcasts PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED
     * when the file is missing or older than maxAgeMillis.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // start loading the playlist
        Intent intent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.action.LOAD", null, this,
                Audio347042_PlaylistManager.class);
        // The file name is the same in loadPlaylist, savePlaylist and expandPlaylist, so all three
        // work on one saved copy.
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", "Audio347042_playlist.json");
        // With 0, any existing file counts as too old under the rule above, so the manager reports
        // PLAYLIST_NOT_LOADED and the receiver starts a fresh expand.
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Posting to uiHandler runs the dialog changes on the thread that created the activity,
     * whichever thread calls this. Clearing the task and item first marks the fetch as finished.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            Runnable task = new Runnable() {
                @Override
                public final void run() {

                    // The "getting track info" progress dialog is removed before the info dialog
                    // is shown.
                    removeDialog(3);
                    // Without station metadata only the title is shown. An empty station block
                    // hides that section in onPrepareDialog.
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            // Example: item "Radio" and song "Hymn" give "Radio", a blank line,
                            // then "Hymn".
                            trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline depending on whether status is non-zero,
                        // then current and unique listeners, peak, maximum and bitrate, each put
                        // into its string resource.
                        trackInfoShoutcast =
                                getString(metadata.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        newLine +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are always blank on this path, so those sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes straight from the item; null or empty hides its
                    // section.
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top; only a restored dialog keeps its
                    // scroll position.
                    trackInfoScrollY = 0;
                    // showDialog(2) creates the dialog on first use and calls onPrepareDialog
                    // every time, which copies these fields into the views. The flag must be set
                    // first, or onPrepareDialog leaves the views unchanged.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastFailedStream(item.uri);
                }
            };
            uiHandler.post(task);
        }
    }

    /**
     * Forgets the running track-info fetch and its item. Safe to call more than once.
     */
    void clearTrackInfoInstanceState() {
        trackInfoTask = null;
        trackInfoItem = null;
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
        // trackInfoView stays null until dialog 2 has been created once.
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

	/**
	 * The adapter is created once and afterwards only given the new playlist.
	 */
	private void updateAdapter() {
        // Returns while the recycler is not set up yet.
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            // The activity is passed as the context and as the listener interfaces it implements.
            playlistView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio347042));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
    }

	/**
	 * The loaded or expanded playlist replaces the current one, with the repeat and shuffle modes
	 * stored in preferences. When the service has no playlist or plays this same one, it is given
	 * the new list, whose cursor is moved to the item being played (found by item, then by URI).
	 */
	private void takePlaylist(Playlist newPlaylist) {
        // Runs for PLAYLIST_LOADED and PLAYLIST_EXPANDED; the new object replaces the field even
        // when it matches the current list.
        playlist = newPlaylist;
        // The modes are overwritten from preferences, so whatever the saved or expanded list
        // carried gives way to the user's current choice.
        playlist.repeatMode = getRepeatMode();
        playlist.shuffleMode = getShuffleMode();
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service that plays a different playlist is left alone, and the activity keeps its
            // own list.
            if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                if (servicePlaylist != null) {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        // When the service's item is not found by item, its URI is tried. If both
                        // give -1, isValidIndex fails and the cursor stays where the loaded list
                        // had it.
                        int trackIndex = playlist.indexOf(playingItem);
                        if (trackIndex == -1) {
                            // Find by URI
                            trackIndex = playlist.indexOf(playingItem.uri);
                        }
                        if (playlist.isValidIndex(trackIndex)) {
                            playlist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The new list inherits the service's playback state so row indicators match
                    // what is actually playing.
                    playlist.playerState = audioService.getPlaybackState();
                }
                // When the service held no playlist at all, the list is handed over with no cursor
                // or state change.
                audioService.setPlaylist(playlist);
                // Resume is reset whenever the service takes the list.
                audioService.resumePosition = 0;
            }
        }
        // The adapter is pointed at the new list in every case, including when the service kept
        // its own.
        updateAdapter();
    }

    /**
     * Shared by every audio screen, so shuffle and repeat choices apply across them.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.pelvario.kumpulanlagu.rohanikatolik.AudioActivity"
                , MODE_PRIVATE);
    }

    /**
     * Moves the playlist cursor first, even when nothing can be played. Playback needs an adapter
     * item and a connected service. playlistView must already exist.
     */
    private void playTrackAt(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // Nothing plays when the adapter is missing or gives no item for the position.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null) {
            // With no connected service nothing is sent, and the tap only moves the cursor.
            if (audioService != null) {
                // The service is given this list again before playing, so a tap always plays from
                // this screen's playlist even when the service held another one.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                // The play action comes from the service and the index goes along as an extra;
                // startService keeps the service running independently of this binding.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.TRACK_INDEX", track);
                startService(intent);
                // A bind starts only when none exists, and serviceBinding is set first so that
                // onStop unbinds it.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * True for any non-null URI other than the last one stored in lastFailedStreamUri.
     */
    private boolean isNotLastFailedStream(String uri) {
        boolean isNew = false;
        // A null URI counts as failed, so an item without a URI never fetches station metadata.
        if (uri != null && !uri.equals(lastFailedStreamUri)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * The stored preference wins. valueOf throws if the stored name is not a RepeatMode. The
     * fallbacks run only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            mode = RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

	/**
	 * Same rule as getRepeatMode: preference first, and valueOf throws on an unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            mode = ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

	/**
	 * The built playlist is handed to the manager through its static setter before the service
	 * starts. The service expands the resource arrays and saves the result to the JSON file.
	 */
	private void expandPlaylist() {
        // expand the playlist, save it, and update the list
        Intent intent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio347042_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio347042/playlist_821068_633959_347042";
        builder.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio347042_PlaylistManager.setCurrentPlaylist(builder.build());
        // These are the same four arrays that onCreate's direct build uses, so both paths start
        // from the same tracks.
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio347042_track_files);
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio347042_track_titles);
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio347042_track_descriptions);
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio347042_track_types);
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", "Audio347042_playlist.json");
        // The manager is asked to write the JSON file as well, which a later loadPlaylist within
        // its age limit can read.
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // PlaylistManagerReceiver applies a PLAYLIST_EXPANDED result through takePlaylist.
        startService(intent);
    }

	/**
	 * The manager saves whatever playlist was set last, so the setter must run before
	 * startService.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.action.SAVE", null, this,
                Audio347042_PlaylistManager.class);
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", "Audio347042_playlist.json");
        Audio347042_PlaylistManager.setCurrentPlaylist(playlist);
        // PLAYLIST_SAVED needs no handling in the receiver.
        startService(intent);
    }

	/**
	 * Negative positions, such as a row no longer bound, are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

	/**
	 * The group id carries the action and the item id carries the track position;
	 * onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // An invalid position leaves the menu empty, with no header.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Example: a long press on row 4 adds item id 4 in group 6, and
                    // onContextItemSelected then opens info for playlist item 4.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
            }
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio347042_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean isParentReachable() {
        // Reachability is checked on every call, which means a PackageManager lookup each time Up
        // is shown or tapped.
        return navigationHelper.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * An item id of -1 is not a track row, so it goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // Lets menu items not built here reach the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                // With no playlist loaded yet, the choice is dropped but still reported as
                // handled.
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(trackIndex);
                    if (aitem != null) {
                        // Only the item is stored; dialog 3 starts the fetch in onPrepareDialog.
                        trackInfoItem = aitem;
                        showDialog(3);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the default title

        setToolbarTitle(R.string.Audio347042_activity_title);

        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // Setting the size of the RecyclerView makes it slightly more efficient

        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // A track-info fetch that was running before recreation makes alreadyCreated false. That
        // forces the playlist to reload with a maximum age of 0, so it is fresh.
        boolean alreadyCreated = true;
        // Restoring comes before the load decision so that showingTrackInfo and a cut-off fetch
        // can force a fresh load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Read under the same odd key the save writes.
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                alreadyCreated = false;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restored here, but overwritten below unless the manager is still busy.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // If the playlist manager is already loading, this is a reconnect. No new load is started;
        // its result reaches this instance through the receiver registered in onStart.
        if (!Audio347042_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio347042_track_types, R.array.Audio347042_track_files);
            if (playlistExpandable) {
                // Maximum age one day. Age 0 forces a reload.
                loadPlaylist(showingTrackInfo || !alreadyCreated ? 0 :
                        DateUtils.DAY_IN_MILLIS);
            } else {
                // Without expandable tracks, the playlist is built directly from the resource
                // arrays and no manager service is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id must equal the one used in expandPlaylist so both paths produce the same
                // playlist identity.
                builder.id = "Audio347042/playlist_821068_633959_347042";
                builder.fromResources(this, R.array.Audio347042_track_files,
                        R.array.Audio347042_track_titles,
                        R.array.Audio347042_track_descriptions,
                        R.array.Audio347042_track_types);
                builder.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                // Modes come from preferences, as on load.
                playlist = builder.build();
                // The list shows at once; the service receives it in onServiceConnected after
                // onStart's bind.
                updateAdapter();
            }
        } else { // reconnecting
            // After a restore the flag comes from the bundle; only on a fresh start is it
            // computed again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio347042_track_types, R.array.Audio347042_track_files);
            }
        }

        // Volume keys control music while this screen is open.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is requested here and again from onDelayedAdLoad after the first frame.
        AdHelper.loadBanner(this, ll);
    }

	/**
	 * Dialog 2 shows the track info and dialog 3 is the progress shown while fetching it. Closing
	 * dialog 2 clears showingTrackInfo so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so that onPrepareDialog, refreshTrackInfoPanel and onSaveInstanceState can
                // find the section views; it is replaced only when the dialog is created again,
                // for example after recreation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog alert = new AlertDialog
                        .Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return alert;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since the fetch reports no progress.
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no running fetch the dialog just closes, and trackInfoItem stays as
                        // it was.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        // Other ids go to the framework, which returns null.
        return super.onCreateDialog(dialogId);
    }

	@Override
	public void onDelayedAdLoad() {
        // The banner is loaded again once ads are allowed.
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, ll);
    }

	@Override
	protected void onDestroy() {
        // The fetch is cancelled so it cannot post into a destroyed activity.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The service reference is dropped as well; onStop has already unbound.
        audioService = null;
    }

	/**
	 * One section of dialog 2: an empty text hides its heading and line as well. Visibility is
	 * reset each time because the dialog instance is reused.
	 */
	private TextView bindTrackInfoSection(int headingId, int lineId, int textId, String text) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        // Null and empty both count as no text. Example: trackInfoYear "" hides heading, line and
        // text, and null is returned.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (textView != null) {
            if (visibility == View.VISIBLE) {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
        // The TextView is returned only when it is shown, so the caller can act on a visible
        // section, as the description scroll does.
        return visibility == View.VISIBLE ? textView : null;
    }

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
	 * fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // A null or empty title falls back to the track_has_no_title text.
                            titleText.setText(trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        bindTrackInfoSection(R.id.artist_heading, R.id.artist_line,
                                R.id.artist_text, trackInfoArtist);
                        bindTrackInfoSection(R.id.album_heading, R.id.album_line,
                                R.id.album_text, trackInfoAlbum);
                        bindTrackInfoSection(R.id.year_heading, R.id.year_line,
                                R.id.year_text, trackInfoYear);
                        bindTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line,
                                R.id.shoutcast_text, trackInfoShoutcast);
                        TextView descriptionText = bindTrackInfoSection(R.id.description_heading,
                                R.id.description_line, R.id.description_text, trackInfoDescription);
                        // The saved scroll is applied only when the description section is shown;
                        // otherwise the scroll view is left where it is.
                        if (descriptionText != null) {
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the restored text has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            // Live streams fetch station metadata unless their URI equals lastFailedStreamUri.
            // Assets are read from the APK, and other files are probed by StreamInfoTask.
            case 3: {
                // A local copy is taken because showTrackInfo and the progress dialog's cancel
                // clear the field while the fetch runs.
                final AudioItem aitem = trackInfoItem;
                if (aitem != null) {

                    boolean isStream = aitem.type.isLiveStream();

                    if (isStream) {
                        if (isNotLastFailedStream(aitem.uri)) {
                            // Set again so that the item is still saved if the activity is
                            // recreated mid-fetch.
                            trackInfoItem = aitem;
                            RemoteMetadataTask task = new RemoteMetadataTask(
                                    new Audio347042LoadCallback(this, aitem));
                            // Stored before execute so that a cancel in the progress dialog can
                            // reach it.
                            trackInfoTask = task;
                            // The live stream URI is the only input to the metadata task.
                            task.execute(aitem.uri);
                        } else {
                            showTrackInfo(aitem, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = aitem;
                        Audio347042TrackInfoCallback infoCallback = new Audio347042TrackInfoCallback(this, aitem);
                        // Assets need a file descriptor, not a URI.
                        if (aitem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoCallback);
                            trackInfoTask = task;
                            try {
                                String path = aitem.uri;
                                String dir = playlist.folder;
                                // A folder prefixes the asset path, for example folder "songs" and
                                // uri "a.mp3" give "songs/a.mp3".
                                if (!(dir == null || ("").equals(dir))) {
                                    path = dir + "/" + path;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed; the catch below then clears the fetch state and
                                // posts a refresh for the item.
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(
                                            new Audio347042TrackInfoRefresh(this, aitem));
                                }
                            }
                        } else {
                            // Non-asset files are probed by URI.
                            StreamInfoTask task = new StreamInfoTask(infoCallback);
                            trackInfoTask = task;
                            task.execute(aitem.uri);
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        // With no stored item no fetch starts, and an error runnable is posted
                        // instead.
                        uiHandler.post(new Audio347042TrackInfoError(this));
                    }
                }
                break;
            }
        }
    }

	/**
	 * Coming back to the activity: an expanded playlist is expanded again, and a saved one is
	 * reloaded if it is under 24 h old.
	 */
	@Override
	protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Ads refresh only for expandable playlists.
            AdHelper.onRestart();
            // Any status other than EXPANDED or SAVED starts nothing.
            PlaylistStatus status = Audio347042_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

	/**
	 * The key "LastBad7Html" must match the one read in onCreate. The scroll position is taken
	 * only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending; its presence makes onCreate force a
        // fresh playlist load.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read from the live view. When the dialog is not showing no scroll key is
                // written, and onCreate restores 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        // Every info text is saved even while the dialog is closed, so a later restore can still
        // show them.
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    }

	/**
	 * Binding and receiver registration happen here and are undone in onStop. The null and flag
	 * checks keep each one to a single registration per start.
	 */
	@Override
	protected void onStart() {
        super.onStart();

        // Connect to the service

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.audio.action.START", null,
                    this, AudioService.class);
            // Player type 0 is the only one used.
            intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; binding alone does not keep it
            // running once onStop unbinds.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.STATE_CHANGED");
            // Category DEFAULT must be on the sent intents for them to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register audio receiver for activity

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Each action name carries the Audio347042 prefix, so only this manager's five results
            // match.
            IntentFilter filter = new IntentFilter("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

	@Override
	protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless a save is already running.
        if (playlistExpandable && !Audio347042_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Unbinding here is paired with the bind in onStart. The flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            // Setting the field to null lets the next onStart register a new receiver.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            // Both receivers are unregistered, matching onStart.
            playlistReceiver = null;
        }
    }

	/**
	 * This screen has no music controls, so the swatch colors nothing.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
    }

	@Override
	protected void setContentView() {
        // Layout must hold the recycler.
        setContentView(R.layout.audio_main);
    }


    /*****************************************************************
     *   Audio Service Receiver                                      *
     ****************************************************************/

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Rows redraw after every state change of this playlist, so the playing row is marked.
         * Broadcasts while the service plays another playlist are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // audioService is null before the first connection and after onDestroy, and then the
            // broadcast is ignored.
            if (audioService == null || playlist == null ||
                    !playlist.isSamePlaylist(audioService.getPlaylist())) return;
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                // notifyDataSetChanged redraws every row, so both the previously playing row and
                // the new one update.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /*****************************************************************
     *   Playlist Manager Receiver                                   *
     ****************************************************************/

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results for this activity's playlist file: load, missing file,
         * save, expand and error.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist is read from the manager's static holder rather than from the
                // intent.
                Playlist newPlaylist = Audio347042_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    takePlaylist(newPlaylist);
                    // The merged playlist is written back through the manager, so the saved file
                    // reflects the restored current index and modes.
                    savePlaylist();
                }
            } else if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // start expanding the playlist as soon as possible
                expandPlaylist();
            } else if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as for a loaded playlist, but the expanded list is not saved again here.
                Playlist newPlaylist = Audio347042_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    takePlaylist(newPlaylist);
                }
            } else if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347042.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Load, expand and save errors are silent; the list keeps what it shows.
            }
        }
    }

}
