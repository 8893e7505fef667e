// Stand-in for the phone's Nokia UI tone player (a device), which no registry serves: it keeps
// whether it is playing or stopped and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    private static final int STOPPED = 1;

    private boolean playing;

    /**
     * Data and type are ignored; no tone is ever built.
     */
    public Sound(byte[] data, int type) { }

    // A loop count of 0 plays for ever; either way the stand-in stays playing until stop.
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public int getState() {
        return playing ? SOUND_PLAYING : STOPPED;
    }
}
