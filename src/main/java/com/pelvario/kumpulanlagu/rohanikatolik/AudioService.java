/*
 * Drives one MediaPlayer through a playlist it holds by reference. Start intents and bound calls
 * change the track or the state, MediaPlayer callbacks move playback on, and every step goes out
 * as a package-only broadcast. State lives in state, prepared and currentItem, and setState also
 * copies it onto the playlist, so a screen holding the same Playlist sees it without a broadcast.
 * A track can only play after playTrack resets the player, and playback starts only once
 * onPrepared fires.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. It is bound by the audio screens, which hand
 * it their playlist, and started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions. Every change
 * is reported by broadcast (category DEFAULT, this package only).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent by name() in the STATE extra, so the constant names are fixed.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.pelvario.kumpulanlagu.rohanikatolik.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    /**
     * Index of the track PLAY should start. It is -1 when absent, which play() treats as no track
     * change.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

    /**
     * Interval of the POSITION_CHANGED broadcasts while playing.
     */
    private static final int POSITION_INTERVAL = 1000;

    /**
     * Offset in ms the next prepared track starts at, when auto resume is on. The screens reset it
     * to 0 whenever they hand over a playlist.
     */
    public int resumePosition = 0;
    /**
     * Set by seekTo before preparation and by setAutoResume. onPrepared never clears it, so while
     * it stays true every newly prepared track starts at resumePosition.
     */
    private boolean autoResume = false;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next reset. It guards every read of the player's
     * position and duration.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Fallback used when no playlist is set, or when the playlist has no repeat mode of its own.
     * setPlaylist copies the playlist's mode into it.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * Reports the position once a second and reschedules itself while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = newBroadcast("POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition());
                sendBroadcast(intent);
                // Rescheduling only while Playing means the chain ends by itself after a pause or
                // stop, even without removeCallbacks.
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    /**
     * Binding only hands out the service; the action of the binding intent (START, or PLAY before
     * the first bind) is ignored.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action and falls through to the return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // NEXT and PREVIOUS let the playlist pick the new index, then stop instead of
                // playing when that index has no item.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                playOrStop(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playOrStop(playlist.getCurrentIndex());
            }
        }
        // If the system kills the service, it is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled before release so that no pending tick reads a released player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * True while preparing as well as while playing.
     */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track comes over the network rather than from the app.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * True once a track is prepared, so that its duration and position can be read.
     */
    public boolean hasCurrentTrack() {
        return prepared && currentItem != null;
    }

    /**
     * @return the position in ms, or -1 when no track is prepared
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in ms, or -1 when no track is prepared
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Seeks the prepared track; before that, the position is kept for when the track is ready.
     */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else {
            // onPrepared uses the saved value. It skips a value of 0, so seeking to 0 before
            // preparation simply starts from the beginning.
            resumePosition = ms;
            autoResume = true;
        }
    }

    /**
     * Whether the next prepared track starts at resumePosition instead of its beginning.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist the next PLAY refers to. The track already playing goes on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A null repeat mode on the new playlist keeps the mode already in effect.
        if (playlist != null && playlist.repeatMode != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    /**
     * @return the track being played, or null before the first one
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or the no-track text when there is none.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title;
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is written to both places so it survives when setPlaylist later receives a
        // playlist without one.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null
                ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index. A paused player with no track change resumes instead, and the
     * track already playing or preparing goes on.
     */
    private void play(int index) {
        // Example: a PLAY without TRACK_INDEX sends -1. If the playlist gives no item for it,
        // sameTrack is true, so a paused player resumes, a playing one only rebroadcasts its
        // state, and a stopped one starts track 0.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        boolean sameTrack = item == null || AudioItem.areSame(item, currentItem);
        if (state == PlaybackState.Paused && sameTrack) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (isPlaying() && sameTrack) {
            // Sends the unchanged state again so receivers get it without the track restarting.
            setState(state);
        } else if (playlist != null && playlist.size() > 0) {
            // With no valid track to play, PLAY starts at the first one.
            playTrack(item != null ? index : 0);
        }
    }

    private void playOrStop(int index) {
        if (playlist != null && playlist.getItem(index) != null) {
            playTrack(index);
        } else {
            stop();
        }
    }

    /**
     * Opens the track: assets through a file descriptor (with the playlist's folder prefix),
     * anything else by its URI. Playback starts in onPrepared.
     */
    private void playTrack(int index) {
        // The timer is stopped first because the old track's position is no longer valid once
        // reset runs.
        handler.removeCallbacks(positionUpdater);
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // One player is reused: reset returns it to the idle state so a new data source can be
            // set.
            player.reset();
        }
        // Cleared before the Preparing broadcast, so receivers that ask for position or duration
        // get -1 until onPrepared.
        prepared = false;
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        sendNowPlayingText();
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3". A null or
                // empty folder opens "a.mp3".
                String path = folder == null || folder.isEmpty()
                        ? currentItem.uri : folder + "/" + currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                } finally {
                    // The descriptor may be closed as soon as setDataSource has returned.
                    afd.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
            // This call returns at once. The outcome arrives later as onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset or a bad URI ends here: playback stops and an ERROR broadcast
            // carries the exception text.
            fail(e.toString());
        }
    }

    private void pause() {
        // Ignored in every other state, including Preparing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Stops playback and lets the service end once no screen is bound.
     */
    private void stop() {
        if (player != null) {
            // reset rather than release keeps the player for the next playTrack. Only onDestroy
            // releases it.
            player.reset();
        }
        prepared = false;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek comes before start so playback begins at the saved offset rather than at zero.
        if (autoResume && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on by the repeat mode: the same track again, the next one, or after the last track
     * the first (ALL_TRACKS) or a stop (OFF).
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Example with five tracks at index 4: ALL_TRACKS gives 5, which wraps to 0. OFF keeps 5,
        // and playOrStop stops if the playlist has no item there. ONE_TRACK keeps 4 and replays
        // it. With no playlist, -1 also leads to a stop.
        int next = playlist != null ? playlist.getCurrentIndex() : -1;
        Playlist.RepeatMode mode = getRepeatMode();
        if (mode != Playlist.RepeatMode.ONE_TRACK && next != -1) {
            next++;
            if (mode == Playlist.RepeatMode.ALL_TRACKS && next >= playlist.size()) {
                next = 0;
            }
        }
        playOrStop(next);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // Stopping first means receivers get STATE_CHANGED with Stopped before the ERROR
        // broadcast.
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * Records the state on the playlist and broadcasts it; position reports run while playing.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored on the playlist so anything holding the same Playlist object reads the live
            // state.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        sendBroadcast(intent);
        // The timer is cancelled on every change and reposted only for Playing, so at most one
        // position timer is ever pending.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, POSITION_INTERVAL);
        }
    }

    /**
     * getNowPlayingText reads currentItem, so this must run after playTrack has set it.
     */
    private void sendNowPlayingText() {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        // The name becomes PREFIX + "broadcast." + name, for example "ERROR" becomes the prefixed
        // broadcast.ERROR action. setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
