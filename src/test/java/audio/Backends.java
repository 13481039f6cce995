package audio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The backends the tests share: one ALAudio at a time, and one JSAudio for the whole run, since
 * its mixer thread lives as long as the JVM.
 */
class Backends {

	static ALAudio	al;
	static JSAudio	js;

	static ALAudio al() {
		if (al == null)
			al	= new ALAudio();
		return al;
	}

	static JSAudio js() {
		if (js == null)
			js	= new JSAudio(44100, 4);
		return js;
	}

	static Stream<Audio> both() {
		return Stream.of(al(), js());
	}

	static byte[] pcm(int frames, int channels, int bitsPerSample) {
		byte[] data = new byte[frames * channels * bitsPerSample / 8];
		for (int i = 0; i < data.length; i++)
			data[i]	= (byte)(i * 7);
		return data;
	}

	/**
	 * 1 playing, -1 paused, 0 stopped, as the backend has it.
	 */
	static int state(Clip c) {
		if (c instanceof JSClip)
			return ((JSClip)c).state;
		ALClip a = (ALClip)c;
		return a.isPlaying() ? 1 : a.isPaused() ? -1 : 0;
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting until " + what);
			Thread.sleep(5);
		}
	}
}
