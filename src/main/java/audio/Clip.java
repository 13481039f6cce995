package audio;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A sound made from PCM data, placed in 3D around the camera. Listeners are told of explicit
 * play, pause and stop.
 */
public abstract class Clip {

	public final String	name;
	/**
	 * Telling works on a snapshot, so a listener may remove itself while it is told.
	 */
	private final CopyOnWriteArrayList<ClipListener>	listeners	= new CopyOnWriteArrayList<>();

	public Clip(String name) {
		this.name	= name;
	}

	public abstract void setLooping(boolean looping);
	public abstract void play();
	public abstract void pause();
	public abstract void stop();

	/**
	 * speed is the velocity vector or null; frequency scales the pitch.
	 */
	public abstract void setSpeed(double[] speed, double frequency);
	public abstract double getFrequency();
	public abstract double[] getSpeed();

	/**
	 * A null position keeps the clip at the listener.
	 */
	public abstract void setPosition(double[] position, double gain);
	public abstract double getGain();
	public abstract double[] getPosition();

	public abstract float getMillisecondLength();

	/**
	 * The clone shares this clip's data, so both can play at once.
	 */
	@Override
	public abstract Clip clone();
	public abstract boolean isClone();
	public abstract void dispose();

	public abstract int getFrameRate();
	public abstract int getChannels();
	public abstract int getBitsPerSample();

	/**
	 * Only for clips made with Audio.EXPOSE_ARRAY; others throw UnsupportedOperationException.
	 */
	public abstract byte[] getData();

	public void addClipListener(ClipListener l) {
		listeners.add(l);
	}

	public void removeClipListener(ClipListener l) {
		listeners.remove(l);
	}

	/**
	 * state is 1 for play, -1 for pause and 0 for stop.
	 */
	protected void fireEvents(byte state) {
		for (ClipListener l : listeners)
			l.explicitStateChange(this, state);
	}
}
