package audio;

import audio.midi.MidiMusicStream;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Base of the two backends, ALAudio and JSAudio. A game creates one, calls its methods from its
 * loop and calls stepImpl() SPS times a second, which also drives the music.
 */
public abstract class Audio {

	/**
	 * Clip flag: keep the PCM data so that getData can return it.
	 */
	public static final int	EXPOSE_ARRAY	= 1;
	/**
	 * Steps per second: how often the caller calls stepImpl().
	 */
	public static final int	SPS	= 60;
	// OpenAL's defaults; setConstants changes them
	public static float	SPEED_OF_SOUND	= 343.3f;
	public static float	REFERENCE_DISTANCE	= 1f;
	/**
	 * Music file names are relative to this folder.
	 */
	public static String	MUSIC_DIRECTORY	= "music";
	/**
	 * Scale every music's volume and frequency; the next step applies a change.
	 */
	public static double	musicVolume	= 1.0;
	public static double	musicFrequency	= 1.0;

	static final Object	musicLock	= new Object();
	static MusicState	currentMusic	= null;

	/**
	 * The camera: its position, its axes and its velocity. The caller fills them and calls
	 * cameraUpdated(). camY points to the right.
	 */
	public double[]	camPos	= {0, 0, 0};
	public double[]	camX	= {1, 0, 0};
	public double[]	camY	= {0, 1, 0};
	public double[]	camZ	= {0, 0, 1};
	public double[]	camSpeed	= {0, 0, 0};


	public abstract Clip createClip(byte[] data, int channels, int bitsPerSample, int frameRate, String key, int flags);

	abstract Clip getSoundClip(String name);

	/**
	 * Returns the clip created under key, or null.
	 */
	public Clip getClip(String key) {
		return getSoundClip(key);
	}

	public abstract void deleteSound(String name);

	/**
	 * Returns the clips it paused, so that the caller can play them again.
	 */
	public abstract Clip[] pauseAll();

	public abstract void stopAll();

	public abstract void setReverb(float size, float intensity);

	public abstract void cameraUpdated();

	public abstract void setGlobalFrequency(float f);

	public abstract void disposeAudio();

	protected abstract void constantsUpdated();

	public void setConstants(float speedOfSound, float referenceDistance) {
		SPEED_OF_SOUND	= speedOfSound;
		REFERENCE_DISTANCE	= referenceDistance;
		constantsUpdated();
	}

	public void stepImpl() {
		synchronized (musicLock) {
			if (currentMusic != null)
				currentMusic.step();
		}
	}


	/**
	 * The gain OpenAL gives with AL_EXPONENT_DISTANCE_CLAMPED and a rolloff factor of 2.
	 */
	static double getAttenuation(double[] position, double gain, double[] camPos) {
		double dx = position[0] - camPos[0];
		double dy = position[1] - camPos[1];
		double dz = position[2] - camPos[2];
		double distance = Math.max(Math.sqrt(dx*dx + dy*dy + dz*dz), REFERENCE_DISTANCE);
		return gain * Math.pow(distance / REFERENCE_DISTANCE, -2);
	}


	/**
	 * fileNames are relative to MUSIC_DIRECTORY. loopIndex -1 plays once, -2 loops the last file
	 * and i >= 0 loops from file i. The same music fading out is brought back; the same music
	 * playing on is left alone.
	 */
	public void playMusic(String[] fileNames, int loopIndex, double volume, double frequency) {
		synchronized (musicLock) {
			MusicState music = MusicState.newMusicState(this, fileNames, loopIndex, volume, frequency);
			if (music.equals(currentMusic)) {
				if (currentMusic.isStopping)
					currentMusic.unstop();
				return;
			}
			if (currentMusic != null)
				currentMusic.stopImmediately();
			music.startPlayback();
			currentMusic	= music;
		}
	}

	public void stopMusic(int fadeoutSteps) {
		synchronized (musicLock) {
			if (currentMusic != null)
				currentMusic.stop(fadeoutSteps);
		}
	}

	public void fadeMusicVolume(double target, int steps) {
		synchronized (musicLock) {
			if (currentMusic != null)
				currentMusic.fadeVolume(target, steps);
		}
	}

	public void fadeMusicFrequency(double target, int steps) {
		synchronized (musicLock) {
			if (currentMusic != null)
				currentMusic.fadeFrequency(target, steps);
		}
	}

	static void musicHasStopped(MusicState music) {
		synchronized (musicLock) {
			if (currentMusic == music)
				currentMusic	= null;
		}
	}

	/**
	 * A MIDI file is rendered through MidiMusicStream; any other file is opened by AudioSystem and
	 * handed on as little-endian PCM, the order the backends read.
	 */
	public static MusicStream getStreamFor(File file) throws IOException, UnsupportedAudioFileException {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".mid") || name.endsWith(".midi"))
			return new MidiMusicStream(file);
		AudioInputStream opened = AudioSystem.getAudioInputStream(file);
		AudioFormat f = opened.getFormat();
		AudioInputStream in = f.getSampleSizeInBits() == 8 && f.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED ? opened
				: AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), opened);
		return new MusicStream() {
			@Override
			public AudioFormat getFormat() {
				return in.getFormat();
			}
			@Override
			public int read(byte[] buf, int off, int len) throws IOException {
				return in.read(buf, off, len);
			}
			@Override
			public void close() throws IOException {
				in.close();
			}
		};
	}
}
