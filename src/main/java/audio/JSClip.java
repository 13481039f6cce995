/*
 * Holds one clip's sample data and format with two copies of its settings: client fields, written
 * on the caller's thread and returned by the getters, and plain fields, which the mixer thread
 * updates when it runs the events each setter queues. The mixer also derives fGain, fPan,
 * fFrequency and the direction sl from those settings and the camera, and links playing clips
 * through listNext and listPrev. Because of the queue, a getter reflects a setter at once while
 * the audible change comes with the mixer's next block.
 */
package audio;

import java.util.Arrays;

public class JSClip extends Clip {
  final int frameRate;
  final int bitsPerSample;
  final int channels;  // 1 or 2
  final byte[] dataArray;
  final int numFrames;
  final double stdFrequency;
  
  private final JSAudioMixer mixer;

  /**
   * Fractional read position in frames, advanced by the mixer; its truncated value picks the frame
   * read.
   */
  double currentFramePos;
  byte state;  // 1 = playing, 0 = stopped, -1 = paused
  boolean isLooping;
  boolean clientIsLooping;
  
  double frequency;
  double clientFrequency;
  
  double gain;
  double clientGain;
  
  JSClip listNext;
  JSClip listPrev;
  
  private JavaSoundStopListener stopListener;
  private boolean isClone;
  
  double[] position;
  double[] clientPosition;
  
  double[] velocity;
  double[] clientVelocity;
  
  /**
   * Values the mixer actually uses: the unit direction from camera to source, then step, gain and
   * pan; sl is null while no position applies.
   */
  double[] sl;
  double fFrequency;
  double fGain;
  double fPan;
  
  final int flags;
  
  public JSClip(String name, byte[] dataArray, int frameRate, int bitsPerSample, int channels, int flags, JSAudioMixer mixer) {
    super(name);
    // For 16-bit stereo a frame is 4 bytes, so a 4000-byte array gives numFrames 1000.
    int bytesPerFrame = bitsPerSample * channels / 8;
    assert (dataArray.length % bytesPerFrame) == 0
             : "Error in generating sound \"" + name + "\": data array length must be a multiple of: "
                + bytesPerFrame + ", got: " + dataArray.length; 
    this.flags = flags;
    this.channels = channels;
    this.dataArray = dataArray;
    this.frameRate = frameRate;
    this.bitsPerSample = bitsPerSample;
    this.numFrames = (dataArray.length * 8) / channels / bitsPerSample;
    this.mixer = mixer;
    
    // Step per output frame at pitch 1; a 48000 Hz clip on a 44100 Hz mixer gives about 1.088.
    stdFrequency = (double)frameRate / mixer.frameRate;
    
    clientGain = 1;
    gain = clientGain;
    
    clientFrequency = 1;
    frequency = clientFrequency * stdFrequency;
    
    clientPosition = null;
    position = clientPosition;
    
    clientVelocity = null;
    velocity = clientVelocity;
    
    fGain = gain;
    fPan = 0;
    fFrequency = frequency;
    
    currentFramePos = 0;
    state = 0;
    clientIsLooping = false;
    isLooping = clientIsLooping;
    listNext = null;
    listPrev = null;
    
    isClone = false;
  }
  
  /* (non-Javadoc)
   * @see audio.Clip#clone()
   */
  @Override
  public JSClip clone() {
    // The copy shares the same data array and replays the client settings through the setters, so
    // they reach the mixer as queued events; play state and read position start fresh.
    JSClip c = new JSClip(name + '*', dataArray, frameRate, bitsPerSample, channels, flags, mixer);
    c.setLooping(clientIsLooping);
    c.setPosition(clientPosition, clientGain);
    c.setSpeed(clientVelocity, clientFrequency);
    c.isClone = true;
    return c;
  }

  /* (non-Javadoc)
   * @see audio.Clip#play()
   */
  @Override
  public void play() {
    // fireEvents is called at once on the caller's thread, before the mixer has run the queued
    // Play.
    mixer.enqueue(mixer.new Play(this));
    fireEvents((byte) 1);
  }
  
  /* (non-Javadoc)
   * @see audio.Clip#setLooping(boolean)
   */
  @Override
  public void setLooping(boolean looping) {
    // The getter sees the new value at once; the mixer's isLooping changes when the event runs.
    this.clientIsLooping = looping;
    mixer.enqueue(mixer.new SetLooping(this, looping));
  }
  
  public boolean isLooping() {
    return clientIsLooping;
  }
  
  /* (non-Javadoc)
   * @see audio.Clip#pause()
   */
  @Override
  public void pause() {
    mixer.enqueue(mixer.new Halt(this, true));
    fireEvents((byte) -1);
  }
  
  /* (non-Javadoc)
   * @see audio.Clip#stop()
   */
  @Override
  public void stop() {
    mixer.enqueue(mixer.new Halt(this, false));
    fireEvents((byte) 0);
  }
  
  /* (non-Javadoc)
   * @see audio.Clip#setSpeed(double[], double)
   */
  @Override
  public void setSpeed(double[] speed, double frequency) {
    // Copied so later edits to the caller's array do not reach the clip; getSpeed returns this
    // stored copy itself.
    this.clientVelocity = speed == null ? null : speed.clone();
    this.clientFrequency = frequency;
    assert speed == null || speed.length >= 3
            : "Speed must be null or 3+ element vector, got: " + Arrays.toString(speed);
    assert frequency >= 0
            : "Frequency must be non-negative, got: " + frequency;
    // The mixer multiplies the pitch by stdFrequency and, with a velocity, applies Doppler from
    // the camera.
    mixer.enqueue(mixer.new Speed(this, clientVelocity, clientFrequency));
  }
  
  /* (non-Javadoc)
   * @see audio.Clip#getSpeed()
   */
  @Override
  public double[] getSpeed() {
    return clientVelocity;
  }
  
  /* (non-Javadoc)
   * @see audio.Clip#getFrequency()
   */
  @Override
  public double getFrequency() {
    return clientFrequency;
  }
  
  /* (non-Javadoc)
   * @see audio.Clip#setPosition(double[], double)
   */
  @Override
  public void setPosition(double[] position, double gain) {
    // As in setSpeed the vector is copied; a null position makes the clip non-spatial and centred.
    this.clientPosition = position == null ? null : position.clone();
    this.clientGain = gain;
    assert position == null || position.length >= 3
            : "Position must be null or 3+ element vector, got: " + Arrays.toString(position);
    assert gain >= 0
            : "Gain must be non-negative, got: " + gain;
    mixer.enqueue(mixer.new Position(this, clientPosition, clientGain));
  }
  
  /* (non-Javadoc)
   * @see audio.Clip#getPosition()
   */
  @Override
  public double[] getPosition() {
    return clientPosition;
  }
  
  /* (non-Javadoc)
   * @see audio.Clip#getGain()
   */
  @Override
  public double getGain() {
    return clientGain;
  }
  
  /* (non-Javadoc)
   * @see audio.Clip#getMillisecondLength()
   */
  @Override
  public float getMillisecondLength() {
    int bytesPerFrame = bitsPerSample * channels / 8;
    // Integer division truncates to whole frames first; 88200 bytes of 16-bit stereo at 22050 Hz
    // give 22050 frames, 1000 ms.
    return 1000f * (dataArray.length / bytesPerFrame) / frameRate;
  }

  /* (non-Javadoc)
   * @see audio.Clip#dispose()
   */
  @Override
  public void dispose() {
    // Only queues a stop; the data array is kept and play still works afterwards.
    mixer.enqueue(mixer.new Halt(this, false));
  }
  
  /**
   * Set a listener to be notified when the JavaSound playback mixer stops this
   * clip because it reached its end and is not set to loop.
   *
   * @param l The JavaSoundStopListener to call when this clip stops.
   */
  public synchronized void setStopListener(JavaSoundStopListener l) {
    // Synchronized because the mixer thread reads the listener through getStopListener when the
    // clip ends.
    stopListener = l;
  }
  
  /**
   *  <p>The JavaSound system allows only one JavaSoundStopListener per Clip.
   *
   *  @see #setStopListener(JavaSoundStopListener)
   *
   *  @return the current JavaSoundStopListener of this sound, or null if no listener is set.
   */
  public synchronized JavaSoundStopListener getStopListener() {
    return stopListener;
  }

  /* (non-Javadoc)
   * @see audio.Clip#isClone()
   */
  @Override
  public boolean isClone() {
    return isClone;
  }

  /* (non-Javadoc)
   * @see audio.Clip#getFrameRate()
   */
  @Override
  public int getFrameRate() {
    return frameRate;
  }

  /* (non-Javadoc)
   * @see audio.Clip#getChannels()
   */
  @Override
  public int getChannels() {
    return channels;
  }

  /* (non-Javadoc)
   * @see audio.Clip#getBitsPerSample()
   */
  @Override
  public int getBitsPerSample() {
    return bitsPerSample;
  }

  /* (non-Javadoc)
   * @see audio.Clip#getData()
   */
  @Override
  public byte[] getData() {
    // The array is handed out only when EXPOSE_ARRAY was set at creation, and callers then share
    // the buffer the mixer reads.
    if ((flags & Audio.EXPOSE_ARRAY) == 0)
      throw new UnsupportedOperationException("Cannot get data array from " + this
          + " because it does not have the EXPOSE_ARRAY flag");
    return dataArray;
  }
}
