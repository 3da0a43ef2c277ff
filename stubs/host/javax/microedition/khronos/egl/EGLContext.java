// Stand-in for the GPU: EGLContext.getEGL() hands out an EGL11 with one display and one
// config, which reports the attributes it was chosen with, and plain context and surface
// objects. Setting contextLost makes makeCurrent and swapBuffers fail with EGL_CONTEXT_LOST.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL11;

public abstract class EGLContext {

    public static volatile boolean contextLost = false;

    private static final EGLDisplay DISPLAY = new EGLDisplay() { };
    private static final EGLConfig CONFIG = new EGLConfig() { };
    private static int[] chosenAttributes = new int[] { EGL10.EGL_NONE };

    private static final GL11 GL = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
            new Class<?>[] { GL11.class }, (proxy, method, args) -> null);

    private static final EGL11 EGL = (EGL11) Proxy.newProxyInstance(EGL11.class.getClassLoader(),
            new Class<?>[] { EGL11.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglGetError":
                        return contextLost ? EGL11.EGL_CONTEXT_LOST : EGL10.EGL_SUCCESS;
                    case "eglGetDisplay":
                        return DISPLAY;
                    case "eglChooseConfig":
                        // Any request gets this one config and a count of 1, unlike real EGL,
                        // which returns only the configs that match the attributes.
                        chosenAttributes = ((int[]) args[1]).clone();
                        ((EGLConfig[]) args[2])[0] = CONFIG;
                        ((int[]) args[4])[0] = 1;
                        return true;
                    case "eglGetConfigAttrib":
                        ((int[]) args[3])[0] = attribute((Integer) args[2]);
                        return true;
                    case "eglCreateContext":
                        return new EGLContext() {
                            public GL getGL() {
                                return GL;
                            }
                        };
                    case "eglCreateWindowSurface":
                        return new EGLSurface() { };
                    case "eglMakeCurrent":
                    case "eglSwapBuffers":
                        return !contextLost;
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "EGL stand-in";
                    default:
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }
            });

    /**
     * Gives the value asked for in the last eglChooseConfig list, or 0, where real EGL reports the
     * config's own value.
     */
    private static int attribute(int name) {
        for (int i = 0; i + 1 < chosenAttributes.length; i += 2) {
            if (chosenAttributes[i] == name) {
                return chosenAttributes[i + 1];
            }
        }
        return 0;
    }

    public static EGL getEGL() {
        return EGL;
    }

    public abstract GL getGL();
}
