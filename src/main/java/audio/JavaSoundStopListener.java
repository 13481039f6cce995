package audio;

/**
 * Told on the mixer thread when a JSClip that does not loop reaches its end.
 */
public interface JavaSoundStopListener {
  void endOfClip(JSAudioMixer mixer, JSClip clip);
}
