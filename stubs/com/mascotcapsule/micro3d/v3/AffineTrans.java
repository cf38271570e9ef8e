// Plain stand-in for the phone's 3D renderer (MascotCapsule micro3d v3),
// not the real library: written from the game's calls, with only the
// members the game uses.
package com.mascotcapsule.micro3d.v3;

/**
 * A 3x4 fixed-point transform: a 3x3 rotation/scale part (4096 = 1.0) and a
 * translation column in model units. A point p maps to
 * (R * p) / 4096 + t. Angles: 4096 = 360 degrees.
 */
public class AffineTrans {
    // row-major: m[0..3] = row x (r00 r01 r02 tx), m[4..7] = row y, m[8..11] = row z
    private final int[] m = new int[12];

    /** All zero. */
    public AffineTrans() {
    }

    /** 4096 on the diagonal, no translation. */
    public void setIdentity() {
        for (int i = 0; i < 12; i++) {
            m[i] = 0;
        }
        m[0] = 4096;
        m[5] = 4096;
        m[10] = 4096;
    }

    /** Sets the 3x3 part to a rotation about the Y axis; the translation is kept. */
    public void rotationY(int angle) {
        double a = angle * (2.0 * Math.PI / 4096.0);
        int c = fix(Math.cos(a));
        int s = fix(Math.sin(a));
        m[0] = c;
        m[1] = 0;
        m[2] = s;
        m[4] = 0;
        m[5] = 4096;
        m[6] = 0;
        m[8] = -s;
        m[9] = 0;
        m[10] = c;
    }

    /**
     * Sets a view transform for a camera at pos looking in the direction
     * look (a direction, not a target point), with up giving the upward side.
     * Camera space: x to the right, y down, z along look (depth).
     */
    public void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
        double[] f = unit(look.x, look.y, look.z);
        double[] u = unit(up.x, up.y, up.z);
        // right = look x up, down = look x right
        double[] r = unit(f[1] * u[2] - f[2] * u[1], f[2] * u[0] - f[0] * u[2], f[0] * u[1] - f[1] * u[0]);
        double[] d = {f[1] * r[2] - f[2] * r[1], f[2] * r[0] - f[0] * r[2], f[0] * r[1] - f[1] * r[0]};
        double[][] rows = {r, d, f};
        for (int i = 0; i < 3; i++) {
            double[] row = rows[i];
            m[4 * i] = fix(row[0]);
            m[4 * i + 1] = fix(row[1]);
            m[4 * i + 2] = fix(row[2]);
            m[4 * i + 3] = -(int) Math.floor(row[0] * pos.x + row[1] * pos.y + row[2] * pos.z + 0.5);
        }
    }

    /** this = this x t (t is applied first, then the old this). */
    public void mul(AffineTrans t) {
        int[] a = m;
        int[] b = t.m;
        int[] r = new int[12];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                long sum = (long) a[4 * i] * b[j] + (long) a[4 * i + 1] * b[4 + j] + (long) a[4 * i + 2] * b[8 + j];
                sum = (sum + 2048) >> 12;
                if (j == 3) {
                    sum += a[4 * i + 3];
                }
                r[4 * i + j] = (int) sum;
            }
        }
        System.arraycopy(r, 0, m, 0, 12);
    }

    private static int fix(double v) {
        return (int) Math.floor(v * 4096.0 + 0.5);
    }

    private static double[] unit(double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len == 0.0) {
            throw new IllegalArgumentException("zero or parallel vector");
        }
        return new double[] {x / len, y / len, z / len};
    }
}
