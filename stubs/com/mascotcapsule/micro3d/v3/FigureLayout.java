// Plain stand-in for the phone's 3D renderer (MascotCapsule micro3d v3),
// not the real library: written from the game's calls, with only the
// members the game uses.
package com.mascotcapsule.micro3d.v3;

/** Where and how figures are placed: a transform, a projection and a screen centre. */
public class FigureLayout {
    // The game changes its AffineTrans after handing it over and never sets
    // it again, so the layout keeps the reference, not a copy.
    // The stand-in renderer draws nothing, so the other settings are only checked.
    private AffineTrans affine;

    public FigureLayout() {
    }

    public void setAffineTrans(AffineTrans affine) {
        this.affine = affine;
    }

    /** angle: field of view, 4096 = 360 degrees (512 = 45 degrees). */
    public void setPerspective(int zNear, int zFar, int angle) {
        if (zNear < 1 || zFar <= zNear || zFar > 32767 || angle < 1 || angle > 2047) {
            throw new IllegalArgumentException();
        }
    }

    /** The screen point the view axis goes through. */
    public void setCenter(int x, int y) {
    }
}
