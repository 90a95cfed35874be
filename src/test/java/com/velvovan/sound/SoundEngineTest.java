/*
 * Uses the SoundEngine singleton, set up under Robolectric with ShadowMediaPlayer reporting every
 * track as an hour long. The tests drive preloading, music on and off, play, suspend and resume,
 * and check isPlayingMusicTrack after each step. currentTrack reads the private mCurrentBGM field
 * by reflection. The @After hook stops the sound timer through MenuScreensTest.
 */
package com.velvovan.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import com.velvovan.dcgt.MenuScreensTest;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The music track: turning music off and on, preloading, and the activity's suspend and resume. */
@RunWith(RobolectricTestRunner.class)
public class SoundEngineTest {
	private SoundEngine engine;

	@Before
	public void init() {
		// Every data source, whatever it is, reports 3600000 ms (one hour) with no preparation
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		SoundEngine.init(RuntimeEnvironment.getApplication());
		engine = SoundEngine.sharedManager();
	}

	@After
	public void stopSound() throws Exception {
		MenuScreensTest.stopSoundTimer();
	}

	/**
	 * Renaming mCurrentBGM breaks this at run time with NoSuchFieldException, not at compile time.
	 */
	private String currentTrack() throws Exception {
		Field current = SoundEngine.class.getDeclaredField("mCurrentBGM");
		current.setAccessible(true);
		return (String) current.get(engine);
	}

	@Test
	public void aPreloadedTrackStaysPausedWhenMusicIsTurnedOffOrPreloadedAgain() {
		engine.preloadMusicTrack("menu.mp3");
		// Music is turned off after the preload, and a second preload of the same track must not
		// start it.
		engine.enableMusicTrack(false);
		assertFalse(engine.isPlayingMusicTrack());
		engine.preloadMusicTrack("menu.mp3");
		assertFalse(engine.isPlayingMusicTrack());
		engine.enableMusicTrack(true);
		assertTrue(engine.isPlayingMusicTrack());
	}

	@Test
	public void resumeKeepsTheLoadedTrackAndReloadsOnlyASuspendedOne() throws Exception {
		// Playing stage.mp3 after menu.mp3 leaves stage.mp3 current; resume on a track that was
		// never suspended keeps it and keeps it playing.
		engine.playMusicTrack("menu.mp3");
		engine.playMusicTrack("stage.mp3");
		engine.resumeMusicTrack();
		assertEquals("stage.mp3", currentTrack());
		assertTrue(engine.isPlayingMusicTrack());
		// A real suspend stops playback; the resume after it must bring back the same track.
		engine.suspendMusicTrack();
		assertFalse(engine.isPlayingMusicTrack());
		engine.resumeMusicTrack();
		assertEquals("stage.mp3", currentTrack());
		assertTrue(engine.isPlayingMusicTrack());
	}
}
