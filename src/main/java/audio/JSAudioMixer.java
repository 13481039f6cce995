/*
 * Mixes every playing clip into signed 16-bit little-endian stereo on a daemon thread and writes
 * each block of frameLag frames to a SourceDataLine. Clip and camera changes arrive as Event
 * objects, which the mixer thread drains under this object's lock at the start of each block;
 * playing clips form a doubly linked list through listNext and listPrev headed by listFirst. For
 * each output frame write() sums the clips at their fractional read positions with gain and pan,
 * adds a three-tap reverb read from older frames in the ring buffer buf, and scales by a
 * compressor that cuts on overflow and slowly recovers.
 */
package audio;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class JSAudioMixer extends Thread {
  /**
   * Runs on the mixer thread from pollEvents, so its changes land between mixed blocks, never
   * inside one.
   */
  public abstract class Event {
    abstract void execute();
  }
  
  public class Play extends Event {
    private final JSClip clip;
    
    public Play (JSClip clip) {
      this.clip = clip;
    }

    @Override
    void execute() {
      playNow(clip);
    }
  }
  
  public class SetLooping extends Event {
    private final JSClip clip;
    private final boolean looping;
    
    public SetLooping(JSClip clip, boolean looping) {
      this.clip = clip;
      this.looping = looping;
    }

    @Override
    void execute() {
      clip.isLooping = looping;
    }
  }
  
  public class Halt extends Event {
    private final JSClip clip;
    private final boolean pause;
    
    public Halt(JSClip clip, boolean pause) {
      this.clip = clip;
      this.pause = pause;
    }
    
    @Override
    void execute() {
      haltNow(clip, pause);
    }
  }
  
  public class Speed extends Event {
    private final JSClip clip;
    private final double[] velocity;
    private final double frequency;
    
    public Speed(JSClip clip, double[] velocity, double pitch) {
      this.clip = clip;
      this.velocity = velocity;
      this.frequency = pitch;
    }
    
    @Override
    void execute() {
      clip.velocity = velocity;
      // stdFrequency already maps the clip's rate to the mixer's; a 22050 Hz clip on a 44100 Hz
      // mixer at pitch 1 steps 0.5 frames per output frame.
      clip.frequency = clip.stdFrequency * frequency;
      // Without a velocity no Doppler shift applies; otherwise updateDoppler needs clip.sl, which
      // updatePosition sets.
      if (velocity == null) {
        clip.fFrequency = clip.frequency;
      } else {
        updateDoppler(clip);
      }
    }
  }
  
  public class Position extends Event {
    private final JSClip clip;
    private final double[] position;
    private final double gain;
    
    public Position(JSClip clip, double[] position, double gain) {
      this.clip = clip;
      this.position = position;
      this.gain = gain;
    }
    
    @Override
    void execute() {
      clip.position = position;
      clip.gain = gain;
      // A null position makes the clip non-spatial: the direction is cleared, the gain applies
      // unattenuated and the clip is centred.
      if (position == null) {
        clip.sl = null;
        clip.fGain = gain;
        clip.fPan = 0;
      } else {
        updatePosition(clip);
      }
    }
  }
  
  public class HaltAll extends Event {
    private final ArrayList<Clip> allClips;
    private final CountDownLatch latch;
    private final boolean pause;
    
    public HaltAll(ArrayList<Clip> allClips, CountDownLatch latch, boolean pause) {
      this.allClips = allClips;
      this.latch = latch;
      this.pause = pause;
    }
    
    @Override
    void execute() {
      // Locked so the caller, which reads the list under the same lock after the latch, sees every
      // added clip.
      synchronized (allClips) {
        JSClip c = listFirst;
        while (c != null) {
          allClips.add(c);
          // Saved first because haltNow clears listNext.
          JSClip next = c.listNext;
          haltNow(c, pause);
          c = next;
        }
      }
      // Released only after every clip is halted, waking the thread in JSAudio.haltAll.
      latch.countDown();
    }
  }
  
  public class Camera extends Event {
    private final double[] pos, y, speed;
    
    public Camera(double[] pos, double[] y, double[] speed) {
      this.pos = pos;
      this.y = y;
      this.speed = speed;
    }
    
    @Override
    void execute() {
      // Copies into the mixer's own arrays, then re-derives gain, pan and Doppler for each playing
      // clip with a position, since all depend on the camera.
      System.arraycopy(pos, 0, camPos, 0, 3);
      System.arraycopy(y, 0, camY, 0, 3);
      System.arraycopy(speed, 0, camSpeed, 0, 3);
      for (JSClip c = listFirst; c != null; c = c.listNext) {
        if (c.position != null)  {
          updatePosition(c);
          if (c.velocity != null)
            updateDoppler(c);
        }
      }
    }
  }
  
  private double[] camPos = new double[3];
  private double[] camY = new double[3];
  private double[] camSpeed = new double[3];
  
  /**
   * Longest reverb delay the ring buffer must hold, in milliseconds; it sizes nOldBuffers.
   */
  private final int MAX_DELAY_MS = 500;
  private final int[] buf;
  /**
   * Start, in ints, of the block being mixed in the ring buffer buf; advances by bufLength per
   * block and wraps to 0.
   */
  private int currentBufIndex;

  private final int nOldBuffers;
  private final int bufLength;
  private volatile float reverbSize;
  private volatile float reverbDecay;
  /**
   * Fixed-point output scale where 0x1000 is unity.
   */
  private short compressor;
  
  /**
   * Head of the playing list; every clip in it has state 1.
   */
  private JSClip listFirst;
  /**
   * Cursor of the mixing loop, a field so haltNow can move it past a clip removed mid-loop.
   */
  private JSClip currentClip;
  
  Queue<Event> eventQueue;
  SourceDataLine line;
  AudioFormat format;
  long totalBufferFrames;
  int bufByteSize;
  int frameLag;
  int frameRate;
  int bitsPerSample;
  int channels;
  float globalFrequency;
  
  public JSAudioMixer(int sampleRate,
                      int bufferMultiplier)
                                        throws LineUnavailableException {

    this.frameRate = sampleRate;
    this.bitsPerSample = 16;
    this.channels = 2;
    eventQueue = new LinkedList<>();
    listFirst = null;
    
    format = new AudioFormat(sampleRate, bitsPerSample, channels, true, false);
    line = AudioSystem.getSourceDataLine(format);
    bufByteSize = 1024 * bufferMultiplier;
    // With bufferMultiplier 4: bufByteSize 4096 bytes, frameLag 1024 frames, bufLength 2048 ints;
    // at 44100 Hz MAX_DELAY_FRAMES is 22050, nOldBuffers 22, and buf holds 23 blocks, 47104 ints,
    // enough history for the 500 ms tap at reverb size 1.
    frameLag = bufByteSize * 8 / bitsPerSample / channels;
    int MAX_DELAY_FRAMES = (int)Math.ceil(MAX_DELAY_MS * sampleRate / 1e3);
    nOldBuffers = 1 + MAX_DELAY_FRAMES / frameLag;
    bufLength = frameLag * channels;
    buf = new int[bufLength * (nOldBuffers + 1)];
    this.currentBufIndex = 0;
    compressor = 0x1000;
    reverbSize = 1f;
    reverbDecay = 0f;
    globalFrequency = 1f;
    
    line.open(format, bufByteSize);
    line.start();
    totalBufferFrames = 0;
    // Every field is set before start() because run() begins mixing at once; as a daemon the
    // thread does not keep the JVM alive.
    setDaemon(true);
    start();
  } 

  /* (non-Javadoc)
   * @see java.lang.Thread#run()
   */
  @Override
  public void run() {
    // Pacing comes from line.write, which blocks while the line's buffer is full.
    while (true) {
      write();
    }
  }
  
  /**
   * Holds the same lock as enqueue because the LinkedList queue is not thread-safe.
   */
  synchronized void pollEvents() {
    Event event;
    while ((event = eventQueue.poll()) != null) {
      event.execute();
    }
  }
  
  private void write() {
    pollEvents();

    final int currentBufEndIndex = currentBufIndex + bufLength;

    // Read once so the reverb settings cannot change partway through a block.
    float size = reverbSize;
    float decay = reverbDecay;

    // Each tap points back from the block start: the constant times size is a delay in
    // milliseconds, converted to frames, then ints; for size 1 at 44100 Hz, (int)(85.600006 *
    // 44100) / 1000 is 3774 frames, 7548 ints back. Adding buf.length before the modulo keeps the
    // index non-negative while the delay fits in the ring.
    int ldelay0 = (currentBufIndex + buf.length - channels * ((int)(85.600006f * size * frameRate) / 1000)) % buf.length;
    int rdelay0 = (currentBufIndex + buf.length - channels * ((int)(88.05f * size * frameRate) / 1000)) % buf.length;
    float decay0 = decay / 9f;
    int ldelay1 = (currentBufIndex + buf.length - channels * ((int)(305.59998f * size * frameRate) / 1000)) % buf.length;
    int rdelay1 = (currentBufIndex + buf.length - channels * ((int)(325.6f * size * frameRate) / 1000)) % buf.length;
    float decay1 = decay / 8f;
    int ldelay2 = (currentBufIndex + buf.length - channels * ((int)(500f * size * frameRate) / 1000)) % buf.length;
    int rdelay2 = (currentBufIndex + buf.length - channels * ((int)(490.65f * size * frameRate) / 1000)) % buf.length;
    float decay2 = decay / 15f;

    int i = currentBufIndex;
    while (i < currentBufEndIndex) {
      // Cleared first because the slots still hold the frame mixed one full ring earlier.
      buf[i] = 0;
      buf[i + 1] = 0;

      currentClip = listFirst;
      while (currentClip != null) {
        int value;
        byte[] add = currentClip.dataArray;
        // Byte offset of the frame at the truncated read position; 16-bit stereo at position 10.7
        // reads bytes 40 to 43.
        int pos = currentClip.bitsPerSample / 8 * currentClip.channels * ((int) currentClip.currentFramePos);
        if (currentClip.bitsPerSample == 16) {
          value = joinShort(add[pos + 1], add[pos + 0]);
        } else { // bitsPerSample == 8
          // Unsigned 8-bit sample shifted to signed 16-bit: 0 becomes -32768, 128 becomes 0, 255
          // becomes 32512.
          value = ((int)add[pos + 0] & 0xFF) * 256 - 32768;
        }
        // Positive pan attenuates the left side; at fPan 0.5 the left gets half the gain and the
        // right the full gain, and negative pan does the reverse.
        buf[i] += (int)(currentClip.fGain * value * (currentClip.fPan > 0.0 ? 1 - currentClip.fPan : 1));

        // A mono clip reuses the left value for the right channel.
        if (currentClip.channels == 2) {
          if (currentClip.bitsPerSample == 16) {
            value = joinShort(add[pos + 3], add[pos + 2]);
          } else { // bitsPerSample == 8
            value = ((int)add[pos + 1] & 0xFF) * 256 - 32768;
          }
        }
        buf[i + 1] += (int)(currentClip.fGain * value * (currentClip.fPan > 0.0 ? 1 : 1 + currentClip.fPan));
        // Fractional step, resampling by truncation; fFrequency already folds in the rate ratio,
        // pitch and Doppler.
        currentClip.currentFramePos += currentClip.fFrequency * globalFrequency;

        assert currentClip.state == 1
                : "Sound cannot be in list after being stopped!";
        // Past the end a looping clip restarts at 0, dropping any fractional overshoot; otherwise
        // haltNow unlinks it and moves currentClip to its successor, so no advance is done here.
        if (currentClip.currentFramePos >= currentClip.numFrames) {
          if (currentClip.isLooping) {
            currentClip.currentFramePos = 0;
            currentClip = currentClip.listNext;
          } else {
            JSClip stopped = currentClip;
            haltNow(currentClip, false);
            // The listener runs on the mixer thread in the middle of a frame, so a slow listener
            // delays the output.
            JavaSoundStopListener listener = stopped.getStopListener();
            if (listener != null)
              listener.endOfClip(this, stopped);
          }
        } else {
          currentClip = currentClip.listNext;
        }
      }

      // The left output draws on the right channel at the first tap and the left at the others,
      // the right output the reverse; taps read already scaled outputs, so echoes recirculate.
      buf[i] += (int)(buf[ldelay0 + 1] * decay0 + buf[ldelay1] * decay1 + buf[ldelay2] * decay2);
      buf[i + 1] += (int)(buf[rdelay0] * decay0 + buf[rdelay1 + 1] * decay1 + buf[rdelay2 + 1] * decay2);

      // A sum beyond a short cuts the scale so that sample just fits: 0x07FFF000 is 32767 *
      // 0x1000, so a sum of 65534 gives 2048, halving the output; 0xF8000000 is -32768 * 0x1000
      // for the negative side.
      if (buf[i] > Short.MAX_VALUE) {
        compressor = (short)Math.min(compressor, 0x07FFF000 / buf[i]);
      }
      if (buf[i] < Short.MIN_VALUE) {
        compressor = (short)Math.min(compressor, 0xF8000000 / buf[i]);
      }
      if (buf[i + 1] > Short.MAX_VALUE) {
        compressor = (short)Math.min(compressor, 0x07FFF000 / buf[i + 1]);
      }
      if (buf[i + 1] < Short.MIN_VALUE) {
        compressor = (short)Math.min(compressor, 0xF8000000 / buf[i + 1]);
      }

      buf[i] = buf[i] * compressor / 0x1000;
      buf[i + 1] = buf[i + 1] * compressor / 0x1000;
      // Recovery: with stereo this is every 8 frames, so climbing from 2048 back to unity takes
      // 2048 steps, 16384 frames.
      if (compressor < 0x1000 && i % 16 == 0) {
        compressor++;
      }
      i += channels;
      ldelay0 = (ldelay0 + channels) % buf.length;
      rdelay0 = (rdelay0 + channels) % buf.length;
      ldelay1 = (ldelay1 + channels) % buf.length;
      rdelay1 = (rdelay1 + channels) % buf.length;
      ldelay2 = (ldelay2 + channels) % buf.length;
      rdelay2 = (rdelay2 + channels) % buf.length;
    }

    totalBufferFrames += frameLag;

    // Packs the block as little-endian 16-bit bytes to match the line's format; buf keeps the
    // block as reverb history.
    byte[] bytes = new byte[bufLength * 2];
    for (int k = 0; k < bufLength; k++) {
      bytes[k * 2] = (byte)(buf[currentBufIndex + k] & 255);
      bytes[k * 2 + 1] = (byte)((buf[currentBufIndex + k] & 0xff00) >> 8);
    }
    currentBufIndex = currentBufEndIndex % buf.length;
    line.write(bytes, 0 , bytes.length);
  }
  
  private void playNow(JSClip clip) {
    // gain and pan for where the camera is now
    if (clip.position != null)
      updatePosition(clip);
    // a paused clip resumes where it was, anything else restarts
    if (clip.state != -1)
      clip.currentFramePos = 0;
    
    // Only a clip not already playing is linked in at the head, so replaying a playing clip
    // rewinds it without inserting it twice.
    if (clip.state != 1) {
      clip.state = 1;
      if (listFirst != null)
        listFirst.listPrev = clip;
      clip.listNext = listFirst;
      listFirst = clip;
    }
  }

  private void haltNow(JSClip clip, boolean pause) {
    // State -1 is set only for a playing clip; pausing a paused or stopped clip leaves it stopped,
    // so a later play starts from frame 0.
    boolean playing = (clip.state == 1);
    if (pause && playing) {
      clip.state = -1;
    } else {
      clip.state = 0;
    }

    // Only playing clips are in the list, so others need no unlinking.
    if (playing) {
      if (clip == listFirst) {
        listFirst = clip.listNext;
        if (listFirst != null)
          listFirst.listPrev = null;
      } else {
        if (clip.listPrev != null)
          clip.listPrev.listNext = clip.listNext;
        if (clip.listNext != null)
          clip.listNext.listPrev = clip.listPrev;
      }
      JSClip nextClip = clip.listNext;
      clip.listNext = null;
      clip.listPrev = null;

      // Lets the write() loop continue with the successor when the clip being mixed is halted.
      if (currentClip == clip)
        currentClip = nextClip;
    }
  }

  private void updatePosition(JSClip clip) {
    // sl becomes the unit vector from the camera to the source; a source within 1e-4 of the camera
    // gets the fixed direction +z instead of a division by zero.
    clip.sl = clip.position.clone();
    clip.sl[0] -= camPos[0];
    clip.sl[1] -= camPos[1];
    clip.sl[2] -= camPos[2];
    double len = Math.sqrt(clip.sl[0] * clip.sl[0] + clip.sl[1] * clip.sl[1] + clip.sl[2] * clip.sl[2]);
    if (Math.abs(len) < 1e-4) {
      clip.sl[0] = 0;
      clip.sl[1] = 0;
      clip.sl[2] = 1;
    } else {
      clip.sl[0] /= len;
      clip.sl[1] /= len;
      clip.sl[2] /= len;
    }
    clip.fGain = Audio.getAttenuation(clip.position, clip.gain, camPos);

    // Pan is the projection of that direction onto camY times 0.75, so for a unit camY it stays
    // within -0.75 to 0.75 and neither side falls silent.
    double sldy = clip.sl[0] * camY[0] + clip.sl[1] * camY[1] + clip.sl[2] * camY[2];
    clip.fPan = sldy * .75;
  }

  private void updateDoppler(JSClip clip) {
    // sl is null until a position is processed; no shift is computed and fFrequency keeps its last
    // value.
    if (clip.sl == null) {
      System.err.println("Warning: " + clip + " has velocity but no position...");
    } else {
      // sl points from the listener to the source, so the speeds along the direction from the
      // source to the listener are the negated projections on sl.
      double vls = -(clip.sl[0] * camSpeed[0] + clip.sl[1] * camSpeed[1] + clip.sl[2] * camSpeed[2]);
      double vss = -(clip.sl[0] * clip.velocity[0] + clip.sl[1] * clip.velocity[1] + clip.sl[2] * clip.velocity[2]);
      // Clamping just below the speed of sound keeps both factors positive; a source closing at a
      // tenth of that speed on a still listener raises the step by 1/0.9, about 11%.
      vls = Math.min(vls, Audio.SPEED_OF_SOUND - 1e-4);
      vss = Math.min(vss, Audio.SPEED_OF_SOUND - 1e-4);
      clip.fFrequency = Math.max(1e-4, clip.frequency * (Audio.SPEED_OF_SOUND - vls) / (Audio.SPEED_OF_SOUND - vss));
    }
  }
  
  /**
   * Masks both bytes so sign extension of lsb cannot set the high bits.
   */
  public static short joinShort(byte msb, byte lsb) {
    return (short)((msb & 255) << 8 | lsb & 255);
  }
  
  /**
   * Callable from any thread; the event runs at the start of the next mixed block.
   */
  public synchronized void enqueue(Event event) {
    eventQueue.offer(event);
  }
  
  /**
   * Applied without an event; write() picks the values up at its next block.
   */
  public synchronized void setReverb(float size, float intensity) {
    reverbSize = size;
    reverbDecay = intensity;
  }
  
  public synchronized void setGlobalFrequency(float f) {
    globalFrequency = f;
  }
  
}
