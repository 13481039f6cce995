/*
 * Wraps an OpenAL implementation so that each call is followed at once by an error query: the
 * wrapped call runs, then check reads alGetError and, on any code other than AL_NO_ERROR, throws
 * an ALException naming the function and the error text from ALAudio.getALErrorString. Calls that
 * return a value hand it through check, so a caller gets either the value or the exception.
 * Because the error flag is read right after each call, a failure surfaces at the call that caused
 * it instead of at a later error query. alGetError alone is passed through unchecked.
 */
package audio;

import com.jogamp.openal.AL;
import com.jogamp.openal.ALException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Passes each call on to another AL, then reads alGetError and throws an ALException that names
 * the call and the error. ALAudio uses it when assertions are enabled.
 */
public class DebugAL implements AL {

	/**
	 * The wrapped implementation; every call, the error query included, goes to it, and it is
	 * fixed for the wrapper's life.
	 */
	private final AL	al;

	/**
	 * No null test is made here, so a null al shows up as a NullPointerException on the first call
	 * rather than at construction.
	 */
	public DebugAL(AL al) {
		this.al	= al;
	}

	/**
	 * Java evaluates result before entering, so the wrapped call has already run when alGetError
	 * is read; OpenAL clears its error flag on that read, so each error is reported once. A
	 * primitive result such as the int of alGetInteger is boxed into T and unboxed again by the
	 * caller's return type. An error left by an earlier call made straight on the wrapped AL, and
	 * not yet read, is reported under this call's name.
	 */
	private <T> T check(T result, String call) {
		int err = al.alGetError();
		// ALException is thrown from a method with no throws clause, so it is unchecked and
		// reaches callers of any AL method without being declared.
		if (err != AL.AL_NO_ERROR)
			throw new ALException("OpenAL error in "+call+": "+ALAudio.getALErrorString(err));
		// Reached only when no error was pending; the value is returned as the wrapped call gave
		// it.
		return result;
	}

	/**
	 * For void calls: null is passed as the result and thrown away, so both forms share one error
	 * test.
	 */
	private void check(String call) {
		check(null, call);
	}

	/**
	 * Each void wrapper calls first and checks second; checking first would read an error left by
	 * some earlier call and then miss this call's own.
	 */
	@Override
	public void alEnable(int capability) {
		al.alEnable(capability);
		check("alEnable");
	}
	@Override
	public void alDisable(int capability) {
		al.alDisable(capability);
		check("alDisable");
	}
	@Override
	public boolean alIsEnabled(int capability) {
		// The answer is fetched before check runs; when an error is pending it is dropped and the
		// exception is thrown instead.
		return check(al.alIsEnabled(capability), "alIsEnabled");
	}
	/**
	 * A negative Doppler factor is rejected by OpenAL with AL_INVALID_VALUE, which this turns into
	 * an exception naming alDopplerFactor.
	 */
	@Override
	public void alDopplerFactor(float value) {
		al.alDopplerFactor(value);
		check("alDopplerFactor");
	}
	@Override
	public void alDopplerVelocity(float value) {
		al.alDopplerVelocity(value);
		check("alDopplerVelocity");
	}
	/**
	 * Only OpenAL's value changes here; the static Audio.SPEED_OF_SOUND is not touched by this
	 * wrapper.
	 */
	@Override
	public void alSpeedOfSound(float value) {
		al.alSpeedOfSound(value);
		check("alSpeedOfSound");
	}
	/**
	 * The model constant is passed unchanged; whether it is accepted is OpenAL's decision, and any
	 * rejection is raised here.
	 */
	@Override
	public void alDistanceModel(int distanceModel) {
		al.alDistanceModel(distanceModel);
		check("alDistanceModel");
	}
	/**
	 * A string comes back only when the query left no error; otherwise the caller gets the
	 * exception instead of the string.
	 */
	@Override
	public String alGetString(int param) {
		return check(al.alGetString(param), "alGetString");
	}
	/**
	 * Buffer and array overloads are wrapped one by one with the same call name, so the message
	 * does not tell which overload failed; the stack trace does.
	 */
	@Override
	public void alGetBooleanv(int param, ByteBuffer values) {
		al.alGetBooleanv(param, values);
		check("alGetBooleanv");
	}
	@Override
	public void alGetBooleanv(int param, byte[] values, int values_offset) {
		al.alGetBooleanv(param, values, values_offset);
		check("alGetBooleanv");
	}
	@Override
	public void alGetIntegerv(int param, IntBuffer values) {
		al.alGetIntegerv(param, values);
		check("alGetIntegerv");
	}
	/**
	 * The offset is handed on as given; if the wrapped call itself throws, for instance on an
	 * offset past the array's end, check is never reached and that exception, not an ALException,
	 * reaches the caller.
	 */
	@Override
	public void alGetIntegerv(int param, int[] values, int values_offset) {
		al.alGetIntegerv(param, values, values_offset);
		check("alGetIntegerv");
	}
	@Override
	public void alGetFloatv(int param, FloatBuffer values) {
		al.alGetFloatv(param, values);
		check("alGetFloatv");
	}
	@Override
	public void alGetFloatv(int param, float[] values, int values_offset) {
		al.alGetFloatv(param, values, values_offset);
		check("alGetFloatv");
	}
	@Override
	public void alGetDoublev(int param, DoubleBuffer values) {
		al.alGetDoublev(param, values);
		check("alGetDoublev");
	}
	@Override
	public void alGetDoublev(int param, double[] values, int values_offset) {
		al.alGetDoublev(param, values, values_offset);
		check("alGetDoublev");
	}
	/**
	 * The boolean is boxed to Boolean to pass through check and unboxed on return; check returns
	 * what it was given, so the unboxing never meets null here.
	 */
	@Override
	public boolean alGetBoolean(int param) {
		return check(al.alGetBoolean(param), "alGetBoolean");
	}
	@Override
	public int alGetInteger(int param) {
		return check(al.alGetInteger(param), "alGetInteger");
	}
	@Override
	public float alGetFloat(int param) {
		return check(al.alGetFloat(param), "alGetFloat");
	}
	@Override
	public double alGetDouble(int param) {
		return check(al.alGetDouble(param), "alGetDouble");
	}
	/**
	 * Not checked, since check would itself call alGetError and consume the code the caller asked
	 * for. Errors from calls made through this wrapper have already been read and cleared by
	 * check, so they never show up here.
	 */
	@Override
	public int alGetError() {
		return al.alGetError();
	}
	/**
	 * The answer passes through check like any getter: true or false when no error is pending, the
	 * exception otherwise.
	 */
	@Override
	public boolean alIsExtensionPresent(String extname) {
		return check(al.alIsExtensionPresent(extname), "alIsExtensionPresent");
	}
	@Override
	public int alGetEnumValue(String ename) {
		return check(al.alGetEnumValue(ename), "alGetEnumValue");
	}
	/**
	 * Listener setters: an unknown param gives AL_INVALID_ENUM and throws here, and the message
	 * names the function but not the param or value.
	 */
	@Override
	public void alListenerf(int param, float value) {
		al.alListenerf(param, value);
		check("alListenerf");
	}
	@Override
	public void alListener3f(int param, float value1, float value2, float value3) {
		al.alListener3f(param, value1, value2, value3);
		check("alListener3f");
	}
	@Override
	public void alListenerfv(int param, FloatBuffer values) {
		al.alListenerfv(param, values);
		check("alListenerfv");
	}
	@Override
	public void alListenerfv(int param, float[] values, int values_offset) {
		al.alListenerfv(param, values, values_offset);
		check("alListenerfv");
	}
	@Override
	public void alListeneri(int param, int value) {
		al.alListeneri(param, value);
		check("alListeneri");
	}
	@Override
	public void alListener3i(int param, int value1, int value2, int value3) {
		al.alListener3i(param, value1, value2, value3);
		check("alListener3i");
	}
	@Override
	public void alListeneriv(int param, IntBuffer values) {
		al.alListeneriv(param, values);
		check("alListeneriv");
	}
	@Override
	public void alListeneriv(int param, int[] values, int values_offset) {
		al.alListeneriv(param, values, values_offset);
		check("alListeneriv");
	}
	/**
	 * Listener getters write into the caller's buffer or array; the written values are only worth
	 * reading when check returned without throwing.
	 */
	@Override
	public void alGetListenerf(int param, FloatBuffer value) {
		al.alGetListenerf(param, value);
		check("alGetListenerf");
	}
	@Override
	public void alGetListenerf(int param, float[] value, int value_offset) {
		al.alGetListenerf(param, value, value_offset);
		check("alGetListenerf");
	}
	@Override
	public void alGetListener3f(int param, FloatBuffer value1, FloatBuffer value2, FloatBuffer value3) {
		al.alGetListener3f(param, value1, value2, value3);
		check("alGetListener3f");
	}
	@Override
	public void alGetListener3f(int param, float[] value1, int value1_offset, float[] value2, int value2_offset, float[] value3, int value3_offset) {
		al.alGetListener3f(param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
		check("alGetListener3f");
	}
	@Override
	public void alGetListenerfv(int param, FloatBuffer values) {
		al.alGetListenerfv(param, values);
		check("alGetListenerfv");
	}
	@Override
	public void alGetListenerfv(int param, float[] values, int values_offset) {
		al.alGetListenerfv(param, values, values_offset);
		check("alGetListenerfv");
	}
	@Override
	public void alGetListeneri(int param, IntBuffer value) {
		al.alGetListeneri(param, value);
		check("alGetListeneri");
	}
	@Override
	public void alGetListeneri(int param, int[] value, int value_offset) {
		al.alGetListeneri(param, value, value_offset);
		check("alGetListeneri");
	}
	@Override
	public void alGetListener3i(int param, IntBuffer value1, IntBuffer value2, IntBuffer value3) {
		al.alGetListener3i(param, value1, value2, value3);
		check("alGetListener3i");
	}
	@Override
	public void alGetListener3i(int param, int[] value1, int value1_offset, int[] value2, int value2_offset, int[] value3, int value3_offset) {
		al.alGetListener3i(param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
		check("alGetListener3i");
	}
	@Override
	public void alGetListeneriv(int param, IntBuffer values) {
		al.alGetListeneriv(param, values);
		check("alGetListeneriv");
	}
	@Override
	public void alGetListeneriv(int param, int[] values, int values_offset) {
		al.alGetListeneriv(param, values, values_offset);
		check("alGetListeneriv");
	}
	/**
	 * Generated source names are written into sources by the wrapped call; when OpenAL cannot make
	 * n of them it sets an error and this throws, so the caller does not go on as if n sources
	 * exist.
	 */
	@Override
	public void alGenSources(int n, IntBuffer sources) {
		al.alGenSources(n, sources);
		check("alGenSources");
	}
	@Override
	public void alGenSources(int n, int[] sources, int sources_offset) {
		al.alGenSources(n, sources, sources_offset);
		check("alGenSources");
	}
	/**
	 * Deletion is checked too, so deleting a name that is not a source throws with AL_INVALID_NAME
	 * instead of passing unnoticed.
	 */
	@Override
	public void alDeleteSources(int n, IntBuffer sources) {
		al.alDeleteSources(n, sources);
		check("alDeleteSources");
	}
	@Override
	public void alDeleteSources(int n, int[] sources, int sources_offset) {
		al.alDeleteSources(n, sources, sources_offset);
		check("alDeleteSources");
	}
	/**
	 * A false answer and an error are kept apart: only a pending error throws, a plain false is
	 * returned.
	 */
	@Override
	public boolean alIsSource(int source) {
		return check(al.alIsSource(source), "alIsSource");
	}
	/**
	 * An invalid source name gives AL_INVALID_NAME and throws here; the message names alSourcef
	 * only, so a failing property is found through the stack trace.
	 */
	@Override
	public void alSourcef(int source, int param, float value) {
		al.alSourcef(source, param, value);
		check("alSourcef");
	}
	@Override
	public void alSource3f(int source, int param, float value1, float value2, float value3) {
		al.alSource3f(source, param, value1, value2, value3);
		check("alSource3f");
	}
	@Override
	public void alSourcefv(int source, int param, FloatBuffer values) {
		al.alSourcefv(source, param, values);
		check("alSourcefv");
	}
	@Override
	public void alSourcefv(int source, int param, float[] values, int values_offset) {
		al.alSourcefv(source, param, values, values_offset);
		check("alSourcefv");
	}
	@Override
	public void alSourcei(int source, int param, int value) {
		al.alSourcei(source, param, value);
		check("alSourcei");
	}
	@Override
	public void alSource3i(int source, int param, int value1, int value2, int value3) {
		al.alSource3i(source, param, value1, value2, value3);
		check("alSource3i");
	}
	@Override
	public void alSourceiv(int source, int param, IntBuffer values) {
		al.alSourceiv(source, param, values);
		check("alSourceiv");
	}
	@Override
	public void alSourceiv(int source, int param, int[] values, int values_offset) {
		al.alSourceiv(source, param, values, values_offset);
		check("alSourceiv");
	}
	/**
	 * Source getters fill the caller's buffer or array before check runs; when it throws, what the
	 * output holds is not to be relied on.
	 */
	@Override
	public void alGetSourcef(int source, int param, FloatBuffer value) {
		al.alGetSourcef(source, param, value);
		check("alGetSourcef");
	}
	@Override
	public void alGetSourcef(int source, int param, float[] value, int value_offset) {
		al.alGetSourcef(source, param, value, value_offset);
		check("alGetSourcef");
	}
	@Override
	public void alGetSource3f(int source, int param, FloatBuffer value1, FloatBuffer value2, FloatBuffer value3) {
		al.alGetSource3f(source, param, value1, value2, value3);
		check("alGetSource3f");
	}
	@Override
	public void alGetSource3f(int source, int param, float[] value1, int value1_offset, float[] value2, int value2_offset, float[] value3, int value3_offset) {
		al.alGetSource3f(source, param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
		check("alGetSource3f");
	}
	@Override
	public void alGetSourcefv(int source, int param, FloatBuffer values) {
		al.alGetSourcefv(source, param, values);
		check("alGetSourcefv");
	}
	@Override
	public void alGetSourcefv(int source, int param, float[] values, int values_offset) {
		al.alGetSourcefv(source, param, values, values_offset);
		check("alGetSourcefv");
	}
	@Override
	public void alGetSourcei(int source, int param, IntBuffer value) {
		al.alGetSourcei(source, param, value);
		check("alGetSourcei");
	}
	@Override
	public void alGetSourcei(int source, int param, int[] value, int value_offset) {
		al.alGetSourcei(source, param, value, value_offset);
		check("alGetSourcei");
	}
	@Override
	public void alGetSource3i(int source, int param, IntBuffer value1, IntBuffer value2, IntBuffer value3) {
		al.alGetSource3i(source, param, value1, value2, value3);
		check("alGetSource3i");
	}
	@Override
	public void alGetSource3i(int source, int param, int[] value1, int value1_offset, int[] value2, int value2_offset, int[] value3, int value3_offset) {
		al.alGetSource3i(source, param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
		check("alGetSource3i");
	}
	@Override
	public void alGetSourceiv(int source, int param, IntBuffer values) {
		al.alGetSourceiv(source, param, values);
		check("alGetSourceiv");
	}
	@Override
	public void alGetSourceiv(int source, int param, int[] values, int values_offset) {
		al.alGetSourceiv(source, param, values, values_offset);
		check("alGetSourceiv");
	}
	/**
	 * Playback control is checked per call, so playing a deleted source throws at once under
	 * alSourcePlay.
	 */
	@Override
	public void alSourcePlay(int source) {
		al.alSourcePlay(source);
		check("alSourcePlay");
	}
	@Override
	public void alSourceStop(int source) {
		al.alSourceStop(source);
		check("alSourceStop");
	}
	@Override
	public void alSourceRewind(int source) {
		al.alSourceRewind(source);
		check("alSourceRewind");
	}
	@Override
	public void alSourcePause(int source) {
		al.alSourcePause(source);
		check("alSourcePause");
	}
	/**
	 * Batch forms make one call for n sources and one check after it, so an error names the batch
	 * but not which source caused it.
	 */
	@Override
	public void alSourcePlayv(int n, IntBuffer sources) {
		al.alSourcePlayv(n, sources);
		check("alSourcePlayv");
	}
	@Override
	public void alSourcePlayv(int n, int[] sources, int sources_offset) {
		al.alSourcePlayv(n, sources, sources_offset);
		check("alSourcePlayv");
	}
	@Override
	public void alSourceStopv(int n, IntBuffer sources) {
		al.alSourceStopv(n, sources);
		check("alSourceStopv");
	}
	@Override
	public void alSourceStopv(int n, int[] sources, int sources_offset) {
		al.alSourceStopv(n, sources, sources_offset);
		check("alSourceStopv");
	}
	@Override
	public void alSourceRewindv(int n, IntBuffer sources) {
		al.alSourceRewindv(n, sources);
		check("alSourceRewindv");
	}
	@Override
	public void alSourceRewindv(int n, int[] sources, int sources_offset) {
		al.alSourceRewindv(n, sources, sources_offset);
		check("alSourceRewindv");
	}
	@Override
	public void alSourcePausev(int n, IntBuffer sources) {
		al.alSourcePausev(n, sources);
		check("alSourcePausev");
	}
	@Override
	public void alSourcePausev(int n, int[] sources, int sources_offset) {
		al.alSourcePausev(n, sources, sources_offset);
		check("alSourcePausev");
	}
	/**
	 * Queueing is checked as one step; a queue OpenAL rejects throws under alSourceQueueBuffers.
	 */
	@Override
	public void alSourceQueueBuffers(int source, int nb, IntBuffer buffers) {
		al.alSourceQueueBuffers(source, nb, buffers);
		check("alSourceQueueBuffers");
	}
	@Override
	public void alSourceQueueBuffers(int source, int nb, int[] buffers, int buffers_offset) {
		al.alSourceQueueBuffers(source, nb, buffers, buffers_offset);
		check("alSourceQueueBuffers");
	}
	/**
	 * Asking to unqueue more buffers than the source has processed sets AL_INVALID_VALUE, which
	 * throws here; the names written into buffers count only when no exception was thrown.
	 */
	@Override
	public void alSourceUnqueueBuffers(int source, int nb, IntBuffer buffers) {
		al.alSourceUnqueueBuffers(source, nb, buffers);
		check("alSourceUnqueueBuffers");
	}
	@Override
	public void alSourceUnqueueBuffers(int source, int nb, int[] buffers, int buffers_offset) {
		al.alSourceUnqueueBuffers(source, nb, buffers, buffers_offset);
		check("alSourceUnqueueBuffers");
	}
	/**
	 * Buffer names come back in buffers; a failed generation throws before the caller can use
	 * them.
	 */
	@Override
	public void alGenBuffers(int n, IntBuffer buffers) {
		al.alGenBuffers(n, buffers);
		check("alGenBuffers");
	}
	@Override
	public void alGenBuffers(int n, int[] buffers, int buffers_offset) {
		al.alGenBuffers(n, buffers, buffers_offset);
		check("alGenBuffers");
	}
	/**
	 * Deleting a buffer that a source still uses sets AL_INVALID_OPERATION in OpenAL, so through
	 * this wrapper it throws instead of leaving the buffer alive unnoticed.
	 */
	@Override
	public void alDeleteBuffers(int n, IntBuffer buffers) {
		al.alDeleteBuffers(n, buffers);
		check("alDeleteBuffers");
	}
	@Override
	public void alDeleteBuffers(int n, int[] buffers, int buffers_offset) {
		al.alDeleteBuffers(n, buffers, buffers_offset);
		check("alDeleteBuffers");
	}
	@Override
	public boolean alIsBuffer(int buffer) {
		return check(al.alIsBuffer(buffer), "alIsBuffer");
	}
	/**
	 * Format, size and sample rate are passed unchanged; when OpenAL refuses the upload, the error
	 * is raised here, at the upload, rather than at later playback.
	 */
	@Override
	public void alBufferData(int buffer, int format, Buffer data, int size, int samplerate) {
		al.alBufferData(buffer, format, data, size, samplerate);
		check("alBufferData");
	}
	@Override
	public void alBufferf(int buffer, int param, float value) {
		al.alBufferf(buffer, param, value);
		check("alBufferf");
	}
	@Override
	public void alBuffer3f(int buffer, int param, float value1, float value2, float value3) {
		al.alBuffer3f(buffer, param, value1, value2, value3);
		check("alBuffer3f");
	}
	@Override
	public void alBufferfv(int buffer, int param, FloatBuffer values) {
		al.alBufferfv(buffer, param, values);
		check("alBufferfv");
	}
	@Override
	public void alBufferfv(int buffer, int param, float[] values, int values_offset) {
		al.alBufferfv(buffer, param, values, values_offset);
		check("alBufferfv");
	}
	@Override
	public void alBufferi(int buffer, int param, int value) {
		al.alBufferi(buffer, param, value);
		check("alBufferi");
	}
	@Override
	public void alBuffer3i(int buffer, int param, int value1, int value2, int value3) {
		al.alBuffer3i(buffer, param, value1, value2, value3);
		check("alBuffer3i");
	}
	@Override
	public void alBufferiv(int buffer, int param, IntBuffer values) {
		al.alBufferiv(buffer, param, values);
		check("alBufferiv");
	}
	@Override
	public void alBufferiv(int buffer, int param, int[] values, int values_offset) {
		al.alBufferiv(buffer, param, values, values_offset);
		check("alBufferiv");
	}
	/**
	 * Buffer getters write into the caller's output before check runs, as the source and listener
	 * getters do.
	 */
	@Override
	public void alGetBufferf(int buffer, int param, FloatBuffer value) {
		al.alGetBufferf(buffer, param, value);
		check("alGetBufferf");
	}
	@Override
	public void alGetBufferf(int buffer, int param, float[] value, int value_offset) {
		al.alGetBufferf(buffer, param, value, value_offset);
		check("alGetBufferf");
	}
	@Override
	public void alGetBuffer3f(int buffer, int param, FloatBuffer value1, FloatBuffer value2, FloatBuffer value3) {
		al.alGetBuffer3f(buffer, param, value1, value2, value3);
		check("alGetBuffer3f");
	}
	@Override
	public void alGetBuffer3f(int buffer, int param, float[] value1, int value1_offset, float[] value2, int value2_offset, float[] value3, int value3_offset) {
		al.alGetBuffer3f(buffer, param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
		check("alGetBuffer3f");
	}
	@Override
	public void alGetBufferfv(int buffer, int param, FloatBuffer values) {
		al.alGetBufferfv(buffer, param, values);
		check("alGetBufferfv");
	}
	@Override
	public void alGetBufferfv(int buffer, int param, float[] values, int values_offset) {
		al.alGetBufferfv(buffer, param, values, values_offset);
		check("alGetBufferfv");
	}
	@Override
	public void alGetBufferi(int buffer, int param, IntBuffer value) {
		al.alGetBufferi(buffer, param, value);
		check("alGetBufferi");
	}
	@Override
	public void alGetBufferi(int buffer, int param, int[] value, int value_offset) {
		al.alGetBufferi(buffer, param, value, value_offset);
		check("alGetBufferi");
	}
	@Override
	public void alGetBuffer3i(int buffer, int param, IntBuffer value1, IntBuffer value2, IntBuffer value3) {
		al.alGetBuffer3i(buffer, param, value1, value2, value3);
		check("alGetBuffer3i");
	}
	@Override
	public void alGetBuffer3i(int buffer, int param, int[] value1, int value1_offset, int[] value2, int value2_offset, int[] value3, int value3_offset) {
		al.alGetBuffer3i(buffer, param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
		check("alGetBuffer3i");
	}
	@Override
	public void alGetBufferiv(int buffer, int param, IntBuffer values) {
		al.alGetBufferiv(buffer, param, values);
		check("alGetBufferiv");
	}
	/**
	 * The last overload, like every method here except alGetError, ends in a check, so the wrapper
	 * keeps no state between calls beyond the wrapped AL.
	 */
	@Override
	public void alGetBufferiv(int buffer, int param, int[] values, int values_offset) {
		al.alGetBufferiv(buffer, param, values, values_offset);
		check("alGetBufferiv");
	}
}
