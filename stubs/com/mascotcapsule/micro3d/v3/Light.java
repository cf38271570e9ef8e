// Plain stand-in for the phone's 3D renderer (MascotCapsule micro3d v3),
// not the real library: written from the game's calls, with only the
// members the game uses.
package com.mascotcapsule.micro3d.v3;

/**
 * A directional light plus an ambient term (intensities: 4096 = 1.0).
 * The stand-in renderer draws nothing, so the values are only checked.
 */
public class Light {
    /**
     * This stub ignores both intensities, which the real Light keeps.
     */
    public Light(Vector3D direction, int directionalIntensity, int ambientIntensity) {
        if (direction == null) {
            throw new NullPointerException();
        }
    }
}
