// Stand-in for the device's OpenGL ES 2.0 driver (stubs/): GLES20's natives are instrumented by
// Robolectric, so this gives glGetString the driver's strings. Tests may set the renderer.
package com.seldera.standin;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 {
    public static volatile String renderer = "Stand-in Renderer";

    @Implementation
    protected static String glGetString(int name) {
        // Fixed strings here; a real driver reports its own vendor, renderer, version and
        // extensions.
        switch (name) {
            case GLES20.GL_VENDOR:
                return "Stand-in";
            case GLES20.GL_RENDERER:
                return renderer;
            case GLES20.GL_VERSION:
                return "OpenGL ES 2.0";
            case GLES20.GL_EXTENSIONS:
                return "";
            default:
                return null;
        }
    }
}
