package audio.midi;

import audio.MusicStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * A class for streaming/rendering MIDI files to PCM wave audio data using a
 * soundfont. Relies on a pool of at least two shared-access synthesizers,
 * allocating a new one if all are busy.
 * 
 * Call {@link #initialize(File, AudioFormat)} before trying to play MIDI music files.
 */
public class MidiMusicStream implements MusicStream {
    private static ArrayList<MidiSynth> synthPool;
    private static File sf2File;
    private static AudioFormat desiredFormat;

    /**
     * Runs before the constructor body, so constructing a stream before initialize() throws, and a
     * synth is claimed before the file is opened; the constructor releases it if that fails.
     */
    private MidiSynth mySynth = getFreeSynth();

    private AudioInputStream stream;
    private Sequence sequence;
    private int byteTime;
    private int bytesPerSecond;

    private int frameSize;

    double endTime;

    // all these have to be static, because we need to keep "global" synth
    // references so we can reuse previously streamed synths in subsequent
    // MidiMusicStream instances

    public synchronized static void initialize(File sf2File, AudioFormat desiredFormat) {
        // TODO: if already initialized, close pool and previous sf2/audioformat
        System.out.println("Initializing " + MidiSynth.class.getSimpleName() + " with: "
                + sf2File + "(exists=" + sf2File.exists() + ")");
        MidiMusicStream.sf2File = sf2File;
        MidiMusicStream.desiredFormat = desiredFormat;
        // The pool starts with two synths, each loading the soundbank; getFreeSynth adds more when
        // all are claimed, and none are ever removed.
        synthPool = new ArrayList<MidiSynth>();
        synthPool.add(new MidiSynth(sf2File, desiredFormat));
        synthPool.add(new MidiSynth(sf2File, desiredFormat));
    }

    public synchronized static boolean isInitialized() {
        return synthPool != null;
    }

    /**
     * Synchronized so two streams cannot claim the same synth between the isFree check and claim.
     */
    protected synchronized static MidiSynth getFreeSynth() {
        if (synthPool == null) {
            throw new RuntimeException("Must call " + MidiMusicStream.class.getSimpleName()
                    + ".initialize() before playing MIDI files!");
        }
        for (MidiSynth s : synthPool) {
            if (s.isFree()) {
                s.claim();
                return s;
            }
        }
        MidiSynth s = new MidiSynth(sf2File, desiredFormat);
        s.claim();
        synthPool.add(s);
        return s;
    }

    public MidiMusicStream(File file) throws IOException {

        try {
            this.sequence = MidiSystem.getSequence(file);

            stream = mySynth.getStream();
            mySynth.send(sequence);
            byteTime = 0;
            bytesPerSecond = (int) (stream.getFormat().getFrameSize() * stream.getFormat()
                    .getFrameRate());
            endTime = sequence.getMicrosecondLength() / 1000.0;

            // Bytes per frame, e.g. 2 channels of 16 bits gives 4.
            frameSize = stream.getFormat().getChannels()
                    * (stream.getFormat().getSampleSizeInBits() / 8);

        } catch (Exception e) {
            mySynth.release();
            throw new IOException(this + " could not open " + file.getAbsolutePath(), e);
        }
    }

    @Override
    public AudioFormat getFormat() {
        return stream.getFormat();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        // truncate len if the song will actually end during this play
        // of the buffer (since synth stream never returns -1)
        double writeMs = len * 1000.0 / bytesPerSecond;
        // Milliseconds already returned. With 16-bit stereo at 22050 Hz, bytesPerSecond is 88200,
        // so 8820 bytes is 100 ms.
        double lastTime = byteTime * 1000.0 / bytesPerSecond;
        if (lastTime + writeMs >= endTime) {
            writeMs = endTime - lastTime;
            len = (int)(writeMs * bytesPerSecond / 1000.0);
            // One frame or less left before endTime counts as the end of the song.
            if (len <= frameSize) {
                return -1;
            }
        }

        // read until synth starts streaming real data (leading frames are silent)
        int read;
        // On the first call only one frame is read at a time; the first non-silent frame stays in
        // buf and is returned as this read.
        if (byteTime == 0) {
            do {
                read = stream.read(buf, off, frameSize);
                if (read == -1) {
                    return -1;
                }
            } while (isZero(buf, off, frameSize));
        } else {
            read = stream.read(buf, off, len);
            if (read == -1) {
                return -1;
            }
        }

        // if no bytes were returned and the synth has passed the end of the
        // sequence, return -1 to signal end of stream
        if (read == 0) {
            // A zero-byte read ends the stream only once the synth has played past the sequence
            // length.
            if (mySynth.getMicrosecondPosition() >= sequence.getMicrosecondLength()) {
                return -1;
            }
        } else {
            byteTime += read;
        }
        return read;
    }

    private boolean isZero(byte[] buf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            if (buf[i] != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        // Returns the synth to the pool rather than closing it; release drops its pending events.
        mySynth.release();
    }
}
