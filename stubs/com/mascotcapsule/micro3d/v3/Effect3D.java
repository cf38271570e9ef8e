// Plain stand-in for the phone's 3D renderer (MascotCapsule micro3d v3),
// not the real library: written from the game's calls, with only the
// members the game uses.
package com.mascotcapsule.micro3d.v3;

/**
 * Rendering settings: light, shading (0 = normal shading), semi-transparency
 * and an optional sphere-map texture. The stand-in renderer draws nothing,
 * so nothing is kept.
 */
public class Effect3D {
    public Effect3D(Light light, int shading, boolean semiTransparent, Texture sphereMap) {
    }
}
