/*
 * Queries the device's GL_MAX_TEXTURE_SIZE by building a temporary EGL setup. It initializes the
 * default display, picks an RGBA 8888 config for OpenGL ES 2.0, creates a context and a pbuffer,
 * and makes them current. It then reads the limit and tears everything down. The query needs a
 * current context, so these calls must stay in this order.
 */
package com.dormevik.stock.ImageCrop;

import android.opengl.EGL14;
import android.opengl.GLES20;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GLUtils {
    public static int getMaxTextureSize() {
        int[] version = new int[2];
        EGL10 egl10 = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl10.eglInitialize(display, version);
        int[] configAttribs = new int[]{EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
        int[] numConfigs = new int[1];
        // The first call passes a null array only to learn how many configs match, so the second
        // call can size the array exactly.
        egl10.eglChooseConfig(display, configAttribs, null, 0, numConfigs);
        int i = numConfigs[0];
        EGLConfig[] configs = new EGLConfig[i];
        egl10.eglChooseConfig(display, configAttribs, configs, i, numConfigs);
        // If no config matches, i is zero, the array is empty, and configs[0] throws
        // ArrayIndexOutOfBoundsException.
        EGLConfig config = configs[0];
        EGLContext context = egl10.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        // A small 100x100 offscreen pbuffer gives eglMakeCurrent a surface to bind without any
        // window.
        EGLSurface surface = egl10.eglCreatePbufferSurface(display, config, new int[]{EGL10.EGL_WIDTH, 100, EGL10.EGL_HEIGHT, 100, EGL10.EGL_NONE});
        egl10.eglMakeCurrent(display, surface, surface, context);
        int[] maxTextureSize = new int[1];
        // The limit is the largest width or height, in texels, that a texture may have on this GL
        // implementation.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        // Unbind, then release the surface and context before terminating the display.
        egl10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl10.eglDestroySurface(display, surface);
        egl10.eglDestroyContext(display, context);
        egl10.eglTerminate(display);
        return maxTextureSize[0];
    }
}
