/*
 * Runs music playback on both backends and advances it by calling stepImpl in a loop, as a game
 * loop would. Every file lives in a temporary directory set as Audio.MUSIC_DIRECTORY: two 0.2 s
 * WAV files and two short MIDI sequences rendered through the soundfont that MidiMusicStream is
 * initialised with. Audio.currentMusic is a static shared by both backends, so each test checks it
 * and the MusicState it holds, and the teardown stops it and resets the global music volume. Some
 * tests reach into backend fields such as the AL clip, the buffer order or the JS clip list.
 */
package audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audio.midi.MidiMusicStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Music on both backends, stepped as a game steps it. Each file is 0.2 s of 44.1 kHz stereo: one
 * chunk for the loader.
 */
class MusicTest {

	@TempDir
	static Path	dir;

	@BeforeAll
	static void files() throws Exception {
		// Must be set before any playMusic call so relative names like "a.wav" resolve into the
		// temporary directory.
		Audio.MUSIC_DIRECTORY	= dir.toString();
		for (String name : new String[] {"a.wav", "b.wav"})
			write(new AudioFormat(44100, 16, 2, true, false), AudioFileFormat.Type.WAVE, name);
		for (String name : new String[] {"a.mid", "b.mid"}) {
			Sequence sequence = new Sequence(Sequence.PPQ, 480);
			Track track = sequence.createTrack();
			for (int i = 0; i < 3; i++) {
				// Three notes, each 90 ticks long and starting 96 ticks after the last.
				track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + 4 * i, 100), i * 96));
				track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + 4 * i, 0), i * 96 + 90));
			}
			MidiSystem.write(sequence, 0, new File(dir.toFile(), name));
		}
		MidiMusicStream.initialize(new File("/usr/share/sounds/sf2/TimGM6mb.sf2"), null);
	}

	static void write(AudioFormat format, AudioFileFormat.Type type, String name) throws Exception {
		byte[] data = Backends.pcm(8820, 2, 16);
		// 8820 frames at 44100 Hz is 0.2 s; the frame count passed to AudioInputStream matches
		// what pcm produces.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, 8820), type, new File(dir.toFile(), name));
	}

	@AfterEach
	void stopMusic() {
		// the current music is one for both backends
		Backends.al().stopMusic(0);
		// Undoes the 0.5 global volume set in fadesAndTheGlobalMusicVolumeReachTheClip.
		Audio.musicVolume	= 1;
	}

	/**
	 * Steps as a game does until the condition holds; returns the seconds that took.
	 */
	static double stepUntil(Audio audio, double seconds, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each step, so one that already holds returns at once
		// after no steps; waiting longer than the limit fails the test.
		long start = System.nanoTime();
		while (!condition.getAsBoolean()) {
			assertTrue(System.nanoTime() - start < seconds * 1e9, "timed out");
			audio.stepImpl();
			// Sleeps one step period, 1000 / Audio.SPS milliseconds, so the fades advance at the
			// rate a game would drive them.
			Thread.sleep(1000 / Audio.SPS);
		}
		return (System.nanoTime() - start) / 1e9;
	}

	static boolean playing(MusicState music) {
		if (music instanceof ALMusicState)
			return ((ALMusicState)music).alClip.isPlaying();
		return ((JSMusicState)music).currentClip != null;
	}

	@ParameterizedTest
	@MethodSource("audio.Backends#both")
	void aOneChunkFilePlaysOnceAndStops(Audio audio) throws Exception {
		audio.playMusic(new String[] {"a.wav"}, -1, 1, 1);
		// A -1 first argument after the files makes the music end by itself once the single file
		// is done.
		stepUntil(audio, 5, () -> Audio.currentMusic == null);
	}

	@ParameterizedTest
	@MethodSource("audio.Backends#both")
	void twoFilesPlayInOrderThenStop(Audio audio) throws Exception {
		audio.playMusic(new String[] {"a.wav", "b.wav"}, -1, 1, 1);
		MusicState music = Audio.currentMusic;
		double seconds = stepUntil(audio, 5, () -> Audio.currentMusic == null);
		if (music instanceof ALMusicState) {
			assertArrayEquals(new int[] {0, 1}, ((ALMusicState)music).fileIndicesInBufferList);
			// Two 0.2 s files give 0.4 s of sound; the lower bound of 0.35 s allows for timing
			// slack but shows that both files played.
			assertTrue(seconds >= 0.35, "played for " + seconds + " s");
		} else
			assertArrayEquals(new int[] {0, 1}, ((JSMusicState)music).clipIndexByFileIndex);
	}

	@ParameterizedTest
	@MethodSource("audio.Backends#both")
	void loopingMusicPlaysPastTheLengthOfItsFiles(Audio audio) throws Exception {
		audio.playMusic(new String[] {"a.wav", "b.wav"}, 1, 1, 1);
		MusicState music = Audio.currentMusic;
		// Waits for the loader thread to finish, so everything after this runs on data that is
		// already in memory.
		stepUntil(audio, 5, () -> music.loader.getState() == Thread.State.TERMINATED);
		// 1.2 s is three times the 0.4 s length of both files together, so music that did not loop
		// would have ended.
		long end = System.nanoTime() + 1_200_000_000L;
		stepUntil(audio, 5, () -> System.nanoTime() > end);
		assertSame(music, Audio.currentMusic);
		stepUntil(audio, 1, () -> playing(music));
	}

	@ParameterizedTest
	@MethodSource("audio.Backends#both")
	void aFileThatFailsToLoadEndsTheMusicAfterTheFilesBeforeIt(Audio audio) throws Exception {
		// Only the first file exists; the music must still end rather than wait forever for the
		// missing one.
		audio.playMusic(new String[] {"a.wav", "missing.wav"}, -1, 1, 1);
		stepUntil(audio, 5, () -> Audio.currentMusic == null);
	}

	@ParameterizedTest
	@MethodSource("audio.Backends#both")
	void aFadeOutStopsTheMusicAndPlayingItAgainBringsItBack(Audio audio) throws Exception {
		String[] files = {"a.wav"};
		audio.playMusic(files, -2, 0.8, 1);
		MusicState music = Audio.currentMusic;
		audio.stopMusic(30);
		// Fading from 0.8 toward 0 with stopMusic(30) must pass 0.6 before the check ends.
		stepUntil(audio, 5, () -> music.currentVolume < 0.6);
		// Changing the volume while the stop fade runs is refused.
		assertThrows(IllegalStateException.class, () -> audio.fadeMusicVolume(1, 10));
		audio.playMusic(files, -2, 0.8, 1);
		// Asking for the same files while they fade out reuses the same MusicState and fades it
		// back up instead of starting over.
		assertSame(music, Audio.currentMusic);
		stepUntil(audio, 5, () -> music.currentVolume == 0.8);
		audio.stopMusic(10);
		stepUntil(audio, 5, () -> Audio.currentMusic == null);
		assertFalse(music.isPlaying);
	}

	@ParameterizedTest
	@MethodSource("audio.Backends#both")
	void aFadeOutOfASilentMusicStopsIt(Audio audio) throws Exception {
		// Starting at volume 0 checks that a fade-out with nothing left to lower still stops and
		// clears the music.
		audio.playMusic(new String[] {"a.wav"}, -2, 0, 1);
		audio.stopMusic(10);
		stepUntil(audio, 5, () -> Audio.currentMusic == null);
	}

	@ParameterizedTest
	@MethodSource("audio.Backends#both")
	void fadesAndTheGlobalMusicVolumeReachTheClip(Audio audio) throws Exception {
		audio.playMusic(new String[] {"a.wav"}, 0, 1, 1);
		MusicState music = Audio.currentMusic;
		Audio.musicVolume	= 0.5;
		audio.fadeMusicVolume(0.5, 6);
		audio.fadeMusicFrequency(1.5, 6);
		stepUntil(audio, 5, () -> music.volumeFade == 0 && music.frequencyFade == 0);
		if (music instanceof ALMusicState) {
			// The clip gain is the global volume times the faded music volume: 0.5 × 0.5 = 0.25.
			assertEquals(0.25, ((ALMusicState)music).alClip.getGain(), 1e-6);
			assertEquals(1.5, ((ALMusicState)music).alClip.getFrequency(), 1e-6);
		} else {
			assertEquals(0.25, ((JSMusicState)music).playbackVolume, 1e-6);
			assertEquals(1.5, ((JSMusicState)music).playbackFrequency, 1e-6);
		}
	}

	@ParameterizedTest
	@MethodSource("audio.Backends#both")
	void midiFilesPlayInARowOnTheSynthPool(Audio audio) throws Exception {
		audio.playMusic(new String[] {"a.mid", "b.mid"}, -1, 1, 1);
		MusicState music = Audio.currentMusic;
		stepUntil(audio, 10, () -> Audio.currentMusic == null);
		// After the last MIDI file the state is marked deleted, and the rendered stream runs at
		// 22050 Hz.
		assertTrue(music.isDeleted);
		if (music instanceof ALMusicState)
			assertEquals(22050, ((ALMusicState)music).sampleRate);
		else
			assertEquals(22050, ((JSMusicState)music).sampleRate);
	}

	@Test
	void musicStoppedWhileTheMixerThreadWaitsToStartItsNextClipStaysStopped() throws Exception {
		JSAudio audio = Backends.js();
		audio.playMusic(new String[] {"a.wav"}, -2, 1, 1);
		JSMusicState music = (JSMusicState)Audio.currentMusic;
		stepUntil(audio, 5, () -> music.loaded && music.currentClip != null);
		// Holding streamLock while the mixer thread reaches BLOCKED keeps it from moving to the
		// next clip, so stopMusic runs in that gap.
		synchronized (music.streamLock) {
			Backends.await("a clip ends", () -> audio.getMixer().getState() == Thread.State.BLOCKED);
			audio.stopMusic(0);
		}
		// Gives the mixer time to go on after the lock is released; no clip may have been
		// restarted.
		Thread.sleep(50);
		for (JSClip clip : music.clips)
			assertEquals(0, clip.state);
	}

	@Test
	void sampledFilesAreHandedOnAsLittleEndianPCM() throws Exception {
		// Written big-endian to check that getStreamFor converts it.
		write(new AudioFormat(44100, 16, 2, true, true), AudioFileFormat.Type.AIFF, "c.aiff");
		MusicStream stream = Audio.getStreamFor(new File(dir.toFile(), "c.aiff"));
		byte[] data = new byte[4];
		stream.read(data, 0, 4);
		stream.close();
		assertFalse(stream.getFormat().isBigEndian());
		// Swapping each byte pair of the little-endian output gives back the big-endian order of
		// the first two samples.
		assertArrayEquals(new byte[] {0, 7, 14, 21}, new byte[] {data[1], data[0], data[3], data[2]});
	}
}
