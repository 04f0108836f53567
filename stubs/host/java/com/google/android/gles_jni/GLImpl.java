// Stand-in for the device's GL binding (stubs/, not the platform's): android-all's GLImpl binds
// native code in its static initializer, which fails off a device. EGL10's constants build an
// EGLContextImpl, which creates one of these; nothing calls into it.
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Empty, whereas the platform's GLImpl implements GL10 and GL11 with native methods.
 */
public class GLImpl implements GL {
}
