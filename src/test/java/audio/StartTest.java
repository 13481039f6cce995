/*
 * Checks that each backend starts up and that one clip plays through to its end. The OpenAL test
 * first disposes the shared instance kept in Backends, then builds its own ALAudio and disposes it
 * at the end, leaving no current context. The Java Sound test uses the shared JSAudio and its
 * mixer thread. The last test relies on DebugAL to turn an AL error into an exception at the call
 * that failed.
 */
package audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jogamp.openal.ALException;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void openALStartsPlaysAClipToItsEndAndStops() throws Exception {
		if (Backends.al != null) {
			Backends.al.disposeAudio();
			// Clears the shared field so a later Backends.al() call creates a new instance instead
			// of returning the disposed one.
			Backends.al	= null;
		}
		ALAudio audio = new ALAudio();
		assertTrue(audio.al instanceof DebugAL);
		assertTrue(audio.alReverbDefined);
		ALClip clip = audio.createClip(Backends.pcm(4410, 2, 16), 2, 16, 44100, null, 0);
		clip.play();
		// On OpenAL the state is 1 right after play returns, with no wait.
		assertEquals(1, Backends.state(clip));
		Backends.await("the clip ends", clip::isStopped);
		audio.disposeAudio();
		assertNull(audio.alc.alcGetCurrentContext());
	}

	@Test
	void javaSoundStartsAndTellsTheStopListenerAtTheEnd() throws Exception {
		JSAudio audio = Backends.js();
		assertTrue(audio.getMixer().isAlive());
		JSClip clip = audio.createClip(Backends.pcm(4410, 1, 8), 1, 8, 22050, null, 0);
		JSClip[] ended = new JSClip[1];
		clip.setStopListener((mixer, c) -> ended[0] = c);
		clip.play();
		Backends.await("the clip ends", () -> ended[0] != null);
		assertSame(clip, ended[0]);
		// The stop listener gets the clip, and by then its state is back to 0.
		assertEquals(0, clip.state);
	}

	@Test
	void debugALThrowsAtTheCallThatFails() {
		// -5 is not a valid source name, so DebugAL must throw, and its message names both the
		// call and the AL error.
		ALException e = assertThrows(ALException.class, () -> Backends.al().al.alSourcePlay(-5));
		assertTrue(e.getMessage().contains("alSourcePlay") && e.getMessage().contains("AL_INVALID_NAME"), e.getMessage());
	}
}
