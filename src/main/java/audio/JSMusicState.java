/*
 * Plays streamed music through Java Sound by turning each buffered chunk into its own JSClip and
 * starting the clips one after another. The loader thread of MusicState calls setFormat, then
 * bufferData for each chunk, then loadingCompleted, and start must run before any of these because
 * it creates the clip list. poll starts the next clip, called from step on the game thread when
 * nothing is playing or from endOfClip on the mixer thread when a clip ends. streamLock guards the
 * clip list, the current clip and the indices across these threads, and clipIndexByFileIndex
 * records where each file's clips begin so poll can jump back there to loop.
 */
package audio;

import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

class JSMusicState extends MusicState implements JavaSoundStopListener {

	JSAudio audio;
	JSClip currentClip = null;
	ArrayList<JSClip> clips = null;

	int currentFileIndex = -1;
	/**
	 * First clip index of each file, filled by bufferData and read by poll to choose where a loop
	 * restarts.
	 */
	int[] clipIndexByFileIndex;
	/**
	 * Index in clips of the clip poll starts next; -1 means no further clip will start.
	 */
	int nextClipIndex = 0;
	boolean loaded = false;

	int channels, bitsPerSample, sampleRate;
	double playbackVolume, playbackFrequency;

	JSMusicState(JSAudio audio, String[] fileNames, int loopIndex, double currentVolume, double currentFrequency) {
		super(fileNames, loopIndex, currentVolume, currentFrequency);
		this.clipIndexByFileIndex = new int[fileNames.length];
		this.audio = audio;
	}

	@Override
	void step() {
		super.step();
		if (!isPlaying)
			return;
		boolean isStopped;
		synchronized (streamLock) {
			isStopped = currentClip == null;
		}
		// With no clip playing, try the next one; poll returns false only once nextClipIndex is
		// -1, and the music then ends here on the game thread.
		if (isStopped) {
			if (!poll())
				stopImmediately();
		}
	}

	/**
	 * Starts playback of the next buffered clip, if one is available.
	 * @return True if playback continues or waits for more buffered music, false if playback is now complete.
	 */
	private boolean poll() {
		synchronized (streamLock) {
			if (nextClipIndex == -1)
				return false; // playback complete
			if (currentClip != null) {
				currentClip.removeClipListener(this);
				currentClip.setStopListener(null);
				currentClip = null;
			}
			// If the loader has not buffered the next chunk yet, nothing starts and currentClip
			// stays null, so step polls again on later steps.
			if (clips.size() > nextClipIndex) {
				currentClip = clips.get(nextClipIndex);
				currentClip.setStopListener(this);
				currentClip.addClipListener(this);
				currentClip.setPosition(null, playbackVolume);
				currentClip.setSpeed(null, playbackFrequency);
				currentClip.play();
				nextClipIndex++;
			}
			// ensure clip loops, also when the last clip started before loading completed
			if (nextClipIndex >= clips.size() && loaded) {
				if (loopIndex == -1) {
					nextClipIndex = -1;
				} else if (loopIndex == -2) {
					nextClipIndex = clipIndexByFileIndex[clipIndexByFileIndex.length - 1];
				} else {
					// For example, with clipIndexByFileIndex [0, 5] and loopIndex 1, once clip 7
					// of 8 has started the next is clip 5, the first chunk of the second file.
					nextClipIndex = clipIndexByFileIndex[loopIndex];
				}
			}
		}
		return true;
	}

	@Override
	void stopAndDispose() {
		synchronized (streamLock) {
			// An endOfClip that waits for the lock on the mixer thread must start no clip after this.
			nextClipIndex = -1;
			if (currentClip != null) {
				currentClip.removeClipListener(this);
				currentClip.setStopListener(null);
				currentClip.stop();
				currentClip = null;
			}
			for (JSClip c : clips)
				c.dispose();
		}
	}

	@Override
	void setFormat(AudioFormat f) {
		synchronized (streamLock) {
			sampleRate = (int) f.getSampleRate();
			bitsPerSample = f.getSampleSizeInBits();
			channels = f.getChannels();
		}
	}
	@Override
	void bufferData(int fileIndex, byte[] data, int numBytes) {
		if (!streaming)
			return;
		JSClip clip;
		synchronized (streamLock) {
			if (fileIndex > currentFileIndex) {
				// Only the first chunk of a file records its position, so later chunks of the same
				// file leave the loop start unchanged.
				clipIndexByFileIndex[fileIndex] = clips.size();
				currentFileIndex = fileIndex;
			}
			// The loader reuses its read buffer, so the data is copied up to numBytes before it
			// becomes a clip.
			clip = new JSClip("Music(" + getFileName(fileIndex) + clips.size() + ")", Arrays.copyOf(data, numBytes), sampleRate, bitsPerSample, channels, 0, audio.getMixer());
			clips.add(clip);
		}
	}

	@Override
	void loadingCompleted() {
		System.out.println(this + " disk streaming completed.");
		synchronized (streamLock) {
			loaded = true;
		}
	}

	@Override
	void start(double currentVolume, double currentFrequency) {
		synchronized (streamLock) {
			this.clips = new ArrayList<JSClip>();
		}
		this.playbackVolume = currentVolume;
		this.playbackFrequency = currentFrequency;
	}

	@Override
	void setClipVolume(double currentVolume) {
		// under the lock that poll holds as it replaces currentClip and reads the playback values
		synchronized (streamLock) {
			if (currentClip != null) {
				currentClip.setPosition(null, currentVolume);
			}
			this.playbackVolume = currentVolume;
		}
	}

	@Override
	void setClipFrequency(double currentFrequency) {
		synchronized (streamLock) {
			if (currentClip != null) {
				currentClip.setSpeed(null, currentFrequency);
			}
			this.playbackFrequency = currentFrequency;
		}
	}

	@Override
	public void endOfClip(JSAudioMixer mixer, JSClip clip) {
		// Runs on the mixer thread; when playback is complete it only clears currentClip, which
		// leaves step on the game thread to call stopImmediately.
		if (!poll()) {
			synchronized (streamLock) {
				currentClip = null;
			}
		}
		mixer.pollEvents();
	}
}
