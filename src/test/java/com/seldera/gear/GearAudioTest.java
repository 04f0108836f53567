/*
 * Checks GearAudio's background music against Robolectric's MediaPlayer shadow, where every source
 * is 60 s long and each new player is collected in creation order. Pausing and stopping release
 * the current player 100 ms later on another thread, so awaitReleased polls for the END state.
 * Resuming builds a new player that must carry over the position and volume.
 */
package com.seldera.gear;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Background music through Robolectric's MediaPlayer, on any source a minute long. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingEngine.class)
public class GearAudioTest {
    /**
     * Filled by the create listener: index 0 is the first player GearAudio makes, index 1 the one
     * made on resume.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    GearAudio audio;

    @Before
    public void startProgram() {
        RecordingEngine.startProgram();
        // A duration of 60 000 ms and no preparation delay for any source, so playback advances
        // with the looper's clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        audio = new GearAudio();
    }

    /** A paused or stopped player is released 100 ms later on a thread of its own. */
    static void awaitReleased(MediaPlayer player) throws InterruptedException {
        // Up to 100 polls of 20 ms, about two seconds.
        for (int i = 0; i < 100 && shadowOf(player).getState() != State.END; i++)
            Thread.sleep(20);
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void musicFromAssetPlaysPausesResumesAndStops() throws Exception {
        assertTrue(audio.playBg("tune.bin", true));
        MediaPlayer first = players.get(0);
        assertTrue(first.isLooping());
        assertTrue(audio.isPlayingBg());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Idling the looper 1500 ms advances the player, and getPositionBg reports seconds: 1500
        // ms reads as 1.5.
        assertEquals(1.5f, audio.getPositionBg(), 0.001f);
        audio.setVolumeBg(0.5f);
        assertEquals(0.5f, shadowOf(first).getLeftVolume(), 0f);

        audio.pauseBg();
        assertTrue(audio.isPausedBg());
        awaitReleased(first);
        assertFalse(audio.isPlayingBg());
        // The position still reads 1.5 after the player is released, so it is kept apart from the
        // player.
        assertEquals(1.5f, audio.getPositionBg(), 0.001f);

        audio.resumeBg();
        RecordingEngine.idle();
        MediaPlayer second = players.get(1);
        assertFalse(audio.isPausedBg());
        assertTrue(audio.isPlayingBg());
        assertEquals(1.5f, audio.getPositionBg(), 0.001f);
        // The second player starts at the saved 1.5 s and with the 0.5 volume set earlier.
        assertEquals(0.5f, shadowOf(second).getLeftVolume(), 0f);

        audio.stopBg();
        awaitReleased(second);
        assertFalse(audio.isPlayingBg());
    }

    @Test
    public void musicFromFileWithVolumeAndPositionRules() throws Exception {
        audio.setVolumeBg(0.2f);
        assertTrue(audio.playBg("/sdcard/theme.ogg", false));
        MediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource("/sdcard/theme.ogg"), shadowOf(player).getDataSource());
        assertFalse(player.isLooping());
        // The 0.2 set before playing is not applied: the new player starts at full volume 1.
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        audio.setVolumeBg(-1f);
        // Volumes are clamped to 0..1: -1 gives 0 and 2 gives 1.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        audio.setVolumeBg(2f);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);

        audio.pauseBg();
        audio.setPositionBg(2.3456f);
        assertEquals(1, players.size());
        // A position set while paused is stored without making a player, and is kept to
        // milliseconds: 2.3456 s reads back as 2.346.
        assertEquals(2.346f, audio.getPositionBg(), 0.0001f);
        audio.resumeBg();
        RecordingEngine.idle();
        assertEquals(2.346f, audio.getPositionBg(), 0.0001f);

        audio.stopBg();
        audio.resumeBg();
        // Resuming after stop still makes a player, the second one.
        assertEquals(2, players.size());
        // An asset that does not exist makes playBg return false.
        assertFalse(audio.playBg("missing.bin", true));
    }
}
