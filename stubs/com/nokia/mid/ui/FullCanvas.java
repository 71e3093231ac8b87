// Stand-in for Nokia's UI API (not served by any registry): a Canvas that fills the whole
// screen, with the soft key codes that MicroEmulator's default device sends.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTKEY1=-6;
    public static final int KEY_SOFTKEY2=-7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
