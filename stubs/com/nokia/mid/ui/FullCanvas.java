// Stand-in for the phone's Nokia UI full-screen canvas, which no registry serves: a plain MIDP 2.0
// Canvas that switches on full-screen mode, so the host's title and soft-key bars do not cut the
// game's 176x208 screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
