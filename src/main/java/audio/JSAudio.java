/*
 * Keeps a registry of named JSClip objects and forwards playback, reverb, camera and pitch
 * settings to one JSAudioMixer thread created in the constructor. Clip operations and camera
 * updates travel as events queued on the mixer, which applies them at the start of its next mixed
 * block, while reverb and global frequency go straight into mixer fields. haltAll waits on a latch
 * until the mixer thread has halted every playing clip.
 */
package audio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.LineUnavailableException;

/**
 * JavaSound-based implementation of Audio. A daemon mixer thread repeatedly
 * streams the mixed data to a SourceDataLine.
 *
 * @see Audio
 */
public class JSAudio extends Audio {
  private JSAudioMixer mixer;
  /**
   * Holds only clips created with a non-null key; each access is under this object's monitor.
   */
  private HashMap<String, JSClip> soundsJ = new HashMap<>();

  public JSAudio(int frameRate, int bufferMultiplier) {
    try {
      System.out.println("Initializing JavaSound");
      mixer = new JSAudioMixer(frameRate, bufferMultiplier);
    } catch (LineUnavailableException e) {
      throw new RuntimeException("Could not create java sound output!", e);
    }
  }

  /* (non-Javadoc)
   * @see audio.Audio#getSoundClip(java.lang.String)
   */
  @Override
  synchronized JSClip getSoundClip(String name) {
    return soundsJ.get(name);
  }

  /* (non-Javadoc)
   * @see audio.Audio#deleteSound(java.lang.String)
   */
  @Override
  public synchronized void deleteSound(String name) {
    // Throws for an unknown name; dispose only queues a stop, so the clip may still be heard until
    // the mixer's next block.
    JSClip clip = soundsJ.get(name);
    if (clip == null)
      throw new RuntimeException("Cannot delete a sound that does not exist: " + name);

    clip.dispose();
    soundsJ.remove(name);
  }

  /**
   * Reaches only registered clips, queuing one stop per clip; stopAll instead halts every clip in
   * the mixer's playing list, keyed or not.
   */
  public synchronized void stopAllSounds() {
    Iterator<Map.Entry<String, JSClip>> it = soundsJ.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, JSClip> entry = it.next();
      JSClip clip = entry.getValue();
      clip.stop();
    }
  }

  /* (non-Javadoc)
   * @see audio.Audio#pauseAll()
   */
  @Override
  public Clip[] pauseAll() {
    return haltAll(true);
  }
  
  /* (non-Javadoc)
   * @see audio.Audio#stopAll()
   */
  @Override
  public void stopAll() {
    haltAll(false);
  }
  
  public Clip[] haltAll(boolean pause) {
    ArrayList<Clip> all = new ArrayList<>();
    CountDownLatch latch = new CountDownLatch(1);
    // Blocks until the mixer thread has put every playing clip into all and halted it; events are
    // then fired on this thread.
    mixer.enqueue(mixer.new HaltAll(all, latch, pause));
    
    try {
      latch.await();
    } catch (InterruptedException e) {
      System.err.println("Unexpected interrupt while pausing JSAudio");
      e.printStackTrace();
    }
    
    // -1 = paused, 0 = stopped
    byte fireState = pause ? (byte) -1 : (byte) 0;
    synchronized (all) {
      Clip[] clips = new Clip[all.size()];
      for (int i = 0; i < clips.length; i++) {
        clips[i] = all.get(i);
        clips[i].fireEvents(fireState);
      }
      return clips;
    }
  }

  /* (non-Javadoc)
   * @see audio.Audio#createClip(byte[], int, int, int, java.lang.String, int)
   */
  @Override
  public JSClip createClip(byte[] data, int channels, int bitsPerSample, int frameRate, String key, int flags) {
    JSClip clip = new JSClip(key, data, frameRate, bitsPerSample, channels, flags, mixer);
    // With a null key the clip is not registered, so deleteSound and stopAllSounds cannot reach
    // it.
    if (key != null) {
      synchronized (this) {
        soundsJ.put(key, clip);
      }
    }
    return clip;
  }

  @Override
  public synchronized void disposeAudio() {}
  
  @Override
  public void setReverb(float size, float intensity) {
    mixer.setReverb(size, intensity);
  }
  
  @Override
  public void cameraUpdated() {
    // Clones hand the mixer a snapshot, so later edits to the camera arrays reach it only on the
    // next call.
    mixer.enqueue(mixer.new Camera(
          camPos.clone(),
          camY.clone(),
          camSpeed.clone()));
  }

  @Override
  protected void constantsUpdated() { }
  
  /* (non-Javadoc)
   * @see audio.Audio#setGlobalFrequency(float)
   */
  @Override
  public void setGlobalFrequency(float f) {
    mixer.setGlobalFrequency(f);
  }
  
  JSAudioMixer getMixer() {
    return mixer;
  }
}
