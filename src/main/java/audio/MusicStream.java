package audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * PCM data of one music file, read by MusicState's loader.
 */
public interface MusicStream {

	AudioFormat getFormat();

	/**
	 * Returns the number of bytes read, or -1 at the end of the stream.
	 */
	int read(byte[] buf, int off, int len) throws IOException;

	void close() throws IOException;
}
