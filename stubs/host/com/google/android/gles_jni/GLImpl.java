// Stand-in for the GPU's GL binding: EGL10.EGL_NO_CONTEXT builds one; it has no GL calls.
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

public class GLImpl implements GL {
}
