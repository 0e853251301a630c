/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: only what the game
 * uses, a MIDP 2.0 Canvas that takes the whole screen (full screen mode).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are not refused here, unlike Nokia's FullCanvas, which throws.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
