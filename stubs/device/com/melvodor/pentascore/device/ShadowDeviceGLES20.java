// Stands in for the phone's OpenGL ES 2.0 driver: GLES20 calls that libGDX checks answer as a
// working GPU would; everything else keeps Robolectric's ShadowGLES20 answers or does nothing.
package com.melvodor.pentascore.device;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowDeviceGLES20 extends ShadowGLES20 {

    static final String GL_VERSION = "OpenGL ES 2.0 PentaScore test device";

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_VERSION ? GL_VERSION : "";
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        if (pname == GLES20.GL_COMPILE_STATUS) params.put(params.position(), GLES20.GL_TRUE);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        if (pname == GLES20.GL_LINK_STATUS) params.put(params.position(), GLES20.GL_TRUE);
    }
}
