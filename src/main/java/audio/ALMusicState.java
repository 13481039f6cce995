package audio;

import com.jogamp.openal.AL;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;

/**
 * Streams a sequence of files into a growing list of AL buffers queued on one source, re-queueing
 * the loop section as playback drains it.
 */
class ALMusicState extends MusicState {
	ALAudio	audio;
	ALClip	alClip = null;
	ArrayList<Integer>	buffers = null;
	int currentFileIndex = -1;
	/**
	 * fileIndicesInBufferList[i] is the position in buffers of file i's first buffer.
	 */
	int[]	fileIndicesInBufferList;
	int bufferIndex = 0;	// current index in buffer list (how many buffers are linked to the AL clip)
	boolean	loaded	= false;
	
	// stored here and not determined from buffers because these properties might be queried before the first buffer arrives
	int format;
	int sampleRate;
	
	
	ALMusicState(ALAudio audio, String[] sequence, int loopIndex, double volume, double frequency) {
		super(sequence, loopIndex, volume, frequency);
		this.fileIndicesInBufferList	= new int[sequence.length];
		this.audio = audio;
	}

	

	@Override
	void step() {
		super.step();
		if (!isPlaying)
			return;
		if (!playImpl())
			stopImmediately();
	}

	private boolean playImpl() {
		synchronized (streamLock) {
			if (buffers.size() > bufferIndex) {
				int[] bufs = new int[buffers.size()-bufferIndex];
				for (int i = 0; i < bufs.length; i++)
					bufs[i]	= buffers.get(bufferIndex+i);
				alClip.queueBuffers(bufs.length, bufs, 0);
				// Playback starts when buffers beyond the first two are queued. If bufferIndex
				// skips past 2, or loading completes first, the stopped check below starts it.
				if(bufferIndex == 2)
					alClip.play();
				bufferIndex	= buffers.size();
			}
			
			if (loaded) {
				// loopIndex -1 means no loop: playback ends once every queued buffer is processed,
				// and returning false stops the music.
				if (loopIndex == -1) {
					if ((alClip.getBuffersQueued() - alClip.getBuffersProcessed()) == 0)
						return false;
				}
				else if ((alClip.getBuffersQueued() - alClip.getBuffersProcessed()) < 4) {
					// re-queue the looped part before the queue runs dry
					int startIndex;
					// loopIndex >= 0 repeats from that file and -2 repeats the last file; other
					// negatives are illegal.
					if (loopIndex >= 0)
						startIndex = fileIndicesInBufferList[loopIndex];
					else if (loopIndex == -2)
						startIndex = fileIndicesInBufferList[fileIndicesInBufferList.length-1];
					else
						throw new IllegalStateException("Illegal looping state for " + this);
					
					int[] bufs = new int[buffers.size() - startIndex];
					for (int i = 0; i < bufs.length; i++)
						bufs[i]	= buffers.get(startIndex+i);
					alClip.queueBuffers(bufs.length, bufs, 0);
				}
			}
			
			// Starts playback, or restarts it if the queue ran dry while music should still be playing.
			if ((bufferIndex > 2 || loaded) && isPlaying && alClip.isStopped()) {
				if (alClip.getBuffersProcessed() > 0)
					System.err.println("Warning: Application failed to keep up with AL playback. Music had to be restarted.");
				alClip.play();
			}
		}
		return true;
	}
	
	@Override
	void stopAndDispose() {
		// The listener is removed first so that stopping fires no events back into this state.
		alClip.removeClipListener(this);
		alClip.stop();
		// Queued buffers cannot be deleted while attached to a source, so the source is disposed
		// first. Buffer ids are copied under the lock and deleted outside it.
		alClip.dispose();
		
		int[] bufs;
		synchronized (streamLock) {
			bufs = new int[buffers.size()];
			
			for (int i = 0; i < buffers.size(); i++)
				bufs[i]	= buffers.get(i);
		}
		if(bufs.length > 0)
			audio.al.alDeleteBuffers(bufs.length, bufs, 0);
	}


	@Override
	void setFormat(AudioFormat format) {
		synchronized (streamLock) {
			this.sampleRate = (int)format.getSampleRate();
			// A channel count of 1 means mono, anything else stereo; any sample size other than 16
			// bits is treated as 8-bit.
			if (format.getChannels() == 1)
				this.format	= format.getSampleSizeInBits() == 16 ? AL.AL_FORMAT_MONO16 : AL.AL_FORMAT_MONO8;
			else
				this.format	= format.getSampleSizeInBits() == 16 ? AL.AL_FORMAT_STEREO16 : AL.AL_FORMAT_STEREO8;
		}
	}


	@Override
	void bufferData(int fileIndex, byte[] data, int numBytes) {
		// Data arriving while not streaming is dropped.
		if (!streaming)
			return;
		synchronized (streamLock) {
			// signal beginning of each new file in buffer queue
			if (fileIndex > currentFileIndex) {
				fileIndicesInBufferList[fileIndex] = buffers.size();
				currentFileIndex	= fileIndex;
			}

			int buf = audio.generateBuffer();
			ByteBuffer byteBuffer = ByteBuffer.wrap(data);
			// Only the first numBytes bytes of data are uploaded.
			audio.al.alBufferData(buf, format, byteBuffer, numBytes, sampleRate);
			buffers.add(buf);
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
	void start(double volume, double frequency) {
		synchronized (streamLock) {
			// buffers must exist before the source, since step and bufferData use it.
			this.buffers = new ArrayList<Integer>();
		}
		// No static buffer (-1) and flags 0: the source gets data only through queued buffers and
		// is not registered by name.
		this.alClip = audio.generateSource("Music("+getFileName(0)+")", 0, -1, null);
		alClip.addClipListener(this);
		alClip.setPosition(null, volume);
		alClip.setSpeed(null, frequency);
	}


	@Override
	void setClipVolume(double volume) {
		alClip.setPosition(null, volume);
	}


	@Override
	void setClipFrequency(double frequency) {
		alClip.setSpeed(null, frequency);
	}
}
