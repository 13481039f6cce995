/*
 * Checks JSAudio's own positional sound: distance gain, left/right pan and Doppler pitch, all
 * computed on the Java side. Before each test the camera goes back to the origin with an up vector
 * along y and no velocity, and cameraUpdated makes the mixer apply that. playAt starts a looping
 * clip at a given position and velocity and waits until it plays; the gain, pan and frequency are
 * set by then, so the test reads them after stopping it.
 */
package audio;

import static audio.Backends.await;
import static audio.Backends.pcm;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mixer's own 3D sound: attenuation, pan and Doppler.
 */
class JSAudioTest {

	JSAudio	audio	= Backends.js();

	@BeforeEach
	void cameraAtTheOrigin() {
		audio.camPos	= new double[] {0, 0, 0};
		audio.camY	= new double[] {0, 1, 0};
		audio.camSpeed	= new double[] {0, 0, 0};
		audio.cameraUpdated();
	}

	JSClip playAt(double[] position, double[] velocity) throws Exception {
		JSClip clip = audio.createClip(pcm(4410, 1, 16), 1, 16, 44100, null, 0);
		clip.setLooping(true);
		clip.setPosition(position, 1);
		clip.setSpeed(velocity, 1);
		clip.play();
		await("it plays", () -> clip.state == 1);
		clip.stop();
		return clip;
	}

	@Test
	void gainFallsWithTheSquareOfDistanceBeyondTheReferenceDistance() throws Exception {
		// The second constant is raised to 2 for this test; at distance 4 the expected gain is
		// (2/4)^2 = 0.25, and at distance 1 the gain stays 1.
		audio.setConstants(Audio.SPEED_OF_SOUND, 2f);
		try {
			assertEquals(0.25, playAt(new double[] {4, 0, 0}, null).fGain, 1e-9);
			assertEquals(1, playAt(new double[] {0, 0, 1}, null).fGain, 1e-9);
		} finally {
			// Restores the constants for the tests that follow, since the JSAudio instance comes
			// from Backends.
			audio.setConstants(343.3f, 1f);
		}
	}

	@Test
	void aClipPansToItsSideOfTheCamera() throws Exception {
		assertEquals(0.75, playAt(new double[] {0, 3, 0}, null).fPan, 1e-9);
		// Mirroring the position across the camera flips the sign of the pan.
		assertEquals(-0.75, playAt(new double[] {0, -3, 0}, null).fPan, 1e-9);
	}

	@Test
	void aClipPlacedBeforeTheCameraMovedGetsTheGainForWhereTheCameraIs() throws Exception {
		JSClip clip = audio.createClip(pcm(4410, 1, 16), 1, 16, 44100, null, 0);
		clip.setLooping(true);
		// The position is set before the camera moves onto it, so a gain worked out only in
		// setPosition would still use distance 10.
		clip.setPosition(new double[] {10, 0, 0}, 1);
		audio.camPos	= new double[] {10, 0, 0};
		audio.cameraUpdated();
		clip.play();
		await("it plays", () -> clip.state == 1);
		clip.stop();
		assertEquals(1, clip.fGain, 1e-9);
	}

	@Test
	void anApproachingSourceSoundsHigherAndARecedingOneLower() throws Exception {
		double ss = Audio.SPEED_OF_SOUND;
		// The camera is still and the source moves 20 toward it, so the expected pitch factor is
		// c/(c-20); with c = 343.3 that is about 1.062.
		assertEquals(ss / (ss - 20), playAt(new double[] {10, 0, 0}, new double[] {-20, 0, 0}).fFrequency, 1e-6);
		assertEquals(ss / (ss + 20), playAt(new double[] {10, 0, 0}, new double[] {20, 0, 0}).fFrequency, 1e-6);
	}
}
