// Stand-in for Nokia's UI API (not served by any registry): the phone's tone player is a device,
// so this one takes the tone data, keeps none of it and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE=1;

    public Sound(byte[] data,int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
