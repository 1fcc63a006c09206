/*
 * Stand-in for the phone's com.nokia.mid.sound.Sound, which no registry serves.
 * The speaker is a device: the stand-in keeps the playing/stopped state and writes one
 * line for each tone played, named by the length of its data. The tone data is not decoded.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        state = SOUND_PLAYING;
        System.out.println("sound: tone of " + data.length + " bytes");
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
