/*
 * Checks ALAudio against an OpenAL context shared through Backends: buffer reference counting
 * between a clip and its clones, release of a collected clone during stepImpl, pitch, and
 * constants and reverb values read back from OpenAL.
 */
package audio;

import static audio.Backends.pcm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jogamp.openal.AL;
import com.jogamp.openal.ALExt;

import org.junit.jupiter.api.Test;

class ALAudioTest {

	ALAudio	audio	= Backends.al();

	/**
	 * Counts the users of the clip's first buffer; a clone raises it and each dispose lowers it.
	 */
	int references(ALClip clip) {
		return audio.alBufferReferenceCount.get(clip.firstBuffer);
	}

	@Test
	void aCloneSharesTheBufferAndTheLastUserDeletesIt() {
		ALClip clip = audio.createClip(pcm(44100, 1, 16), 1, 16, 44100, null, 0);
		ALClip clone = (ALClip)clip.clone();
		assertEquals(2, references(clip));
		clone.play();
		clip.dispose();
		assertEquals(1, references(clip));
		assertTrue(audio.al.alIsBuffer(clip.firstBuffer));
		assertTrue(clone.isPlaying());
		clone.dispose();
		assertEquals(0, references(clip));
		assertFalse(audio.al.alIsBuffer(clip.firstBuffer));
		for (int step = 0; step <= Audio.SPS; step++)
			audio.stepImpl();
	}

	@Test
	void aPlayingCloneIsKeptForItsLengthThenCollectedAndDisposedInStepImpl() throws Exception {
		// 4410 frames at 44100 Hz last 0.1 s, so the clone stops playing soon and may then be
		// collected.
		ALClip clip = audio.createClip(pcm(4410, 1, 16), 1, 16, 44100, null, 0);
		clip.clone().play();
		collect();
		assertEquals(2, references(clip), "the playing clone is kept");
		Backends.await("the clone is collected", () -> {
			collect();
			return references(clip) != 2;
		});
		assertEquals(1, references(clip), "the collected clone is disposed");
		clip.dispose();
	}

	/**
	 * Collection alone is not enough: the count only drops once stepImpl has run after the clone
	 * was collected.
	 */
	private void collect() {
		System.gc();
		System.runFinalization();
		audio.stepImpl();
	}

	@Test
	void pitchIsTheFrequencyTimesTheGlobalFrequency() {
		ALClip clip = audio.createClip(pcm(100, 1, 16), 1, 16, 44100, null, 0);
		audio.setGlobalFrequency(0.8f);
		clip.setSpeed(new double[] {1, 0, 0}, 1.5);
		audio.setGlobalFrequency(1);
		// 0.8 times 1.5 gives 1.2; the check follows resetting the global frequency to 1, so the
		// product set by setSpeed is what getFrequency reports.
		assertEquals(1.2, clip.getFrequency(), 1e-6);
		clip.dispose();
	}

	@Test
	void constantsReachOpenALAndItsClips() {
		ALClip clip = audio.createClip(pcm(100, 1, 16), 1, 16, 44100, null, 0);
		audio.setConstants(300f, 2f);
		float[] distance = new float[1];
		audio.al.alGetSourcef(clip.source, AL.AL_REFERENCE_DISTANCE, distance, 0);
		float speedOfSound = audio.al.alGetFloat(AL.AL_SPEED_OF_SOUND);
		// The constants are restored before asserting, so a failed assertion does not leave the
		// shared backend changed for later tests.
		audio.setConstants(343.3f, 1f);
		assertEquals(2f, distance[0]);
		assertEquals(300f, speedOfSound);
		clip.dispose();
	}

	@Test
	void reverbScalesDecayTimeAndGain() {
		audio.setReverb(0.5f, 2f);
		float[] value = new float[2];
		audio.alx.alGetEffectf(audio.alReverbEffect, ALExt.AL_REVERB_DECAY_TIME, value, 0);
		audio.alx.alGetEffectf(audio.alReverbEffect, ALExt.AL_REVERB_GAIN, value, 1);
		assertEquals(2.5f, value[0], 1e-6f);
		assertEquals(0.46f, value[1], 1e-6f);
	}

	@Test
	void withoutTheReverbSetUpSetReverbCausesNoALError() {
		// The real handles are kept so that the finally block can put them back on the shared
		// backend.
		int effect = audio.alReverbEffect, slot = audio.alReverbSlot;
		// as defineEFX leaves them when EFX is missing or its set-up fails
		audio.alReverbDefined	= false;
		audio.alReverbEffect	= 0;
		audio.alReverbSlot	= 0;
		try {
			audio.setReverb(0.5f, 2f);
			assertTrue(audio.checkALError());
		} finally {
			audio.alReverbDefined	= true;
			audio.alReverbEffect	= effect;
			audio.alReverbSlot	= slot;
		}
	}
}
