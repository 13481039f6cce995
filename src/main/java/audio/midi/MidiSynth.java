/*
 * Wraps a software synthesizer loaded with an SF2 soundbank and exposes its rendered audio as a
 * PCM stream. An owner calls claim() to mark it busy, send() to schedule every non-meta event of a
 * sequence at absolute synth timestamps, reads the stream, then release() to drop pending events,
 * reset all 16 channels and mark it free again. The free flag is volatile, so a check from another
 * thread sees the latest claim or release.
 */
package audio.midi;

import com.sun.media.sound.SF2SoundbankReader;
import com.sun.media.sound.SoftMainMixer;
import com.sun.media.sound.SoftSynthesizer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.TreeMap;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

public class MidiSynth {

    volatile boolean free;
    SoftSynthesizer synth;
    Soundbank bank;
    AudioInputStream stream;
    AudioFormat desiredFormat;

    public MidiSynth(File sf2, AudioFormat desiredFormat) {
        this.free = true;
        try {
            if (desiredFormat == null) {
                // A null format falls back to 22.05 kHz signed 16-bit little-endian stereo, so
                // callers may pass null.
                desiredFormat = new AudioFormat(22050, 16, 2, true, false);
            }
            this.desiredFormat = desiredFormat;

            // The try-with-resources closes the soundbank file as soon as it has been parsed.
            try (FileInputStream in = new FileInputStream(sf2)) {
                bank = new SF2SoundbankReader().getSoundbank(in);
            }

            synth = new SoftSynthesizer();
            synth.loadAllInstruments(bank);
            // The synth renders into this pulled stream rather than a sound device, so its clock
            // advances only as the stream is read.
            stream = synth.openStream(desiredFormat, null);

        } catch (Exception e) {
            // TODO: cleanup
            throw new RuntimeException(e);
        }
    }

    public AudioInputStream getStream() {
        return stream;
    }

    /**
     * Example: 1000 ms at resolution 480 and 120 BPM gives 1000*480*120/60000 = 960 ticks;
     * ticksToMS(960, 480, 120) returns 1000.
     */
    public static long msToTicks(long ms, int resolution, float tempoInBPM) {
        return (long) (ms * resolution * tempoInBPM / 60000f);
    }

    public static long ticksToMS(long ticks, int resolution, float tempoInBPM) {
        return (long) (60000 * ticks / (resolution * tempoInBPM));
    }

    public void release() {
        // clear java sound midi event queue
        try {
            // Reflection reaches the mixer's private queue of timestamped messages, so events that
            // send() scheduled ahead and that have not yet played are discarded.
            Method getMainMixer = SoftSynthesizer.class.getDeclaredMethod("getMainMixer");
            getMainMixer.setAccessible(true);
            SoftMainMixer mainMixer = (SoftMainMixer) getMainMixer.invoke(this.synth);

            Field midimessages = SoftMainMixer.class.getDeclaredField("midimessages");
            midimessages.setAccessible(true);
            @SuppressWarnings("unchecked")
            TreeMap<Long, Object> messages = (TreeMap<Long, Object>) midimessages.get(mainMixer);
            messages.clear();

            Receiver recv = this.synth.getReceiver();
            ShortMessage message = new ShortMessage();
            // Controller 123 silences held notes, 121 resets controllers and 7 sets channel volume
            // to 100; timestamp -1 applies each immediately. The skip that follows discards 44100
            // rendered bytes so tails the messages did not cut are not heard.
            for (int ch = 0; ch < 16; ch++) {
                // all notes off
                message.setMessage(ShortMessage.CONTROL_CHANGE | ch, 123, 0);
                recv.send(message, -1);

                // reset all controllers
                message.setMessage(ShortMessage.CONTROL_CHANGE | ch, 121, 0);
                recv.send(message, -1);

                // full volume
                message.setMessage(ShortMessage.CONTROL_CHANGE | ch, 7, 100);
                recv.send(message, -1);
            }
            recv.close();

            // skip some rendered audio so we don't play anything oversustained where the above didn't reach
            stream.skip(44100L);

        } catch (Exception e) {
            // TODO: handle exceptions appropriately
            throw new RuntimeException(e);
        }

        // Only reached without an exception, so a failed release leaves the synth marked busy.
        this.free = true;
    }

    /**
     * Merges the tracks by taking the earliest pending event each round, with ties going to the
     * lowest track index, and returns the sequence length in seconds.
     */
    public double send(Sequence seq) {
        Receiver recv = null;
        try {
            recv = synth.getReceiver();
        } catch (MidiUnavailableException e) {
            // TODO: handle appropriately
            throw new RuntimeException(e);
        }
        float divtype = seq.getDivisionType();
        assert (seq.getDivisionType() == Sequence.PPQ);
        Track[] tracks = seq.getTracks();
        int[] trackspos = new int[tracks.length];
        // Default tempo of 500000 microseconds per quarter note, which is 120 BPM.
        int mpq = 500000;
        int seqres = seq.getResolution();
        long lasttick = 0;
        long curtime = 0;
        long start = synth.getMicrosecondPosition();

        while (true) {
            MidiEvent selevent = null;
            int seltrack = -1;
            for (int i = 0; i < tracks.length; i++) {
                int trackpos = trackspos[i];
                Track track = tracks[i];
                if (trackpos < track.size()) {
                    MidiEvent event = track.get(trackpos);
                    if (selevent == null || event.getTick() < selevent.getTick()) {
                        selevent = event;
                        seltrack = i;
                    }
                }
            }
            if (seltrack == -1) {
                break;
            }
            trackspos[seltrack]++;
            long tick = selevent.getTick();
            if (divtype == Sequence.PPQ) {
                // Example: 480 ticks at resolution 480 and mpq 500000 add 500000 microseconds; a
                // tempo event changes only later gaps, since its own gap was already added.
                curtime += ((tick - lasttick) * mpq) / seqres;
            } else {
                // For frame-based timing, divtype frames per second times resolution ticks per
                // frame: at 25 and 40, tick 500 is 500000 microseconds.
                curtime = (long) ((tick * 1000000.0) / (divtype * seqres));
            }
            lasttick = tick;
            MidiMessage msg = selevent.getMessage();
            if (msg instanceof MetaMessage) {
                if (divtype == Sequence.PPQ) {
                    if (((MetaMessage) msg).getType() == 0x51) {
                        byte[] data = ((MetaMessage) msg).getData();
                        // The three data bytes are combined big-endian into microseconds per
                        // quarter note.
                        mpq = ((data[0] & 0xff) << 16) | ((data[1] & 0xff) << 8) | (data[2] & 0xff);
                    }
                }
            } else {
                if (recv != null) {
                    // Timestamp is absolute synth time: the position at the start plus the event's offset.
                    recv.send(msg, start + curtime);
                }
            }
        }
        recv.close();
        // Example: a final curtime of 2500000 returns 2.5.
        return curtime / 1000000.0;
    }

    public boolean isFree() {
        return free;
    }

    /**
     * Not atomic with isFree(); MidiMusicStream pairs the two inside its synchronized
     * getFreeSynth().
     */
    public void claim() {
        this.free = false;
    }

    /**
     * send() reads this as the base that every event timestamp is offset from.
     */
    public long getMicrosecondPosition() {
        return synth.getMicrosecondPosition();
    }
}
