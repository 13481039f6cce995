/*
 * Wraps one OpenAL source, optionally bound to a buffer that it shares with other clips through
 * ALAudio's reference count. The constructor registers the clip, counts its buffer, places it at
 * the listener and links it to the reverb slot when one exists. Clones share the buffer, and play
 * and stop add them to or remove them from ALAudio's keep list. dispose deletes the source, and
 * also the buffer when this clip is its last user; a finalizer that runs before dispose hands the
 * clip to ALAudio's disposal queue. The buffer-queue methods let a music stream feed the source
 * directly.
 */
package audio;

import com.jogamp.openal.AL;
import com.jogamp.openal.ALExt;

import java.util.Arrays;

/**
 * A wrapper around an OpenAL source
 */
public class ALClip extends Clip {
	
	/**
	 * Owning audio object; its own field al is the OpenAL interface, hence the al.al calls.
	 */
	public final ALAudio	al;
	public final int	source;
	public final int	flags;
	/**
	 * Volatile because finalize reads it on the finalizer thread.
	 */
	protected volatile boolean isDisposed	= false;
	/**
	 * -1 means no buffer is attached, as for the streamed music source.
	 */
	protected int	firstBuffer;
	protected byte[]	firstBufferData;
	protected boolean	isClone;
	
	public ALClip(ALAudio al, String name, int flags, int firstBuffer, byte[] firstBufferData) {
		super(name);
		al.newClip(this);
		this.flags	= flags;
		this.al	= al;

		// The sample array is kept only with EXPOSE_ARRAY; without that flag getData throws.
		if ((flags&Audio.EXPOSE_ARRAY) != 0)
			this.firstBufferData	= firstBufferData;
		else
			this.firstBufferData	= null;
		
		this.isClone	= false;
		this.isDisposed = false;

		int[] arr = new int[1];
		al.al.alGenSources(1, arr, 0);
		
		int source = arr[0];
		if (firstBuffer != -1) {
			// The first user of a buffer sets the count to 1, and each further clip or clone over
			// it adds 1.
			Integer refCount = al.alBufferReferenceCount.get(firstBuffer);
			if (refCount == null)
				refCount	= 1;
			else
				refCount++;
			al.alBufferReferenceCount.put(firstBuffer, refCount);
			al.al.alSourcei(source, AL.AL_BUFFER, firstBuffer);
		}
		
		// Starts listener-relative, so the clip sits at the listener until setPosition supplies a
		// world position.
		al.al.alSourcei(source, AL.AL_SOURCE_RELATIVE, AL.AL_TRUE);
		al.al.alSourcef(source, AL.AL_REFERENCE_DISTANCE, Audio.REFERENCE_DISTANCE);
		al.al.alSourcef(source, AL.AL_ROLLOFF_FACTOR, 2f);
		
		
		// set reverb ("EFX")
		if(al.alReverbDefined) {
		    assert al.al.alIsSource(source);
		    assert al.alx.alIsEffect(al.alReverbEffect);
		    assert al.alx.alIsAuxiliaryEffectSlot(al.alReverbSlot);
		    // connects source (stream data) to reverb effect #1
		    al.al.alSource3i(source, ALExt.AL_AUXILIARY_SEND_FILTER, al.alReverbSlot, 0, 0);
		    // ensure that this worked
		    al.checkALError();
		}
		
		
		
		this.source = source;
		this.firstBuffer	= firstBuffer;
	}


	@Override
	public void setLooping(boolean looping) {
		al.al.alSourcei(source, AL.AL_LOOPING, looping ? AL.AL_TRUE : AL.AL_FALSE);
	}
	@Override
	public void play() {
		al.al.alSourcePlay(source);
		
		// A played clone is kept alive for its length, and replaying it refreshes the count.
		if (isClone)
			al.preventGC(this, getMillisecondLength());
		
		fireEvents((byte) 1);
	}
	@Override
	public void pause() {
		al.al.alSourcePause(source);
		fireEvents((byte) -1);
	}
	@Override
	public void stop() {
		al.al.alSourceStop(source);
		
		if (isClone)
			al.preventGC(this, 0);
		
		fireEvents((byte) 0);
	}
	
	
	
	@Override
	public void setSpeed(double[] speed, double frequency) {
		assert speed == null || speed.length >= 3 : "Speed must be null or 3+ element vector, got: "+Arrays.toString(speed);
		assert frequency >= 0	: "Frequency must be non-negative, got: "+frequency;
		if(speed == null)
			al.al.alSource3f(source, AL.AL_VELOCITY, 0f, 0f, 0f);
		else
			al.al.alSource3f(source, AL.AL_VELOCITY, (float)speed[0], (float)speed[1], (float)speed[2]);
		// Pitch is the requested frequency times the global factor, e.g. 1.5 with a
		// globalFrequency of 0.5 gives 0.75.
		al.al.alSourcef(source, AL.AL_PITCH, (float)frequency * al.globalFrequency);
	}
	@Override
	public double getFrequency() {
		float[] arr = new float[1];
		al.al.alGetSourcef(source, AL.AL_PITCH, arr, 0);
		return arr[0];
	}
	@Override
	public double[] getSpeed() {
		float[] arr = new float[3];
		al.al.alGetSourcefv(source, AL.AL_VELOCITY, arr, 0);
		return new double[]{arr[0],arr[1],arr[2]};
	}
	

	@Override
	public void setPosition(double[] position, double gain) {
		assert position == null || position.length >= 3 : "Position must be null or 3+ element vector, got: "+Arrays.toString(position);
		assert gain >= 0	: "Gain must be non-negative, got: "+gain;
		// A null position makes the clip listener-relative at the origin again.
		if(position == null) {
			al.al.alSourcei(source, AL.AL_SOURCE_RELATIVE, AL.AL_TRUE);
			al.al.alSource3f(source, AL.AL_POSITION, 0f, 0f, 0f);
		}
		else {
			al.al.alSourcei(source, AL.AL_SOURCE_RELATIVE, AL.AL_FALSE);
			al.al.alSource3f(source, AL.AL_POSITION, (float)position[0], (float)position[1], (float)position[2]);
		}
		al.al.alSourcef(source, AL.AL_GAIN, (float)gain);
	}

	
	@Override
	public double getGain() {
		float[] arr = new float[1];
		al.al.alGetSourcef(source, AL.AL_GAIN, arr, 0);
		return arr[0];
	}

	@Override
	public double[] getPosition() {
		float[] arr = new float[3];
		al.al.alGetSourcefv(source, AL.AL_POSITION, arr, 0);
		return new double[]{arr[0],arr[1],arr[2]};
	}

	@Override
	public float getMillisecondLength() {
		int[] arr = new int[4];
		al.al.alGetBufferi(firstBuffer, AL.AL_SIZE, arr, 0);
		al.al.alGetBufferi(firstBuffer, AL.AL_BITS, arr, 1);
		al.al.alGetBufferi(firstBuffer, AL.AL_CHANNELS, arr, 2);
		al.al.alGetBufferi(firstBuffer, AL.AL_FREQUENCY, arr, 3);
		
		int bytes = arr[0];
		int bits = arr[1];
		int channels = arr[2];
		int frequency = arr[3];
		
		int bytesPerFrame = bits * channels / 8;
		
		// bytes / bytesPerFrame is integer division, truncated before the float math. E.g. 176400
		// bytes, 16 bits, 2 channels, 44100 Hz: 44100 frames, so 1000 ms.
		return 1000f * (bytes / bytesPerFrame) / frequency;
	}


	@Override
	public Clip clone() {
		// The clone gets its own source over the same buffer and the name with '*' appended;
		// isClone is set after construction, so the constructor treats the clone like any other
		// clip.
		ALClip c = al.generateSource(name+'*', flags, firstBuffer, firstBufferData);
		c.isClone	= true;
		return c;
	}

	@Override
	public void dispose() {
		al.al.alSourceStop(source);
		// a kept clone is released, so that stepImpl no longer asks its deleted source
		if (isClone)
			al.preventGC(this, 0);
		al.al.alSource3i(source, ALExt.AL_AUXILIARY_SEND_FILTER, ALExt.AL_EFFECTSLOT_NULL, 0, 0);	// detach effects
		// The source is deleted before the count drops, since OpenAL will not delete a buffer
		// still attached to a source.
		al.al.alDeleteSources(1, new int[]{source}, 0);
		if (firstBuffer != -1) {
			int refCount = al.alBufferReferenceCount.get(firstBuffer);
			refCount--;
			assert refCount >= 0;
			al.alBufferReferenceCount.put(firstBuffer, refCount);
			if (refCount == 0)
				al.al.alDeleteBuffers(1, new int[] { firstBuffer }, 0);
		}
		al.checkALError();
		isDisposed = true;
		al.remove(this);
	}
	
	
	@Override
	protected void finalize() {
		// A clip that is lost without dispose is only queued here, and ALAudio.stepImpl later
		// disposes it and makes the AL calls.
		if (!isDisposed)
			al.enqueueDisposal(this);
	}
	
	
	
	/** Stuff for the {@link javax.sound.sampled.Clip} emulation used in {@link audio.ALMusicState} */
	public void queueBuffers(int numBuffers, int[] buffers, int offset) {
		// Appends buffers to the source's queue; it is used on a source created without a buffer.
		al.al.alSourceQueueBuffers(source, numBuffers, buffers, offset);
	}

	public int getBuffersQueued() {
		int[] result = new int[1];
		al.al.alGetSourcei(source, AL.AL_BUFFERS_QUEUED, result, 0);
		return result[0];
	}

	public int getBuffersProcessed() {
		int[] result = new int[1];
		al.al.alGetSourcei(source, AL.AL_BUFFERS_PROCESSED, result, 0);
		return result[0];
	}
	
	
	@Override
	public String toString() {
		return name;
	}


	@Override
	public boolean isClone() {
		return isClone;
	}


	public boolean isPlaying() {
		int[] result = new int[1];
		al.al.alGetSourcei(source, AL.AL_SOURCE_STATE, result, 0);
		if (result[0] == AL.AL_PLAYING || result[0] == AL.AL_LOOPING)
			return true;
		else
			return false;
	}


	public boolean isPaused() {
		int[] result = new int[1];
		al.al.alGetSourcei(source, AL.AL_SOURCE_STATE, result, 0);
		if (result[0] == AL.AL_PAUSED)
			return true;
		else
			return false;
	}


	/**
	 * AL_INITIAL, the state of a source that has never played, also counts as stopped.
	 */
	public boolean isStopped() {
		int[] result = new int[1];
		al.al.alGetSourcei(source, AL.AL_SOURCE_STATE, result, 0);
		if (result[0] == AL.AL_STOPPED || result[0] == AL.AL_INITIAL)
			return true;
		else
			return false;
	}


	/**
	 * Called by ALAudio.constantsUpdated for every live clip.
	 */
	protected void setReferenceDistance(float f) {
		al.al.alSourcef(source, AL.AL_REFERENCE_DISTANCE, f);
	}


	@Override
	public int getFrameRate() {
		// Format properties are read back from the buffer on each call rather than stored.
		int[] arr = new int[1];
		al.al.alGetBufferi(firstBuffer, AL.AL_FREQUENCY, arr, 0);
		return arr[0];
	}


	@Override
	public int getChannels() {
		int[] arr = new int[1];
		al.al.alGetBufferi(firstBuffer, AL.AL_CHANNELS, arr, 0);
		return arr[0];
	}


	@Override
	public int getBitsPerSample() {
		int[] arr = new int[1];
		al.al.alGetBufferi(firstBuffer, AL.AL_BITS, arr, 0);
		return arr[0];
	}


	@Override
	public byte[] getData() {
		if((flags & Audio.EXPOSE_ARRAY) == 0)
			throw new UnsupportedOperationException("Cannot get data array from "+this+" because it does not have the EXPOSE_ARRAY flag");
		return firstBufferData;
	}
}
