// Plain stand-in for the phone's 3D renderer (MascotCapsule micro3d v3),
// not the real library: written from the game's calls, with only the
// members the game uses.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

/**
 * The 3D renderer. This stand-in renders nothing: it only checks that
 * figures are rendered and flushed between bind and release.
 */
public class Graphics3D {
    private Graphics target;

    public Graphics3D() {
    }

    public void bind(Graphics g) {
        if (g == null) {
            throw new NullPointerException();
        }
        if (target != null) {
            throw new IllegalStateException("already bound");
        }
        target = g;
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
        if (figure == null || layout == null || effect == null) {
            throw new NullPointerException();
        }
        if (target == null) {
            throw new IllegalStateException("not bound");
        }
    }

    /**
     * Draws nothing in this stub, while the real flush puts rendered figures onto the bound
     * Graphics.
     */
    public void flush() {
        if (target == null) {
            throw new IllegalStateException("not bound");
        }
    }

    /** Unbinds; also accepted when nothing is bound. */
    public void release(Graphics g) {
        target = null;
    }

    public void dispose() {
        target = null;
    }
}
