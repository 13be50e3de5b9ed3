// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves:
// it holds the tune, its gain and its state; play and stop change the state (no audio device here).
package com.nokia.mid.sound;

public class Sound {
  public static final int FORMAT_TONE = 1;
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;

  private final byte[] data;
  private final int type;
  private int gain = 255;
  private int state = SOUND_STOPPED;

  public Sound(byte[] data, int type) {
    this.data = data;
    this.type = type;
  }

  public void setGain(int gain) {
    this.gain = gain < 0 ? 0 : gain > 255 ? 255 : gain;
  }

  /**
   * No audio plays and loop is ignored, unlike Nokia's Sound.
   */
  public void play(int loop) {
    state = SOUND_PLAYING;
  }

  public void stop() {
    state = SOUND_STOPPED;
  }
}
