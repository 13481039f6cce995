/*
 * Holds the playback state of one piece of music made of one or more files and drives its volume
 * and frequency fades, leaving the actual output to subclasses. startPlayback calls start and then
 * launches a loader thread that reads each file in chunks and hands them on through setFormat,
 * bufferData and loadingCompleted. step, called once per update while playing, moves volume and
 * frequency toward their targets and passes them, multiplied by the global Audio settings, to
 * setClipVolume and setClipFrequency. stopImmediately ends playback, clears the streaming flag the
 * loader checks, and reports to Audio.musicHasStopped.
 */
package audio;

import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

abstract class MusicState implements ClipListener {

	static final int READ_BUF_SIZE = 64 * 1024;
	int loopIndex = -1;
	private String[] fileNames;
	Thread loader = null;
	double currentVolume = 1.0;
	double targetVolume = -1.0, volumeFade = 0.0;
	double currentFrequency = 1.0;
	double targetFrequency = -1.0, frequencyFade = 0.0;
	boolean isPlaying = false, isPaused = false, isStopping = false, isDeleted = false;
	/**
	 * Read by the loader thread and cleared by stopImmediately on another thread, hence volatile;
	 * the loader stops reading once it is false.
	 */
	volatile boolean streaming = true;
	final Object streamLock = new Object();

	MusicState(String[] fileNames, int loopIndex, double currentVolume, double currentFrequency) {
		if (loopIndex == -2)	// loop all
			loopIndex = fileNames.length - 1;
		this.loopIndex = loopIndex;
		this.fileNames = fileNames;
		this.currentVolume = currentVolume;
		this.currentFrequency = currentFrequency;
		// Taking the current global settings as the baseline keeps step from reapplying them until
		// they change.
		lastMusicVolume = Audio.musicVolume;
		lastMusicFrequency = Audio.musicFrequency;
	}

	void fadeVolume(double targetVolume, int fadeSteps) {

		if (isStopping) {
			throw new IllegalStateException("Cannot fade a music that is already stopping!");
		}

		this.targetVolume = targetVolume;

		double targetFade = this.targetVolume - currentVolume;
		// Change per call of step; for example, from 1.0 to 0.5 over 10 steps gives -0.05.
		volumeFade = targetFade / fadeSteps;
	}

	void fadeFrequency(double targetFrequency, int fadeSteps) {

		this.targetFrequency = targetFrequency;

		double targetFade = this.targetFrequency - currentFrequency;
		frequencyFade = targetFade / fadeSteps;
	}

	void stop(int fadeoutSteps) {
		// a silent music stops at once, since step ends no fade of zero
		if (fadeoutSteps <= 0 || currentVolume <= 0.0) {
			stopImmediately();
		} else {
			if (isStopping) {
				throw new IllegalStateException("Cannot fade out a music that is already stopping!");
			}
			// targetVolume keeps the volume from before the fade-out so that unstop can fade back
			// up to it; for example, 0.8 over 20 steps falls by 0.04 per step.
			targetVolume = currentVolume;
			volumeFade = (-currentVolume) / fadeoutSteps;
			isStopping = true;
		}
	}

	void unstop() {
		if (!isStopping) {
			throw new IllegalStateException("Cannot unstop a music that is not stopping!");
		}
		// Reversing the fade makes step raise the volume again, and its clamp stops the rise at
		// the targetVolume that stop saved.
		volumeFade = -volumeFade;
		isStopping = false;
	}

	void stopImmediately() {
		assert !isDeleted : "Duplicate delete of " + this;
		stopAndDispose();
		isDeleted = true;
		isPlaying = false;
		streaming = false;
		volumeFade = 0.0;
		frequencyFade = 0.0;
		Audio.musicHasStopped(this);
	}

	abstract void stopAndDispose();

	void startPlayback() {
		isPlaying = true;

		loader = new Thread() {
			@Override
			public void run() {
				MusicStream in = null;
				try {
					long time = System.currentTimeMillis();
					byte[] buffer = new byte[READ_BUF_SIZE];
					AudioFormat format = null;
					// Files are read in order and every chunk is tagged with its file index, which
					// subclasses use to find where each file starts.
					for (int fileIndex = 0; fileIndex < fileNames.length; fileIndex++) {
						if (!streaming)
							break;
						in = Audio.getStreamFor(new File(Audio.MUSIC_DIRECTORY, fileNames[fileIndex]));
						AudioFormat newFormat = in.getFormat();
						// Only the first file's format is passed on and used for pacing; a later
						// mismatch just prints a warning.
						if (fileIndex == 0) {
							format = newFormat;
							setFormat(format);
						} else {
							if (!format.matches(newFormat)) {
								System.err.println("Warning: Music format mismatch in " + Arrays.toString(fileNames));
								System.err.println(format + " vs " + newFormat);
							}
						}
						int read, zeroes = 0;
						while ((read = in.read(buffer, 0, buffer.length)) >= 0 && streaming) {
							// A zero-byte read is retried; after ten in a row, each further zero
							// prints the warning again.
							if (read == 0) {
								zeroes++;
								if (zeroes >= 10) {
									System.err.println("Warning: Music stream returned zero bytes " + zeroes + " times in a row.");
								}
							} else {
								bufferData(fileIndex, buffer, read);
								// wait for approximately how long this bit should take to play
								int bursts = 4;							// number of read-and-play bursts the automatic buffer holds
								int millisPerSecond = 1000;				// so many milliseconds fill a second
								int bytesPerSecond = (int) format.getSampleRate() * format.getFrameSize();	// so many bytes fill a second
								int millis = (read * millisPerSecond) / bytesPerSecond;		// so many milliseconds fill our chunk
								// For 44100 Hz 16-bit stereo, a frame is 4 bytes, so 176400 bytes
								// fill a second and a full 65536-byte chunk lasts 371 ms; the
								// loader then waits 92 ms less the time since the last chunk,
								// staying ahead of playback.
								long wait = Math.max(0L, millis / bursts - (System.currentTimeMillis() - time));		// wait for remainder between now and then
								sleep(wait);
								time = System.currentTimeMillis();
								zeroes = 0;
							}
						}
						in.close();
						in = null;
					}

					if (streaming)
						loadingCompleted();
					else {
						System.out.println(MusicState.this + " streaming stopped");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// what was loaded plays, then the music ends or loops as after its last file
					if (streaming)
						loadingCompleted();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
				}
			}
		};
		// start runs before the loader starts, so a subclass can set up its buffers before the
		// first bufferData call.
		start(currentVolume * Audio.musicVolume, currentFrequency * Audio.musicFrequency);
		loader.start();
	}

	abstract void setFormat(AudioFormat format);

	abstract void bufferData(int index, byte[] data, int len);

	abstract void start(double currentVolume, double currentFrequency);

	abstract void loadingCompleted();

	void step() {
		if (!isPlaying)
			throw new IllegalStateException("Cannot call step on MusicState when it is not playing!");
		if (isPaused)
			return;
		// Volume fading
		if (volumeFade != 0.0) {
			currentVolume += volumeFade;
			if (isStopping) {
				// During a fade-out the volume is not clamped; reaching zero stops and disposes
				// the music.
				if (currentVolume <= 0.0) {
					stopImmediately();
				} else {
					setClipVolume(currentVolume * Audio.musicVolume);
				}
			} else {
				double delta = targetVolume - currentVolume;
				// True once the volume reaches or passes the target in the fade's direction; for
				// example, 0.45 plus 0.1 toward 0.5 gives 0.55, which is clamped to 0.5.
				if (delta * Math.signum(volumeFade) <= 0.0) {
					currentVolume = targetVolume;
					volumeFade = 0.0;
				}
				setClipVolume(currentVolume * Audio.musicVolume);
			}
		} else if (isPlaying && Audio.musicVolume != lastMusicVolume) {
			setClipVolume(currentVolume * Audio.musicVolume);
		}
		lastMusicVolume = Audio.musicVolume;

		// Frequency fading
		if (frequencyFade != 0.0) {
			currentFrequency += frequencyFade;
			double delta = targetFrequency - currentFrequency;
			if (delta * Math.signum(frequencyFade) <= 0.0) {
				currentFrequency = targetFrequency;
				frequencyFade = 0.0;
			}
			setClipFrequency(currentFrequency * Audio.musicFrequency);
		} else if (isPlaying && Audio.musicFrequency != lastMusicFrequency) {
			setClipFrequency(currentFrequency * Audio.musicFrequency);
		}
		lastMusicFrequency = Audio.musicFrequency;
	}
	private double lastMusicVolume, lastMusicFrequency;

	abstract void setClipVolume(double volume);

	abstract void setClipFrequency(double frequency);

	public static MusicState newMusicState(Audio audio, String[] fileNames, int loopIndex, double currentVolume, double currentFrequency) {
		if (audio instanceof ALAudio) {
			return new ALMusicState((ALAudio) audio, fileNames, loopIndex, currentVolume, currentFrequency);
		} else {
			return new JSMusicState((JSAudio) audio, fileNames, loopIndex, currentVolume, currentFrequency);
		}
	}

	public String toString() {
		return "Music: " + Arrays.toString(fileNames);
	}

	public boolean matches(String[] fileNames) {
		return Arrays.equals(this.fileNames, fileNames);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MusicState))
			return false;
		MusicState other = (MusicState) o;
		return matches(other.fileNames) && other.loopIndex == loopIndex;
	}

	public int size() {
		return fileNames.length;
	}

	public String getFileName(int index) {
		return fileNames[index];
	}

	public boolean contains(String fileName) {
		for (String name : fileNames) {
			if (name.equals(fileName))
				return true;
		}
		return false;
	}

	@Override
	public void explicitStateChange(Clip clip, byte state) {
		if (state == -1) {	// paused
			isPaused = true;
		} else {
			// Any state other than -1 and 0 resumes from pause.
			isPaused = false;
			if (state == 0) {	// stopped
				stopImmediately();
			}
		}
	}
}
