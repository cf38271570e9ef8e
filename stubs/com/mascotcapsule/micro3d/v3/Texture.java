// Plain stand-in for the phone's 3D renderer (MascotCapsule micro3d v3),
// not the real library: written from the game's calls, with only the
// members the game uses.
package com.mascotcapsule.micro3d.v3;

/**
 * A texture from an uncompressed 8-bit palettised BMP (the layout the game's
 * encodeBmp writes). The stand-in renderer draws nothing, so the bitmap is
 * only checked, not kept.
 */
public class Texture {
    public Texture(byte[] bmp, boolean forModel) {
        if (bmp.length < 54 || bmp[0] != 'B' || bmp[1] != 'M') {
            throw new IllegalArgumentException("not a BMP");
        }
        int offBits = readInt(bmp, 10);
        int infoSize = readInt(bmp, 14);
        int width = readInt(bmp, 18);
        int height = readInt(bmp, 22);
        int planes = readShort(bmp, 26);
        int bitCount = readShort(bmp, 28);
        int compression = readInt(bmp, 30);
        int colorsUsed = readInt(bmp, 46);
        if (colorsUsed == 0) {
            colorsUsed = 256;
        }
        if (infoSize < 40 || planes != 1 || bitCount != 8 || compression != 0
                || width <= 0 || height <= 0 || colorsUsed < 0 || colorsUsed > 256) {
            throw new IllegalArgumentException("not an 8-bit BMP");
        }
        int stride = (width + 3) & ~3;
        if (offBits < 14 + infoSize + 4 * colorsUsed) {
            throw new IllegalArgumentException("pixels overlap the palette");
        }
        if ((long) offBits + (long) stride * height > bmp.length) {
            throw new IllegalArgumentException("BMP too short");
        }
        for (int row = 0; row < height; row++) {
            int p = offBits + row * stride;
            for (int col = 0; col < width; col++) {
                if ((bmp[p + col] & 0xFF) >= colorsUsed) {
                    throw new IllegalArgumentException("pixel outside the palette");
                }
            }
        }
    }

    /**
     * Empty in this stub, while the real dispose frees the texture's resources.
     */
    public void dispose() {
    }

    private static int readShort(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    private static int readInt(byte[] b, int i) {
        return readShort(b, i) | readShort(b, i + 2) << 16;
    }
}
