package audio;

/**
 * Told when a clip is played, paused or stopped explicitly.
 */
public interface ClipListener {

	/**
	 * state is 1 for play, -1 for pause and 0 for stop.
	 */
	void explicitStateChange(Clip clip, byte state);
}
