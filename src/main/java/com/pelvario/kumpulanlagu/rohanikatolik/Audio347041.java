/*
 * Drives a screen that lists a fixed set of audio tracks and controls their playback through a
 * bound AudioService. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded, expanded and saved by Audio347041_PlaylistManager, which answers through
 * broadcasts handled by PlaylistManagerReceiver; each new list is reconciled with the one the
 * service already holds so the playing track keeps its place. Service events arrive through
 * AudioServiceReceiver and drive the seek bar, time labels, play and pause buttons and the title
 * text. Per-track context menu actions set a track as ringtone, notification or alarm sound after
 * a write-settings and storage-permission handshake, share it, show its details in a dialog, or
 * drive cache downloads. Binding and receiver registration happen in onStart and are undone in
 * onStop.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.pelvario.kumpulanlagu.rohanikatolik.Playlist.RepeatMode;
import com.pelvario.kumpulanlagu.rohanikatolik.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for its own control buttons and as both track-click and context-menu
 * listener for the PlaylistAdapter that updateAdapter creates, so every user action on the list
 * and the control row is routed back into this class.
 */
public class Audio347041 extends AndromoActivity implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener, View.OnClickListener {
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached for the style name it passes.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * then starts the animation once it finds the item. The flag is saved and restored across
     * recreation so a spinner started before a rotation comes back.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the options menu should keep its refresh item; onCreateOptionsMenu removes the
     * item when this is false. It is set whenever the playlist turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) instead of being
     * built straight from resources; it decides what onCreate, onRestart and onStop do with the
     * list.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;

    /**
     * The refresh menu item whose action view is swapped for a progress layout while the playlist
     * expands; null until the menu is built, and null for good when no refresh action is shown.
     */
    private MenuItem refreshItem;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * A request to play the first track as soon as both a playlist and the service are present;
     * onServiceConnected and updateAdapter each consume it and reset it to false. onCreate clears
     * it, so no play request survives recreation.
     */
    private boolean pendingPlay;
    /**
     * The last text written to the title view, kept even when the view is missing so it can be
     * saved with the instance state and compared with the no-track message when playback stops.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value only holds until the
     * screen first starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so the background walk does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * White at alpha 0xDF (223 of 255); applyThemeColors replaces it with either the toolbar
     * swatch title color or a color contrasting with the toolbar background.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors sets it
     * to a blend of the toolbar background and iconColor so inactive indicators read differently
     * from active ones.
     */
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true once onServiceConnected runs; serviceBinding marks that a
     * bindService call was made, so onStart never binds twice and onStop unbinds even when the
     * connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Mirrors cacheConnection. While cacheService is null, several context-menu actions fall back
     * to starting AudioCacheService with an intent instead of calling it directly.
     */
    private boolean cacheBound;
    /**
     * Switches for the per-track context menu: each entry is only added to the menu, and only
     * acted on when chosen, while its switch is true. shareMenuEnabled governs the share item of
     * the options menu instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * -1 means not yet resolved; onCreate replaces it with the app accent color, and it is passed
     * to AppDisplay.getAppName when the share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * True while dialog 2, the track-info view, is open; its OK button and cancel clear it. It is
     * saved across recreation, and a true value makes onCreate ask the manager for an immediate
     * reload instead of accepting a one-day-old file.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose details are being fetched for dialog 3. Non-null means a fetch is pending;
     * onSaveInstanceState stores it under GettingTrackInfo and onCreate treats its presence as a
     * reason to force a fresh load.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, read from the live view in onSaveInstanceState
     * and reapplied by onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The running detail fetch; cancelling progress dialog 3 or destroying the activity cancels it
     * so its result is not delivered to a closed dialog.
     */
    CancellableTask trackInfoTask;
    /**
     * A live stream whose URI equals this value skips the remote metadata request and opens the
     * info dialog with empty station details; the value is saved and restored with the instance
     * state.
     */
    volatile String lastFailedStreamUri;
    /**
     * Phase flag for the blinking time label: each run of the blink controller shows the label
     * when this is true, hides it when false, then flips it, so the label alternates on every tick
     * while paused.
     */
    private boolean blinkVisible = false;
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reference dropped when the cache service disconnects.
     */
    private AudioCache activeLoadTask;
	
	/**
	 * Created with the thread that constructs the activity, the main thread, so runnables posted
	 * by detail-fetch callbacks touch dialogs and views on that thread.
	 */
	private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
	/**
	 * The sound request code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
	 * permission answer; -1 in both means nothing is pending. They are set together and cleared
	 * together whenever the flow finishes, is refused or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder carries a reference to the service; serviceRef.get() yields the service
            // object that every direct call in this class goes through.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the screen connects starts the time label
            // blinking right away, because no state-change broadcast will announce the pause to
            // this new connection.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks adopts this screen's list and starts from its beginning
                // with auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When both lists are the same playlist, the activity switches to the
                    // service's instance and points the adapter at it, so current index and player
                    // state are read from one object by both sides.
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
                // A play request made before the service existed is carried out now, starting at
                // track 0, and then consumed.
                if (pendingPlay) {
                    playTrackAt(0);
                    pendingPlay = false;
                }
            }
            // The indicators are redrawn from the stored modes once the service is attached, since
            // the service can now also report them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The cache index is loaded from its data file as soon as the cache service is
            // available.
            cacheService.loadCache("Audio347041_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            activeLoadTask = null;
        }
    };

    /**
     * Builds share text for an item: its title, then any album, artist and year in parentheses
     * joined by commas, then the URI for remote items; without a title it falls back to the bare
     * URI. The result always goes through the listening_to format string, including when the item
     * is null and the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
                String title = item.title;
                if (title != null && (title.length() > 0)) {
                    String album = item.album;
                    String artist = item.artist;
                    String year = item.year;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasYear = year != null && year.length() > 0;
                    // Example: title Ave, no album, artist Choir, year 1999 gives Ave (Choir,
                    // 1999); with album Hymns too it gives Ave (Hymns, Choir, 1999); with none of
                    // the three the title stays Ave with no parentheses.
                    if (hasAlbum || hasArtist || hasYear) {
                        String titleWithDetails = title + " (";
                        if (hasAlbum) {
                            titleWithDetails += album;
                            if (hasArtist) {
                                titleWithDetails += ", " + artist;
                            }
                            if (hasYear) {
                                titleWithDetails += ", " + year;
                            }
                        } else if (hasArtist) {
                            titleWithDetails += artist;
                            if (hasYear) {
                                titleWithDetails += ", " + year;
                            }
                        } else if (hasYear) {
                            titleWithDetails += year;
                        }
                        titleWithDetails += ")";
                        title = titleWithDetails;
                    }
                    // Remote items get their URI appended after a space so the shared text names
                    // the source.
                    if (item.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item.uri;
                    }
                    text = title;
                } else {
                    String uri = item.uri;
                    if (uri != null && uri.length() > 0) {
                        text = item.uri;
                    }
                }
            }
        text = getString(R.string.listening_to, text);
        return text;
    }

	/**
	 * Last step before a track is handed to SetRingtoneService: with storage write permission the
	 * sound is applied at once; otherwise the permission is requested, after a rationale dialog
	 * when the platform says one is due. The sound request code doubles as the permission request
	 * code, so onRequestPermissionsResult can map it back to a sound type.
	 */
	private void setTrackAsSoundWithPermission(int requestCode, int trackIndex) {
        // Stored first so the dialog listeners and the permission callback can find the request
        // after this method returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // A positive answer requests the permission with the pending
                                    // code; the answer arrives in onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio347041.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The negative button, or any other value, ends the flow and
                                    // clears the pending request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm sounds; any other code
            // applies nothing, and the pending state is cleared in every case.
            switch (requestCode) {
                case 1: {
                    applySoundToTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    applySoundToTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    applySoundToTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Asks the user to grant system-settings write access: records the request and, on
	 * confirmation, opens the platform screen for managing that access for this package. The
	 * result comes back to onActivityResult, which rechecks the grant and resumes with
	 * setTrackAsSoundWithPermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // the result comes back to onActivityResult with request code 50
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.pelvario.kumpulanlagu.rohanikatolik"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks Audio347041_PlaylistManager to load the saved JSON playlist, passing maxAgeMillis as
     * MAX_AGE_MILLISECS; onCreate and onRestart pass either 0 or one day (86,400,000 ms). The
     * outcome comes back through PlaylistManagerReceiver as a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // start loading the playlist
        Intent intent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.action.LOAD", null, this,
                Audio347041_PlaylistManager.class);
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", "Audio347041_playlist.json");
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a detail fetch finishes: clears the pending-fetch fields at once, then on the
     * main thread removes the progress dialog, fills the info fields and opens dialog 2. Missing
     * or empty station metadata leaves only the item title; otherwise the stream title is appended
     * after a blank line and a status block lists online state, current and unique listeners,
     * peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            Runnable task = new Runnable() {
                @Override
                public final void run() {

                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference, so only that shared instance
                    // counts as empty here.
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // An empty stream title adds nothing after the item title.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Online or offline follows status: any non-zero value counts as online, 0
                        // as offline.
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

                    // This path has no artist, album or year source, so those fields are blanked
                    // and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // view, so all of them must be set before this call.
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
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

	/**
	 * A device counts as having telephony when its phone type is anything but none; a missing
	 * TelephonyManager also counts as having it. The result hides the ringtone menu entry and
	 * refuses ringtone requests on devices without a phone.
	 */
	private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE in the audio preferences and shows the
     * toast when one is given. Switching to SEQUENTIAL only changes the mode field here; this
     * method reorders nothing in that case.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // The adapter redraws so the rows show the new order.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // The service list gets the mode too; it is reshuffled only when there is no local list or
        // hasSameOrder reports a different order, which keeps one shared instance from being
        // shuffled a second time.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the dimmer indicatorColor; SHUFFLE keeps the
     * current drawable and tints it with iconColor. Any other value takes the sequential look.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (mode) {
                default:
                case SEQUENTIAL: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

	/**
	 * Each repeat mode picks an icon and a tint: OFF shows the plain icon in indicatorColor,
	 * ONE_TRACK the repeat-one icon in iconColor, ALL_TRACKS the plain icon in iconColor.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                default:
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeAttrs.resolveColor(this,
                                    R.attr.colorPrimary));
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

	/**
	 * Stores the first fully visible row (0 when no row is fully visible), the player state name
	 * and the current index in this activity's private preferences. updateAdapter later scrolls
	 * back to listIndex. Nothing is stored before layoutManager exists.
	 */
	private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Pushes the repeat mode to the service and the local playlist, redraws the indicator, stores
     * the mode name under REPEAT_MODE in the audio preferences and shows the toast when one is
     * given.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the result is
	 * true there.
	 */
	private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Positive and negative buttons share one listener, which tells them apart by its which
     * argument; the cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog alert = new AlertDialog
				.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		alert.show();
	}

	/**
	 * Swaps the refresh item for a progress view. When the menu is not built yet, the request is
	 * parked in startProgressWhenReady for onCreateOptionsMenu to honour.
	 */
	private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any parked start request, so a later menu build
     * shows no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The pause button shows and the play button hides only while playing is true and the service
     * holds this playlist; both buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * True only with a bound cache service, a non-empty URI, and a file present at the path the
	 * cache service maps that URI to.
	 */
	private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

	private static String getEventName() {
        // Yields audio_event.
        return ("Audio").toLowerCase() + "_event";
    }

	/**
	 * Attaches a PlaylistAdapter for the current playlist on the first call and swaps its list on
	 * later calls, then scrolls to the row saved by savePlaybackState. A pending play request
	 * starts track 0 only when the service is stopped, or paused on a different playlist, so a
	 * paused track of this same list is not restarted; the request is consumed either way.
	 */
	private void updateAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio347041));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstItem);
        }
        if (pendingPlay && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean same = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !same)) {
                playTrackAt(0);
            }
            pendingPlay = false;
        }
    }

	private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and then reused by changing its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Derives iconColor and indicatorColor and tints the control row with them. A swatchColor of
     * -1 means none: iconColor then contrasts with the toolbar theme background, or keeps its
     * previous value when the theme attribute does not resolve. indicatorColor starts equal to
     * iconColor and is blended with the toolbar background when the theme resolves.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int backgroundColor = ThemeAttrs.resolveBackgroundColor(this, resId);
                iconColor = ThemeAttrs.contrastColor(backgroundColor);
            }
        } else {
            iconColor = swatchColor;
        }

        indicatorColor = iconColor;
        int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int backgroundColor = ThemeAttrs.resolveBackgroundColor(this, resId);
            indicatorColor = ThemeAttrs.blendColor(backgroundColor, iconColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

	/**
	 * The single test used throughout for whether service state belongs to this screen: both
	 * objects present and isSamePlaylist true.
	 */
	private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Re-reads the seek bar and, when the service plays this playlist, sets its range to the track
     * duration, shows position and total time (0:00 where the service reports -1), refreshes the
     * title when no title view is cached, and starts the once-a-second progressUpdater while
     * playing. With no service or another playlist the bar is disabled and the method returns
     * before the listener and the buttons are touched.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // titleView is null after onStop or playTrackAt, which is the cue to pull the
                // now-playing text from the service.
                if (titleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String currentTime;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTime(TimeFormatter.format(totalTime));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A fresh listener is set on every call; only user drags seek, and only on this
            // playlist, while the time label follows the drag whenever a service exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

	/**
	 * Ticks once a second while the service is playing and stops rescheduling itself once it is
	 * not. A -1 position is written to the bar as it is while the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * A named preference store, separate from this activity's getPreferences file, holding
     * REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.pelvario.kumpulanlagu.rohanikatolik.AudioActivity"
                , MODE_PRIVATE);
    }

    /**
     * Moves the playlist cursor, then, when the adapter has an item at that position and the
     * service is known, gives the service this list and starts it with a play intent carrying the
     * index. If the service is not bound it also binds; otherwise the seek bar is refreshed at
     * once. Nothing plays while audioService is null.
     */
    private void playTrackAt(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.TRACK_INDEX", track);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar fetch the new now-playing
                // text.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True for any non-null URI other than the last one stored in lastFailedStreamUri.
     */
    private boolean isNotLastFailedStream(String uri) {
        boolean isNew = false;
        if (uri != null && !uri.equals(lastFailedStreamUri)) {
            
                isNew = true;
            }
        return isNew;
    }

    /**
     * Reads REPEAT_MODE from the audio preferences, defaulting to OFF; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist, service and
     * OFF fallbacks are reached only when no preferences object is returned.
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
	 * Same lookup for PLAYLIST_MODE with SEQUENTIAL as the default; an unknown stored name throws,
	 * and the fallbacks apply only without a preferences object.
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
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
	/**
	 * statusText is kept even when the view is missing so it can be saved and restored.
	 */
	private void setStatusText(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }
	/**
	 * Starts an expansion: a playlist carrying only this screen's id, modes and class name is
	 * handed to the manager, along with the four resource arrays to expand from, the file name,
	 * and a request to save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an
	 * expansion error arrives.
	 */
	private void expandPlaylist() {
        // expand the playlist, save it, and update the list
        Intent intent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio347041_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio347041/playlist_821068_633959_347041";
        builder.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The playlist travels through the manager's static slot, not the intent, so it is set
        // before the service is started.
        Audio347041_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio347041_track_files);
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio347041_track_titles);
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio347041_track_descriptions);
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio347041_track_types);
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", "Audio347041_playlist.json");
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
	/**
	 * Hands the current playlist to the manager through the same static slot and asks it to write
	 * the JSON file; completion is announced by a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.action.SAVE", null, this,
                Audio347041_PlaylistManager.class);
        intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.FILENAME", "Audio347041_playlist.json");
        Audio347041_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
	 * Checks in order: external storage mounted, a playlist present, an item at the index, not a
	 * live stream, and for ringtones a phone; each failure shows a long toast naming the problem.
	 * When all pass it starts SetRingtoneService with the item, the playlist folder and the sound
	 * type.
	 */
	private void applySoundToTrack(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Maps a RingtoneManager type to its label string; any other type throws
	 * IllegalArgumentException, so callers pass only the three types used here.
	 */
	private String getTypeLabel(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

	@Override
	public final void onTrackClick(int position) {
        // Positions below 0 are dropped before playTrackAt, which would otherwise move the cursor
        // to them.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

	/**
	 * Builds the per-track menu. The group id names the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the track position, which
	 * onContextItemSelected reads back. An invalid position produces an empty menu.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Info is offered only when an item exists at the position; without one a
                    // generic header is shown.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone, matching the check in applySoundToTrack.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio347041_activity_title);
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
        return navigationHelper.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Code 50 returns from the system write-settings screen. With the grant now present and a full
	 * pending request, the storage-permission step follows; without the grant the pending request
	 * is dropped. The superclass sees every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both pending values must be set; a half-cleared request is ignored.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setTrackAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Dispatches the control row and indicators. Play restarts the service on this list at the
	 * cursor, or at 0 without a list; pause and stop go to the service as intents. Prev and next
	 * go to the service only while it plays this playlist; otherwise they just move the local
	 * cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 matches the value sent when binding in onStart.
                    intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // Without the service playing this list, moving the cursor only changes
                        // which row is current; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, each change announced by a toast.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // announced by its own toast.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    }
                }
            }
        }
    }

	/**
	 * The item id is the track position set when the menu was built and the group id is the
	 * action. Groups 1 to 3 need system-settings write access first; 4 shares; 6 opens the detail
	 * fetch; 11 and 12 download with or without autoplay; 13 cancels a download; 14 and 15 play;
	 * 16 pauses and 17 stops, only for the current track; 18 rewinds; 19 deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // -1 marks an item not tied to a track, which is left to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean logEvent = false;
        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneEnabled) {
                    // Without settings access the settings screen comes first; the request code
                    // carries the sound type through that round trip.
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        // The share text is built from the chosen row's item, not from whatever
                        // the service is playing.
                        AudioItem aitem = playlist.getItem(trackIndex);
                        if (aitem != null) {
                            String text = buildNowPlayingText(aitem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppDisplay.getAppName(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(trackIndex);
                    if (aitem != null) {

                        aitem.type.isLiveStream();

                        // showDialog(3) leads to onPrepareDialog, which starts the fetch for
                        // trackInfoItem, so the field is set before the dialog is requested.
                        trackInfoItem = aitem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(trackIndex);
                    // Only cacheable, non-live items are downloaded, through the bound cache
                    // service when present, otherwise by starting AudioCacheService with a
                    // download intent that carries the autoplay choice.
                    if (aitem != null && aitem.isCacheable()) {
                        boolean isStream = aitem.type.isLiveStream();
                        if (!isStream) {
                            if (cacheService != null) {
                                cacheService.download(aitem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI", aitem.uri);
                                intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            logEvent = true;
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(trackIndex);
                    if (aitem != null && aitem.isCacheable()) {
                        boolean isStream = aitem.type.isLiveStream();
                        if (!isStream) {
                            if (cacheService != null) {
                                cacheService.download(aitem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI", aitem.uri);
                                intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it this action does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem aitem = playlist.getItem(trackIndex);
                    if (aitem != null) {
                        cacheService.cancelDownload(aitem.uri);
                    }
                }
                break;
            }
            // Rewinds a track: the current track of this playlist seeks to 0 with auto-resume off,
            // and any cached progress is reset to 0; rows are redrawn only when one of these
            // happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playlistsMatch && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        changed = true;
                    }
                    if (cacheService != null) {
                        // Cached progress is reset even for tracks the service is not playing.
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both groups play the chosen track and count as events worth logging.
                playTrackAt(trackIndex);
                logEvent = true;
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playlistsMatch && playlist.isCurrentIndex(trackIndex);
                    // Pause and stop act only on the track the service is playing from this list;
                    // other rows do nothing.
                    if (isCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playlistsMatch && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(trackIndex);
                    if (aitem != null) {
                        if (cacheService != null) {
                            // Deletes through the bound cache service when present, otherwise by a
                            // delete intent to AudioCacheService.
                            cacheService.deleteCachedFile(aitem.uri);
                        } else {
                            Intent intent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.FROM_URI", aitem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            String eventName = getEventName();
            String activityName = getActivityTitleForAnalytics();
        }
        return true;
    }

	/**
	 * Builds the screen: inflates the control row from its stub, wires the button listeners, sets
	 * up the RecyclerView, restores saved state, then decides how to obtain the playlist. If the
	 * manager is idle, an expandable playlist is loaded from its saved file and any other is built
	 * straight from resource arrays; if the manager is busy, its answer will arrive by broadcast
	 * once onStart registers the receiver, and only the spinner is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the default title

        setToolbarTitle(R.string.Audio347041_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // A failed inflation hides the stub so the control row takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {

            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // Setting the size of the RecyclerView makes it slightly more efficient

        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppDisplay.getAccentColor(this);
        }

        // Stays true unless a detail fetch was pending at save time; false then forces an
        // immediate playlist reload.
        boolean alreadyCreated = true;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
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
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written to the view at once so it appears before the service
            // reconnects.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlay = false;
        if (!Audio347041_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio347041_track_types, R.array.Audio347041_track_files);
            // needRefreshAction is set before loading so the refresh item is kept when the menu is
            // built.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age one day. Age 0 forces a reload.
                loadPlaylist(showingTrackInfo || !alreadyCreated ? 0 :
                        DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, so the adapter can be attached immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio347041/playlist_821068_633959_347041";
                builder.fromResources(this, R.array.Audio347041_track_files,
                        R.array.Audio347041_track_titles,
                        R.array.Audio347041_track_descriptions,
                        R.array.Audio347041_track_types);
                builder.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else { // reconnecting
            // On a first creation the expandable flag is computed here; after recreation the saved
            // flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio347041_track_types, R.array.Audio347041_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio347041_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a banner into the content ad container; onDelayedAdLoad repeats the same call.
        AdHelper.loadBanner(this, ll);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 means no toolbar swatch yet; onToolbarSwatchReady repaints the row once a swatch is
        // known.
        applyThemeColors(-1);
    }

	/**
	 * Dialog 2 is the track-info view, inflated once and kept in trackInfoView for onPrepareDialog
	 * and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog; cancelling it cancels
	 * the fetch and removes the dialog, so the next showDialog(3) builds a new one and runs
	 * onPrepareDialog again.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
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
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
        return super.onCreateDialog(dialogId);
    }

	/**
	 * The share item is pinned to the action bar when enabled and removed otherwise. The refresh
	 * item is kept only when needRefreshAction is true, and a parked spinner request is honoured
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, ll);
    }

	@Override
	protected void onDestroy() {
        super.onDestroy();

        // The fetch is cancelled so its callback does not open a dialog for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

	/**
	 * Handles options: refresh saves the scroll position then expands; share builds text from the
	 * service's current track, or from the playlist cursor; stop asks the service to stop. Repeat
	 * items count as handled only with a playlist; the shuffle items leave handled false, so the
	 * superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            handled = true;
            // The scroll position is saved first because the expanded list goes through
            // updateAdapter, which scrolls back to the saved row.
            savePlaybackState();
            expandPlaylist();
            String eventName = getEventName();
            String activityName = getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.share) {
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                // The no-track placeholder is never shared as a title; remote items add their URI
                // after a space.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem aitem = audioService.getCurrentItem();
                if (aitem != null && aitem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += aitem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem aitem = playlist.getCurrentItem();
                text = buildNowPlayingText(aitem);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        AppDisplay.getAppName(this, themeColor));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

	@Override
	protected void onPause() {
        super.onPause();
        // Scroll position and cursor are saved every time the screen leaves the foreground.
        savePlaybackState();
        retaining = false;
    }

	/**
	 * For dialog 2, copies the stored fields into the info view. Each of the artist, album, year,
	 * station and description sections shows its heading, divider and text only when its value is
	 * non-empty; a missing title shows the no-title string. For dialog 3, starts the fetch that
	 * ends in showTrackInfo.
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
                            titleText.setText(trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the new description is laid
                                    // out; an immediate scroll would be limited by the previous
                                    // content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            // Live streams fetch station metadata unless their URI equals lastFailedStreamUri.
            // Assets are read from the APK, and other files are probed by StreamInfoTask.
            case 3: {
                // Read once so the same item drives every branch even though error paths reset the
                // field.
                final AudioItem aitem = trackInfoItem;
                if (aitem != null) {

                    boolean isStream = aitem.type.isLiveStream();
                    
                    if (isStream) {
                        if (isNotLastFailedStream(aitem.uri)) {
							trackInfoItem = aitem;
                            RemoteMetadataTask task = new RemoteMetadataTask(
                                    new TrackLoadCallback(this, aitem));
                            // Stored so cancelling dialog 3 or destroying the activity can stop
                            // the request.
                            trackInfoTask = task;
                            task.execute(aitem.uri);
                        } else {
                            showTrackInfo(aitem, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = aitem;
                        TrackInfoDialogCallback infoCallback = new TrackInfoDialogCallback(this, aitem);
                        if (aitem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoCallback);
                            trackInfoTask = task;
                            try {
                                // Asset paths are relative to the playlist folder: folder songs
                                // with uri a.mp3 opens songs/a.mp3; a null or empty folder leaves
                                // the uri unchanged.
                                String path = aitem.uri;
                                String dir = playlist.folder;
                                if (!(dir == null || ("").equals(dir))) {
                                    path = dir + "/" + path;
                                }				
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(
                                            new ShowEmptyTrackInfoRunnable(this, aitem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(infoCallback);
                            trackInfoTask = task;
                            task.execute(aitem.uri);
                        }
                    }
                } else {
                    // With no item to describe, an error runnable is posted instead of a fetch.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu items matching the stored shuffle and repeat modes each time the menu is
     * about to show, so the checks follow changes made with the indicator buttons.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu smenu = item.getSubMenu();
            if (smenu != null) {
                item = smenu.findItem(getShuffleMode() ==
                        ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu smenu = item.getSubMenu();
            if (smenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                item = smenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Completes the storage-permission step: a grant for code 1, 2 or 3 applies the matching sound
	 * to the pending track; an empty or denied result applies nothing. Other codes go to the
	 * superclass. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
                                                 String permissions[], int[] grantResults) {
        boolean handled = false;
        switch (requestCode) {
            case 1: {
                handled = true;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundToTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                handled = true;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundToTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                handled = true;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundToTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Coming back from stopped, an expandable playlist is refreshed according to the manager's
	 * last status: EXPANDED starts a new expansion, SAVED reloads with a one-day limit, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus loadState = Audio347041_PlaylistManager.readStatus(this);
            if (loadState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadState == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume() {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Saves the detail-dialog fields, any pending fetch item, the title text and the menu flags.
	 * The scroll offset is read from the live view only while the dialog shows; otherwise no
	 * offset is saved and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Saved even when null, so a restored instance never inherits a URI from elsewhere.
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

	/**
	 * Binds AudioService unless a binding exists or is in flight, registers the three receivers
	 * for service events, ringtone results and playlist manager results when not already
	 * registered, and syncs the seek bar with the service.
	 */
	@Override
	protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the service

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pelvario.kumpulanlagu.rohanikatolik.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.STATE_CHANGED");

            filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register audio receiver for activity

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

	@Override
	protected void onStop() {
        super.onStop();

        // An expandable playlist is written back on every stop unless the manager is already
        // saving.
        if (playlistExpandable && !Audio347041_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            
            cacheSyncTask = null;
        }
        // Unbinding covers a bind still in flight as well as a finished one, and both flags are
        // reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are dropped so the next start looks them up again and updateSeekBar
        // refreshes the title.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

	/**
	 * A swatch of -1 means none: the control row keeps its background, but colors are still
	 * reapplied from the title color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout ll = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleColor);
    }

	@Override
	protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }



    /*****************************************************************
     *   Audio Service Receiver                                      *
     ****************************************************************/

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates
         * title, buttons, blinking and progress for the new state and redraws the rows;
         * POSITION_CHANGED moves the bar and time label; NOW_PLAYING_TEXT_CHANGED updates the
         * title; ERROR shows the message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.STATE_CHANGED".equals(action)) {
                String reportedState =
                        intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.STATE");
                intent.getIntExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(reportedState);
                switch (playbackState) {
                    case Preparing: {
                        if (audioService!= null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused starts the blinking time label; Preparing, Playing and Stopped stop
                    // it and leave the label visible.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // seekBar is null after onStop, so it is looked up again for the reset to
                        // reach the view.
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is cleared unless it already holds the no-track
                        // message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change so they can reflect the new player
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is absent.
                    int pos = intent.getIntExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track message. Non-empty text is blanked
                // while the service is stopped and the title is not the no-track message, so a
                // stopped player shows no leftover title.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
            } else if ("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelvario.kumpulanlagu.rohanikatolik.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.extra.ERROR_MESSAGE");
                // Messages are shown as the title and stay until the next title change.
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    /*****************************************************************
     *   Set Ringtone Receiver                                       *
     ****************************************************************/

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelvario.kumpulanlagu.rohanikatolik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /*****************************************************************
     *   Playlist Manager Receiver                                   *
     ****************************************************************/

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the manager. Loaded and expanded both adopt the manager's playlist with the
         * stored modes, reconcile it with the service, redraw and refresh the indicators; loaded
         * also saves the list and resyncs the seek bar and blinking, while expanded stops the
         * refresh animation. Not loaded starts an expansion. Errors stop the animation only when
         * expansion failed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistUpdated;
            if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // previous list: true when the service has no list or holds the same playlist.
                playlistUpdated = audioService != null && (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio347041_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean syncService = true;
                        if (servicePlaylist != null) {
                            // Equal content leaves the service's index alone and only copies the
                            // player state.
                            Playlist.prepareComparison();
                            if (!servicePlaylist.contentEquals(playlist)) {
                                if (servicePlaylist.isSamePlaylist(playlist)) {
                                    int trackIndex = servicePlaylist.getCurrentIndex();
                                    // The service's own index is kept only while the new list
                                    // holds the item being played there. Otherwise the playing
                                    // item is searched for in the new list. With no playing item
                                    // the index becomes -1 and is not applied.
                                    if (trackIndex == -1 ||
                                            !AudioItem.areSame(playlist.getItem(trackIndex), audioService.getCurrentItem())) {
                                        AudioItem playingItem = audioService.getCurrentItem();
                                        if (playingItem != null) {
                                            trackIndex = playlist.indexOf(playingItem);
                                            if (trackIndex == -1) {
                                                // Find by URI
                                                trackIndex = playlist.indexOf(playingItem.uri);
                                            }
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }
                                    // Example: the service was on index 3 and the new list moved
                                    // that item to index 5; getItem(3) no longer matches, indexOf
                                    // finds 5, and the cursor is set to 5. An index that is not
                                    // valid in the new list leaves the cursor where it was.
                                    if (playlist.isValidIndex(trackIndex)) {
                                        playlist.setCurrentIndex(trackIndex);
                                    }
                                } else {
                                    // A service holding a different playlist is left untouched.
                                    syncService = false;
                                }
                            }
                            if (syncService) {
                                playlist.playerState = audioService.getPlaybackState();
                            }
                        }
                        if (syncService) {
                            audioService.setPlaylist(playlist);
                            audioService.resumePosition = 0;
                        }
                    }
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the adopted list through the manager.
                    savePlaylist();
                    
                    // A service that held no list or the previous list is handed the new one here
                    // as well.
                    if (playlistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // start expanding the playlist as soon as possible
                expandPlaylist();
            } else if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                
                // Same reconciliation as the loaded case, without a save here, because the
                // expansion request already asked the manager to save afterwards.
                playlistUpdated = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio347041_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean syncService = true;
                        if (servicePlaylist != null) {
                            Playlist.prepareComparison();
                            if (!servicePlaylist.contentEquals(playlist)) {
                                if (servicePlaylist.isSamePlaylist(playlist)) {
                                    int trackIndex = servicePlaylist.getCurrentIndex();
                                    if (trackIndex == -1 ||
                                            !AudioItem.areSame(playlist.getItem(trackIndex), audioService.getCurrentItem())) {
                                        AudioItem playingItem = audioService.getCurrentItem();
                                        if (playingItem != null) {
                                            trackIndex = playlist.indexOf(playingItem);
                                            if (trackIndex == -1) {
                                                // Find by URI
                                                trackIndex = playlist.indexOf(playingItem.uri);
                                            }
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(trackIndex)) {
                                        playlist.setCurrentIndex(trackIndex);
                                    }
                                } else {
                                    syncService = false;
                                }
                            }
                            if (syncService) {
                                playlist.playerState = audioService.getPlaybackState();
                            }
                        }
                        if (syncService) {
                            audioService.setPlaylist(playlist);
                            audioService.resumePosition = 0;
                        }
                    }
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when no playlist was delivered, so the spinner ends after every
                // expansion broadcast.
                stopRefreshAnimation();
            } else if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelvario.kumpulanlagu.rohanikatolik.Audio347041.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.pelvario.kumpulanlagu.rohanikatolik.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the UI; load and save errors are silent.
                    PlaylistStatus loadState = PlaylistStatus.valueOf(statusName);

                    switch (loadState) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /*****************************************************************
     *   Audio Cache Receiver                                        *
     ****************************************************************/

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*****************************************************************
     *   Cache Sync Task                                             *
     ****************************************************************/

    // Brings the cache entries in line with the playlist and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; the background walk reads these
         * fields directly.
         */
        Audio347041 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean verifyFiles = CacheSettings.isAutoSaveEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, tracks are matched against AudioItem.empty() rather
                    // than the service's playing item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each step so the cancel in onStop ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                // With file checking off every complete entry is marked uncached;
                                // with it on, only entries whose file is missing are.
                                if (cached.complete && !(verifyFiles && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused, and is left alone otherwise.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).complete
                                    && !(verifyFiles && activity.cachedFileExists(uri))) {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
