// Stand-in for the device's bitmap drawing (stubs/, host only): Robolectric's LEGACY graphics keeps
// no pixels when Bitmap.createBitmap applies a matrix; this keeps them, each target pixel taking the
// source pixel its centre maps back to (no filtering). A test declares it (@Config(shadows=...))
// under LEGACY graphics; NATIVE graphics does this itself but has no Arm Linux runtime for SDK 35.
package com.seldera.standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class ShadowMatrixBitmap extends ShadowLegacyBitmap {
    @Implementation
    protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        // Ignores filter and never returns the source itself, unlike Android, which may filter and
        // returns an immutable source unchanged for an identity matrix over its whole area.
        RectF bounds = new RectF(0, 0, width, height);
        m.mapRect(bounds);
        int w = Math.round(bounds.width());
        int h = Math.round(bounds.height());
        Matrix inverse = new Matrix();
        m.invert(inverse);
        int[] pixels = new int[w * h];
        float[] point = new float[2];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                point[0] = bounds.left + col + 0.5f;
                point[1] = bounds.top + row + 0.5f;
                inverse.mapPoints(point);
                pixels[row * w + col] = source.getPixel(x + (int) Math.floor(point[0]), y + (int) Math.floor(point[1]));
            }
        }
        return Bitmap.createBitmap(pixels, w, h, source.getConfig());
    }
}
