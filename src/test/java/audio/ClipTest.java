/*
 * Runs the same clip scenarios against each Audio backend that audio.Backends#both supplies,
 * driving Clip only through its public calls. The state helper reads a clip's play state: 1 while
 * playing, -1 when paused and 0 when stopped. Because playback runs off the test thread, each test
 * polls with await instead of checking right after a call. Clips created under a key live in the
 * Audio's registry, so the tests that use keys delete them at the end; otherwise a later test
 * would find stale entries.
 */
package audio;

import static audio.Backends.await;
import static audio.Backends.pcm;
import static audio.Backends.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Clips through Audio, on both backends.
 */
class ClipTest {

	@ParameterizedTest
	@MethodSource("audio.Backends#both")
	void aClipIsFoundByItsKeyUntilDeleted(Audio audio) {
		Clip clip = audio.createClip(pcm(100, 2, 16), 2, 16, 44100, "key", 0);
		// A keyed clip is registered under that key, so the lookup returns the same instance
		// rather than a copy.
		assertSame(clip, audio.getClip("key"));
		audio.deleteSound("key");
		assertNull(audio.getClip("key"));
		// Deleting a key that is no longer registered is expected to fail, not pass silently.
		assertThrows(RuntimeException.class, () -> audio.deleteSound("key"));
	}

	@ParameterizedTest
	@MethodSource("audio.Backends#both")
	void dataIsExposedOnlyWithTheFlag(Audio audio) {
		byte[] data = pcm(100, 1, 16);
		// Without Audio.EXPOSE_ARRAY the clip refuses to hand out its samples.
		assertThrows(UnsupportedOperationException.class, () -> audio.createClip(data, 1, 16, 44100, null, 0).getData());
		// With the flag the clip returns the caller's own array, not a copy.
		assertSame(data, audio.createClip(data, 1, 16, 44100, null, Audio.EXPOSE_ARRAY).getData());
	}

	@ParameterizedTest
	@MethodSource("audio.Backends#both")
	void lengthAndFormatFollowTheData(Audio audio) {
		Clip stereo16 = audio.createClip(pcm(44100, 2, 16), 2, 16, 44100, null, 0);
		// 44100 frames at 44100 Hz is 1 s, so 1000 ms; channels and bit depth do not change the
		// length.
		assertEquals(1000f, stereo16.getMillisecondLength(), 0.01f);
		assertEquals(2, stereo16.getChannels());
		assertEquals(16, stereo16.getBitsPerSample());
		Clip mono8 = audio.createClip(pcm(4000, 1, 8), 1, 8, 8000, null, 0);
		// 4000 frames at 8000 Hz gives 500 ms.
		assertEquals(500f, mono8.getMillisecondLength(), 0.01f);
		assertEquals(1, mono8.getChannels());
		assertEquals(8, mono8.getBitsPerSample());
		assertEquals(8000, mono8.getFrameRate());
	}

	@ParameterizedTest
	@MethodSource("audio.Backends#both")
	void playPauseResumeStopAndLoopAreHeard(Audio audio) throws Exception {
		// 4410 frames at 44100 Hz lasts 0.1 s.
		Clip clip = audio.createClip(pcm(4410, 2, 16), 2, 16, 44100, null, 0);
		List<Byte> heard = new ArrayList<>();
		clip.addClipListener((c, state) -> heard.add(state));
		clip.setLooping(true);
		clip.play();
		await("it plays", () -> state(clip) == 1);
		// 300 ms is three times the clip's length, so a clip that did not loop would have stopped
		// by now.
		Thread.sleep(300);
		assertEquals(1, state(clip), "a looping clip plays past its length");
		clip.pause();
		await("it pauses", () -> state(clip) == -1);
		clip.play();
		await("it resumes", () -> state(clip) == 1);
		clip.stop();
		await("it stops", () -> state(clip) == 0);
		// The listener must get exactly one event per change, in order; a loop restart must not
		// add an event.
		assertEquals(List.of((byte)1, (byte)-1, (byte)1, (byte)0), heard);
	}

	@ParameterizedTest
	@MethodSource("audio.Backends#both")
	void aClonePlaysBesideItsOriginal(Audio audio) throws Exception {
		Clip clip = audio.createClip(pcm(4410, 1, 16), 1, 16, 44100, null, 0);
		clip.setLooping(true);
		Clip clone = clip.clone();
		clone.setLooping(true);
		assertTrue(clone.isClone());
		clip.play();
		clone.play();
		await("both play", () -> state(clip) == 1 && state(clone) == 1);
		clip.stop();
		clone.stop();
	}

	@ParameterizedTest
	@MethodSource("audio.Backends#both")
	void pauseAllReturnsThePlayingClipsToResumeAndStopAllStopsThem(Audio audio) throws Exception {
		// Stops anything earlier tests left playing, so pauseAll below can return only this test's
		// clips.
		audio.stopAll();
		Clip a = audio.createClip(pcm(4410, 1, 16), 1, 16, 44100, "a", 0);
		Clip b = audio.createClip(pcm(4410, 1, 16), 1, 16, 44100, "b", 0);
		Clip idle = audio.createClip(pcm(4410, 1, 16), 1, 16, 44100, "idle", 0);
		for (Clip c : new Clip[] {a, b}) {
			c.setLooping(true);
			c.play();
		}
		await("both play", () -> state(a) == 1 && state(b) == 1);
		Clip[] paused = audio.pauseAll();
		// pauseAll returns just the clips that were playing; the idle clip is never started and
		// must not appear.
		assertEquals(Set.of(a, b), Set.of(paused));
		await("both pause", () -> state(a) == -1 && state(b) == -1 && state(idle) == 0);
		for (Clip c : paused)
			c.play();
		await("both resume", () -> state(a) == 1 && state(b) == 1);
		audio.stopAll();
		await("both stop", () -> state(a) == 0 && state(b) == 0);
		// Removes the keys so later tests on the same Audio start with an empty registry.
		for (String key : new String[] {"a", "b", "idle"})
			audio.deleteSound(key);
	}

	@ParameterizedTest
	@MethodSource("audio.Backends#both")
	void stopAllSoundsStopsOnlyTheClipsUnderAKey(Audio audio) throws Exception {
		Clip named = audio.createClip(pcm(4410, 1, 16), 1, 16, 44100, "named", 0);
		Clip unnamed = audio.createClip(pcm(4410, 1, 16), 1, 16, 44100, null, 0);
		for (Clip c : new Clip[] {named, unnamed}) {
			c.setLooping(true);
			c.play();
		}
		await("both play", () -> state(named) == 1 && state(unnamed) == 1);
		// stopAllSounds is called through each concrete backend type.
		if (audio instanceof ALAudio)
			((ALAudio)audio).stopAllSounds();
		else
			((JSAudio)audio).stopAllSounds();
		await("the named clip stops", () -> state(named) == 0);
		// The clip created without a key keeps playing, so it has to be stopped by hand.
		assertEquals(1, state(unnamed));
		unnamed.stop();
		audio.deleteSound("named");
	}
}
