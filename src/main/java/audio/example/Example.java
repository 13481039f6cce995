/*
 * Drives one backend from a command line: the whole sound file is loaded as one clip under the key
 * "sound", placed beside the camera and played, the music files play once from the chosen folder,
 * and a loop calls stepImpl SPS times a second for the given seconds plus one more.
 */
package audio.example;

import audio.ALAudio;
import audio.Audio;
import audio.Clip;
import audio.JSAudio;
import audio.midi.MidiMusicStream;

import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Uses the library as a game does:
 * <al|js> <seconds> <soundfont.sf2> <sound file> <music folder> <music file>...
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Audio audio = args[0].equals("al") ? new ALAudio() : new JSAudio(44100, 4);
		MidiMusicStream.initialize(new File(args[2]), null);

		System.out.println("Sound: " + args[3]);
		AudioInputStream in = AudioSystem.getAudioInputStream(new File(args[3]));
		AudioFormat format = in.getFormat();
		Clip clip = audio.createClip(in.readAllBytes(), format.getChannels(), format.getSampleSizeInBits(), (int)format.getSampleRate(), "sound", 0);
		audio.camPos	= new double[] {0, 0, 0};
		audio.cameraUpdated();
		clip.setPosition(new double[] {1, 2, 0}, 1);
		audio.setReverb(0.5f, 0.5f);
		clip.play();

		System.out.println("Music: " + Arrays.toString(Arrays.copyOfRange(args, 5, args.length)));
		Audio.MUSIC_DIRECTORY	= args[4];
		audio.playMusic(Arrays.copyOfRange(args, 5, args.length), -1, 1, 1);

		// For 3 seconds this is 180 steps; the loop runs 240, the extra second letting the fade
		// started at step 180 finish.
		int steps = (int)(Double.parseDouble(args[1]) * Audio.SPS);
		for (int step = 0; step < steps + Audio.SPS; step++) {
			if (step == Audio.SPS / 2) {
				System.out.println("Clone of the sound");
				audio.getClip("sound").clone().play();
			}
			if (step == steps) {
				System.out.println("Music fades out");
				audio.stopMusic(Audio.SPS);
			}
			audio.stepImpl();
			// 1000 / 60 truncates to 16 ms, so the loop runs slightly faster than real time.
			Thread.sleep(1000 / Audio.SPS);
		}
		audio.disposeAudio();
	}
}
