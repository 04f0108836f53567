// Stand-in for the device's EGL (stubs/, not the platform's). It replaces android-all's
// EGLContext on the test class path, so that getEGL() returns a software EGL10 with one
// RGBA 8888 / depth 16 configuration instead of the native EGLImpl, which needs a device.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new DeviceEgl();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    /** The software EGL: objects are plain handles, and a window surface is its native window. */
    static class DeviceEgl implements EGL10 {
        private static final int[] CONFIG_ATTRIBUTES = {
                EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8,
                EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 0, EGL_SAMPLE_BUFFERS, 0, EGL_SAMPLES, 0 };
        private final EGLDisplay display = new EGLDisplay() { };
        private final EGLConfig config = new EGLConfig() { };
        private int error = EGL_SUCCESS;

        static class WindowSurface extends EGLSurface {
        }

        private static int attribute(int[] list, int name) {
            for (int i = 0; i + 1 < list.length; i += 2)
                if (list[i] == name)
                    return list[i + 1];
            return 0;
        }

        /** Whether the one configuration meets the requested attributes (sizes are minimums). */
        private boolean matches(int[] attribs) {
            for (int i = 0; attribs != null && i + 1 < attribs.length && attribs[i] != EGL_NONE; i += 2) {
                int name = attribs[i];
                if (name == 0x3040) // EGL_RENDERABLE_TYPE: OpenGL ES 2 is supported
                    continue;
                if (attribute(CONFIG_ATTRIBUTES, name) < attribs[i + 1])
                    return false;
            }
            return true;
        }

        public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] numConfig) {
            int n = matches(attribs) ? 1 : 0;
            if (configs != null) {
                n = Math.min(n, size);
                if (n > 0)
                    configs[0] = config;
            }
            numConfig[0] = n;
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            value[0] = attribute(CONFIG_ATTRIBUTES, attribute);
            return true;
        }

        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return display;
        }

        public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
            // Always version 1.4 here; on a device eglInitialize reports the driver's version.
            majorMinor[0] = 1;
            majorMinor[1] = 4;
            return true;
        }

        public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
            return new EGLContext() {
                public GL getGL() {
                    // Null here, unlike Android, whose contexts give a GL object for GL10 calls.
                    return null;
                }
            };
        }

        public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
            // Any non-null object gives a surface here; Android's EGL10 accepts only a Surface,
            // SurfaceView, SurfaceHolder or SurfaceTexture and throws for others.
            if (nativeWindow == null) {
                error = EGL_BAD_NATIVE_WINDOW;
                return EGL_NO_SURFACE;
            }
            return new WindowSurface();
        }

        public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            // Always succeeds and makes nothing current, whereas a device binds the context to the
            // thread.
            return true;
        }

        public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            // Presents nothing; it only checks that the surface came from eglCreateWindowSurface.
            if (!(surface instanceof WindowSurface)) {
                error = EGL_BAD_SURFACE;
                return false;
            }
            return true;
        }

        public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        public synchronized int eglGetError() {
            int e = error;
            error = EGL_SUCCESS;
            return e;
        }

        public EGLContext eglGetCurrentContext() {
            // Throws here, whereas Android's EGL10 returns the current context, or EGL_NO_CONTEXT
            // when none is current; the calls below throw likewise.
            throw new UnsupportedOperationException();
        }

        public EGLSurface eglGetCurrentSurface(int readdraw) {
            throw new UnsupportedOperationException();
        }

        public EGLDisplay eglGetCurrentDisplay() {
            throw new UnsupportedOperationException();
        }

        public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            throw new UnsupportedOperationException();
        }

        public boolean eglTerminate(EGLDisplay display) {
            throw new UnsupportedOperationException();
        }

        public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
            throw new UnsupportedOperationException();
        }

        public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
            throw new UnsupportedOperationException();
        }

        public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
            throw new UnsupportedOperationException();
        }

        public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] numConfig) {
            throw new UnsupportedOperationException();
        }

        public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
            throw new UnsupportedOperationException();
        }

        public String eglQueryString(EGLDisplay display, int name) {
            throw new UnsupportedOperationException();
        }

        public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
            throw new UnsupportedOperationException();
        }

        public boolean eglReleaseThread() {
            throw new UnsupportedOperationException();
        }

        public boolean eglWaitGL() {
            throw new UnsupportedOperationException();
        }

        public boolean eglWaitNative(int engine, Object bindTarget) {
            throw new UnsupportedOperationException();
        }
    }
}
