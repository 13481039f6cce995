/*
 * Implements the Audio backend on OpenAL. The constructor opens the default device, makes a
 * context current, and sets the speed of sound, the distance model and an optional EFX reverb that
 * each new ALClip attaches to. Clips are created from PCM byte arrays: each clip gets its own
 * source over a buffer that is shared through a reference count. Clips created with a key go into
 * a named registry, and every live clip sits in a weak set. Played clones are held in a keep list
 * that stepImpl counts down, and clips whose finalizer ran are queued and disposed in stepImpl
 * under this object's lock.
 */
package audio;

import com.jogamp.openal.AL;
import com.jogamp.openal.ALC;
import com.jogamp.openal.ALCcontext;
import com.jogamp.openal.ALCdevice;
import com.jogamp.openal.ALException;
import com.jogamp.openal.ALExt;
import com.jogamp.openal.ALFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;

import javax.lang.model.type.NullType;

public class ALAudio extends Audio {

	/**
	 * OpenAL entry point for all source, buffer and listener calls; it is replaced by a DebugAL
	 * wrapper when assertions are enabled for this class.
	 */
	AL	al;
	ALExt	alx;
	ALCdevice	ald;
	ALC	alc;
	ALCcontext	alctx;
	
	/**
	 * Clips registered under the key given to createClip; clips made with a null key or by clone
	 * are not in it.
	 */
	private HashMap<String,ALClip>	soundsAL	= new HashMap<>();
	/**
	 * Used as a weak set of every constructed clip, with values always null, so constantsUpdated
	 * reaches live clips without keeping them from collection.
	 */
	protected WeakHashMap<ALClip,NullType>	allClips	= new WeakHashMap<>();
	/**
	 * Number of ALClip sources using each buffer id; ALClip increments it when constructed and
	 * decrements it in dispose, deleting the buffer at zero, so a clip and its clones share one
	 * buffer.
	 */
	protected HashMap<Integer,Integer>	alBufferReferenceCount	= new HashMap<>();

	float globalFrequency	= 1;
	
	// "reverb" (early decay) effect
	boolean	alReverbDefined	= false;
	int alReverbSlot;
	int alReverbEffect;
	
	
	
	/**
	 * The context must be current before alSpeedOfSound, alDistanceModel and defineEFX, because
	 * those calls act on the current context.
	 */
	public ALAudio() throws ALException {
		al	= ALFactory.getAL();
		if (ALAudio.class.desiredAssertionStatus())
			al	= new DebugAL(al);	// catch errors at their source
		alc	= ALFactory.getALC();
		
		ald	= alc.alcOpenDevice(null);	// open default device
		
		// Create context and make it current
		alctx	= alc.alcCreateContext(ald, null);
		alc.alcMakeContextCurrent(alctx);
		
		
		alx	= ALFactory.getALExt();
		al.alSpeedOfSound(SPEED_OF_SOUND);
		al.alDistanceModel(AL.AL_EXPONENT_DISTANCE_CLAMPED);
		
		defineEFX();
	}


	private void defineEFX() {
		// Asks the device of the current context, so this must run after alcMakeContextCurrent;
		// without the extension alReverbDefined stays false and clips get no reverb send.
		boolean supportEfx = alc.alcIsExtensionPresent(alc.alcGetContextsDevice(alc.alcGetCurrentContext()), "ALC_EXT_EFX");
		
		if (!supportEfx) {
			System.err.println("Warning: EFX not supported by this OpenAL implementation...");
			return;
		}

		int[] slots = new int[1];
		int[] effects = new int[1];
		
		alx.alGenAuxiliaryEffectSlots(1, slots, 0);
		alx.alGenEffects(1, effects, 0);

		
		// Both gains start at 0, so the reverb is silent until setReverb raises them.
		alx.alEffecti(effects[0], ALExt.AL_EFFECT_TYPE, ALExt.AL_EFFECT_REVERB);
		alx.alEffectf(effects[0], ALExt.AL_REVERB_DECAY_TIME, 3f);
		alx.alEffectf(effects[0], ALExt.AL_REVERB_DECAY_HFRATIO, .91f);
		alx.alEffectf(effects[0], ALExt.AL_REVERB_DENSITY, 0.7f);
		alx.alEffectf(effects[0], ALExt.AL_REVERB_DIFFUSION, 0.9f);
		alx.alEffectf(effects[0], ALExt.AL_REVERB_ROOM_ROLLOFF_FACTOR, 3.1f);
		alx.alEffectf(effects[0], ALExt.AL_REVERB_REFLECTIONS_GAIN, 0f);
		alx.alEffectf(effects[0], ALExt.AL_REVERB_REFLECTIONS_DELAY,  .03f);
		alx.alEffectf(effects[0], ALExt.AL_REVERB_GAIN, 0f);
		
		alx.alAuxiliaryEffectSloti(slots[0], ALExt.AL_EFFECTSLOT_EFFECT, effects[0]);

		
		// The ids are checked only after configuring; on any failure alReverbDefined stays false,
		// so setReverb does nothing and new clips skip the send.
		boolean  slot    = alx.alIsAuxiliaryEffectSlot(slots[0]);
		boolean  effect    = alx.alIsEffect(effects[0]);
		
		if (!slot) {
			System.err.println("Warning: Could not create Auxilliary Effect Slot for OpenAL...");
			return;
		}
		if (!effect) {
			System.err.println("Warning: Could not create Effect for OpenAL...");
			return;
		}
		if (!checkALError())
			return;

		alReverbDefined = true;
		alReverbSlot = slots[0];
		alReverbEffect = effects[0];
	}

	
	/**
	 * Scales the reverb from its inputs, e.g. size 1 and intensity 1 give a decay of 5 s, a
	 * reflections delay of 0.05 s, a reflections gain of 0.723 and a gain of 0.23. The effect is
	 * reassigned to the slot afterwards because a slot copies the effect's settings when it is
	 * assigned.
	 */
	@Override
	public void setReverb(float size, float intensity) {
		if (!alReverbDefined)
			return;
		alx.alEffectf(alReverbEffect, ALExt.AL_REVERB_DECAY_TIME, 5.0f * size);
		alx.alEffectf(alReverbEffect, ALExt.AL_REVERB_REFLECTIONS_GAIN, 0.723f * intensity);
		alx.alEffectf(alReverbEffect, ALExt.AL_REVERB_REFLECTIONS_DELAY,0.05f * size);
		alx.alEffectf(alReverbEffect, ALExt.AL_REVERB_GAIN, 0.23f * intensity);

		alx.alAuxiliaryEffectSloti(alReverbSlot, ALExt.AL_EFFECTSLOT_EFFECT, alReverbEffect);
	}
	
	
	/**
	 * alGetError returns and clears one pending error per call, so the loop drains every queued
	 * error and prints each one with a stack trace; it returns false if any error was found.
	 */
	boolean checkALError() {
		boolean	r = true;
		int err;
		while ((err = al.alGetError()) != AL.AL_NO_ERROR) {
			System.err.println("Warning: Error in OpenAL:");
			System.err.println(getALErrorString(err));
			new Throwable().printStackTrace();
			r = false;
		}
		return r;
	}


	@Override
	synchronized ALClip getSoundClip(String name) {
		return soundsAL.get(name);
	}


	@Override
	public Clip[] pauseAll() {
		Clip[] all = collectAllPlaying();
		for (Clip c : all)
			c.pause();
		return all;
	}
	@Override
	public void stopAll() {
		Clip[] all = collectAllPlaying();
		for (Clip c : all)
			c.stop();
	}
	
	/**
	 * Gathers registered sounds and kept clones under this lock, then the current music clip under
	 * musicLock; the two locks are taken one after the other, not nested.
	 */
	private ALClip[] collectAllPlaying() {
		ArrayList<ALClip>	all	= new ArrayList<>();
		synchronized (this) {
			for (ALClip c : soundsAL.values())
				if (c.isPlaying())
					all.add(c);
			for (RAPair<ALClip,Integer> c : keeps)
				if (c.a.isPlaying())
					all.add(c.a);
		}
		synchronized (musicLock) {
			if (currentMusic != null)
				all.add(((ALMusicState)currentMusic).alClip);
		}
		return all.toArray(new ALClip[all.size()]);
	}
	
	
	@Override
	public synchronized void deleteSound(String name) {
		ALClip s = soundsAL.get(name);
		if (s == null)
			throw new RuntimeException("Cannot delete a sound that does not exist: "+name);
		s.dispose();
		// soundsAL.remove(name) is called in ALClip.dispose()
		assert !soundsAL.containsKey(name) : name+" was disposed, but not removed (this should never happen here)";
	}

	synchronized void newClip(ALClip alClip) {
		allClips.put(alClip, null);
	}
	/** Called in ALClip.dispose(), which may be called concurrently.
	 * Returns whether the clip was the one registered under its name.
	 */
	synchronized boolean remove(ALClip clip) {
		allClips.remove(clip);
		// Compares by identity, so a newer clip stored under the same name stays registered.
		ALClip alRem	= soundsAL.get(clip.name);
		if (alRem != clip)
			return false;
		soundsAL.remove(clip.name);
		return true;
	}
	
	
	

	public synchronized void stopAllSounds() {
		// Stops registered sounds directly on their sources, so no clip events fire and kept
		// clones and music keep playing.
		Iterator<Map.Entry<String, ALClip>> it = soundsAL.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ALClip> pairs = it.next();
			al.alSourceStop(pairs.getValue().source);
		}
	}
	
	
	
	

	@Override
	public ALClip createClip(byte[] data, int channels, int bitsPerSample,
			int frameRate, String key, int flags) {
		// Any channel count other than 2 maps to mono and any sample size other than 16 bits maps
		// to 8-bit, e.g. 1 channel at 24 bits gives AL_FORMAT_MONO8.
		int fmt;
		if (channels == 2)
			fmt = bitsPerSample == 16 ? AL.AL_FORMAT_STEREO16 : AL.AL_FORMAT_STEREO8;
		else
			fmt = bitsPerSample == 16 ? AL.AL_FORMAT_MONO16 : AL.AL_FORMAT_MONO8;
		ALClip c;
		synchronized (this) {
			// Buffer upload, clip construction and registration happen under this lock, which also
			// covers the reference count update in ALClip's constructor.
			int buffer = generateBuffer();

			al.alBufferData(buffer, fmt, ByteBuffer.wrap(data), data.length, frameRate);

			c = new ALClip(this, key, flags, buffer, data);
	
			if (key != null)
				this.soundsAL.put(key, c);
		}
		return c;
	}
	
	

	int generateBuffer() {
		int[] arr = new int[1];
		al.alGenBuffers(1, arr, 0);
		return arr[0];
	}

	/**
	 * Creates a clip with a new source; clone passes the original's buffer and ALMusicState passes
	 * -1 for none.
	 */
	ALClip generateSource(String name, int flags, int buffer, byte[] bufferData) {
		return new ALClip(this, name, flags, buffer, bufferData);
	}
	
	
	
	@Override
	public synchronized void disposeAudio() {
		// The context is released from current before it is destroyed, and it is destroyed before
		// its device is closed.
		alc.alcMakeContextCurrent(null);
		if (alctx != null)
			alc.alcDestroyContext(alctx);
		if (ald != null)
			alc.alcCloseDevice(ald);
		System.out.println("OpenAL stopped");
	}


	public static String getALErrorString(int err) {
		switch (err) {
	    case AL.AL_NO_ERROR:
	        return "AL_NO_ERROR";
	    case AL.AL_INVALID_NAME:
	        return "AL_INVALID_NAME";
	    case AL.AL_INVALID_ENUM:
	        return "AL_INVALID_ENUM";
	    case AL.AL_INVALID_VALUE:
	        return "AL_INVALID_VALUE";
	    case AL.AL_INVALID_OPERATION:
	        return "AL_INVALID_OPERATION";
	    case AL.AL_OUT_OF_MEMORY:
	        return "AL_OUT_OF_MEMORY";
	    default:
	        return "No such error code";
		}
	}
	
	/**
	 * Clips whose finalizer ran before dispose; stepImpl drains this queue so the AL calls happen
	 * there instead of on the finalizer thread.
	 */
	private Queue<ALClip>	disposalQueue = new LinkedList<>();
	synchronized void enqueueDisposal(ALClip alClip) {
		disposalQueue.offer(alClip);
	}
	
	/**
	 * Played clones paired with the number of steps left before release; the list keeps a strong
	 * reference, so a clone is not finalized while it plays even if the caller dropped it.
	 */
	private ArrayList<RAPair<ALClip,Integer>>	keeps	= new ArrayList<>();
	
	
	@Override
	public void stepImpl() {
		super.stepImpl();
		ALClip c;
		// the finalizers and preventGC change both lists under the same lock
		synchronized (this) {
			while ((c = disposalQueue.poll()) != null)
				c.dispose();
			
			// release kept clones once their time is up and they have stopped
			Iterator<RAPair<ALClip,Integer>> it = keeps.iterator();
			while (it.hasNext()) {
				RAPair<ALClip,Integer> ref = it.next();
				// A clone whose count has run out stays in the list while it is still playing or
				// paused, e.g. when it loops.
				ref.b--;
				if (ref.b <= 0 && ref.a.isStopped())
					it.remove();
			}
		}
		stepTimer++;
	}
	long	stepTimer	= 0;
	/**
	 * Sets, refreshes or clears a clone's keep entry. Milliseconds become steps: with SPS at 60,
	 * 1000 ms gives (60000+1)/1000, truncated to 60. Zero removes an existing entry and adds
	 * nothing, and a clone already listed only has its count replaced, so it never appears twice.
	 */
	synchronized void preventGC(ALClip alClip, float milliseconds) {
		int frames	= (int)((milliseconds*SPS+1f)/1000f);
		int found	= -1;
		for (int i = 0; i < keeps.size(); i++) {
			if (keeps.get(i).a == alClip) {
				found	= i;
				break;
			}
		}
		if (found != -1) {
			if (milliseconds == 0)
				keeps.remove(found);
			else
				keeps.get(found).b	= frames;
		}
		else {
			if (milliseconds != 0)
				keeps.add(new RAPair<ALClip, Integer>(alClip, frames));
		}
	}


	@Override
	public void cameraUpdated() {
		// Orientation is the "at" vector followed by the "up" vector, here camX and the negated
		// camZ.
		al.alListener3f(AL.AL_POSITION, (float)camPos[0], (float)camPos[1], (float)camPos[2]);
		float[] orientation = new float[6];
		for (int i = 0; i < 3; i++) {
			orientation[i] = (float)camX[i];
			orientation[i+3] = -(float)camZ[i];
		}
		al.alListenerfv(AL.AL_ORIENTATION, orientation, 0);
		al.alListener3f(AL.AL_VELOCITY, (float)camSpeed[0], (float)camSpeed[1], (float)camSpeed[2]);
	}


	@Override
	protected synchronized void constantsUpdated() {
		al.alSpeedOfSound(SPEED_OF_SOUND);
		for (ALClip c : allClips.keySet())
			c.setReferenceDistance(REFERENCE_DISTANCE);
	}


	/**
	 * Only stores the factor; a clip picks it up on its next setSpeed call.
	 */
	@Override
	public void setGlobalFrequency(float f) {
		this.globalFrequency	= f;
	}
	
	
}
