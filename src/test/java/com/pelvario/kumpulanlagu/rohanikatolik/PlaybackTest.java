/*
 * Drives playback through the shared AudioService from the audio screens. Each test opens a screen
 * with Host, acts through its views, menu items or seek bar listener, and pumps so that service
 * intents and posted work run. It then checks both the service's state and what the screen shows.
 * Every media source is reported as 10 s long, so idle(10000) carries a track to its end.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvario.kumpulanlagu.rohanikatolik.AudioService.PlaybackState;
import com.pelvario.kumpulanlagu.rohanikatolik.Playlist.RepeatMode;
import com.pelvario.kumpulanlagu.rohanikatolik.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Playback through AudioService from the audio screens: rows, player controls, modes, adopting the
 * service's state, and what happens at a track's end.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Before
    public void media() {
        // MediaInfo(duration, preparation delay): each track lasts 10000 ms and prepares at once,
        // which gives the "0:10" total and the track ends after idle(10000).
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private static Audio347044 open() {
        return Host.open(Audio347044.class, new Intent()).get();
    }

    static AudioService service() {
        return Host.service(AudioService.class);
    }

    static void tap(Activity a, int row) {
        // The list is the first child of the recycler view. The row is a fresh view from the
        // adapter, so the click reaches whatever listener the adapter sets on it.
        ListView list = (ListView) ((android.view.ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
        StartApp.rows(a).getView(row, null, list).performClick();
        Host.pump();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Host.pump();
    }

    static void idle(long ms) {
        // Advances the main looper's clock so progress updates and timers fire, then delivers any
        // intents they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.pump();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static TextView row(Activity a, int i) {
        // A fresh row with no parent always reflects the adapter's current state.
        return StartApp.rows(a).getView(i, null, null).findViewById(R.id.track_title_row);
    }

    static boolean bold(TextView t) {
        // A row with no typeface counts as not bold.
        return t.getTypeface() != null && (t.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /**
     * Checks the service and the screen together: title, play state and which of play/pause is
     * visible.
     */
    private static void assertPlaying(Activity a, String title) {
        assertEquals(PlaybackState.Playing, service().getPlaybackState());
        assertEquals(title, service().getCurrentItem().title);
        assertEquals(title, text(a, R.id.track_title));
        assertTrue(shown(a, R.id.pause));
        assertFalse(shown(a, R.id.play));
    }

    @Test
    public void tapOnRowPlaysThatTrack() {
        Audio347044 a = open();
        assertTrue(shown(a, R.id.play));
        tap(a, 1);
        assertPlaying(a, "Track 2");
        assertEquals("track2.wav", service().getCurrentItem().uri);
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(10000, bar.getMax());
        // After 2000 ms the bar reads 2000 of 10000 and the time reads "0:02".
        idle(2000);
        assertEquals(2000, bar.getProgress());
        assertEquals("0:02", text(a, R.id.time_current));
        assertEquals("0:10", text(a, R.id.time_total));
        // The adapter marks the current row.
        assertTrue(bold(row(a, 1)));
        assertFalse(bold(row(a, 0)));
    }

    @Test
    public void playPauseStopPreviousNextAndSeek() {
        Audio347044 a = open();
        click(a, R.id.play);
        assertPlaying(a, "Track 1");
        idle(1000);

        click(a, R.id.pause);
        int at = service().getCurrentPosition();
        assertEquals(PlaybackState.Paused, service().getPlaybackState());
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
        // While paused the elapsed time is hidden after 500 ms and shown again after another 500
        // ms.
        idle(500);
        assertFalse(shown(a, R.id.time_current));
        idle(500);
        assertTrue(shown(a, R.id.time_current));
        // The position stays the same for the whole time playback is paused.
        assertEquals(at, service().getCurrentPosition());

        click(a, R.id.play);
        assertPlaying(a, "Track 1");
        assertTrue(shown(a, R.id.time_current));
        // At least, not equal, because playing may already have moved the position on.
        assertTrue(service().getCurrentPosition() >= at);

        click(a, R.id.next);
        assertPlaying(a, "Track 2");
        click(a, R.id.next);
        assertPlaying(a, "Track 3");
        click(a, R.id.prev);
        assertPlaying(a, "Track 2");

        SeekBar bar = a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 6000 ms
        // shows as "0:06".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        Host.pump();
        assertEquals(6000, service().getCurrentPosition());
        assertEquals("0:06", text(a, R.id.time_current));

        // Stop resets both the bar and the time to zero.
        shadowOf(a).clickMenuItem(R.id.stop);
        Host.pump();
        assertEquals(PlaybackState.Stopped, service().getPlaybackState());
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(a, R.id.time_current));
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
    }

    @Test
    public void shuffleAndRepeatModesAreCycledSetAndKept() {
        Audio347044 a = open();
        // Parallel arrays: starting from OFF, click i yields modes[i] and toasts[i], giving
        // ONE_TRACK, ALL_TRACKS and then OFF again.
        String[] toasts = {a.getString(R.string.repeating_current_song),
                a.getString(R.string.repeating_all_songs), a.getString(R.string.repeat_is_off)};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(a, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
            // Each mode is kept as its enum name in the shared preferences that prefs() opens.
            assertEquals(modes[i].name(), prefs(a).getString("REPEAT_MODE", null));
        }
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SEQUENTIAL, service().getShuffleMode());

        // The menu items set a mode directly rather than stepping through the cycle.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals("ALL_TRACKS", prefs(a).getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs(a).getString("PLAYLIST_MODE", null));

        // Another screen goes on from the kept modes.
        Audio347041 other = Host.open(Audio347041.class, new Intent()).get();
        // Repeat goes from ALL_TRACKS to OFF and shuffle from SHUFFLE to off only if this screen
        // started from the kept modes.
        Host.runUntil(() -> StartApp.rows(other) != null && StartApp.rows(other).getCount() > 0, 10000);
        click(other, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(other, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffledRowsShowAndPlayThePlaylistOrder() {
        for (Class<? extends Activity> screen : asList(Audio347044.class, Audio347041.class)) {
            Activity a = Host.open(screen, new Intent()).get();
            Host.runUntil(() -> StartApp.rows(a) != null && StartApp.rows(a).getCount() > 0, 10000);
            ListView list = (ListView) ((android.view.ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
            // Shuffling is random; it is repeated until the first row is no longer "Track 1", so
            // the shown order visibly differs from the original one.
            do {
                shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
                Host.pump();
            } while (row(a, 0).getText().toString().equals("Track 1"));
            for (int i = 0; i < 3; i++) {
                // The adapter's rows and the list's laid-out children must show the same order.
                assertEquals(row(a, i).getText(), ((TextView) list.getChildAt(i).findViewById(R.id.track_title_row)).getText());
            }
            // Clicking the second shown row must play the title shown there, not the second track
            // of the unshuffled list.
            list.getChildAt(1).performClick();
            Host.pump();
            assertPlaying(a, row(a, 1).getText().toString());
        }
    }

    @Test
    public void playerErrorStopsAndShowsItsMessage() {
        // A one-element array lets the lambda store the shadow of the player created last.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        Audio347044 a = open();
        tap(a, 0);
        // The extra code, MEDIA_ERROR_IO, must show up in the title text.
        player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        Host.pump();
        assertEquals(PlaybackState.Stopped, service().getPlaybackState());
        assertTrue(text(a, R.id.track_title).contains(String.valueOf(MediaPlayer.MEDIA_ERROR_IO)));
        assertTrue(shown(a, R.id.play));
        assertEquals("0:00", text(a, R.id.time_current));
    }

    private static android.content.SharedPreferences prefs(Context c) {
        // The preferences file where the modes are kept.
        return c.getSharedPreferences("com.pelvario.kumpulanlagu.rohanikatolik.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void screenOpenedLaterAdoptsServiceStateOfItsOwnListOnly() {
        Audio347044 first = open();
        tap(first, 2);
        idle(3000);

        // A second instance of the same screen, opened while Track 3 plays, takes over the
        // service's track, position and highlighted row.
        Audio347044 same = open();
        assertPlaying(same, "Track 3");
        SeekBar bar = same.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertTrue(bar.getProgress() >= 3000);
        assertEquals("0:03", text(same, R.id.time_current));
        assertTrue(bold(row(same, 2)));

        // Audio347041 has its own list, so it shows play and a disabled bar even though the
        // service is still playing.
        Audio347041 other = Host.open(Audio347041.class, new Intent()).get();
        Host.runUntil(() -> StartApp.rows(other) != null && StartApp.rows(other).getCount() > 0, 10000);
        assertEquals(PlaybackState.Playing, service().getPlaybackState());
        assertTrue(shown(other, R.id.play));
        assertFalse(shown(other, R.id.pause));
        assertFalse(((SeekBar) other.findViewById(R.id.seekbar)).isEnabled());
    }

    @Test
    public void trackEndFollowsRepeatModeInShuffleOrder() {
        Audio347044 a = open();
        // OFF: on to the next track, and a stop after the last one.
        tap(a, 1);
        idle(10000);
        assertPlaying(a, "Track 3");
        idle(10000);
        assertEquals(PlaybackState.Stopped, service().getPlaybackState());
        assertTrue(shown(a, R.id.play));

        // ONE_TRACK: the same track again, from its start.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        tap(a, 1);
        idle(10000);
        assertPlaying(a, "Track 2");
        // The repeated track starts again, so its position is below 1 s.
        assertTrue(service().getCurrentPosition() < 1000);

        // ALL_TRACKS: from the last track to the first.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        tap(a, 2);
        idle(10000);
        assertPlaying(a, "Track 1");

        // Shuffled: the play order is the order the list shows.
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        tap(a, 0);
        // After row 0 the shown order continues with rows 1 and 2; repeat is still ALL_TRACKS, so
        // it wraps back to row 0.
        for (int next : new int[] {1, 2, 0}) {
            idle(10000);
            assertPlaying(a, row(a, next).getText().toString());
            assertTrue(bold(row(a, next)));
        }
    }
}
