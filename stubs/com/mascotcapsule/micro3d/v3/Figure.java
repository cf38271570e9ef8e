// Plain stand-in for the phone's 3D renderer (MascotCapsule micro3d v3),
// not the real library: written from the game's calls, with only the
// members the game uses.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

/**
 * A 3D model. The stand-in renderer draws nothing, so the model bytes are
 * only required to be present and non-empty.
 */
public class Figure {
    /** A model from its bytes. */
    public Figure(byte[] data) {
        if (data.length == 0) {
            throw new IllegalArgumentException("empty model");
        }
    }

    /** A model from the MIDlet jar resource of that bare name ("0-shadow1" = "/0-shadow1"). */
    public Figure(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream("/".concat(name));
        if (in == null) {
            throw new IOException("no resource: ".concat(name));
        }
        int length = 0;
        try {
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer, 0, buffer.length)) > 0) {
                length += n;
            }
        } finally {
            in.close();
        }
        if (length == 0) {
            throw new IOException("empty resource: ".concat(name));
        }
    }

    public void setTexture(Texture texture) {
    }

    public void dispose() {
    }
}
