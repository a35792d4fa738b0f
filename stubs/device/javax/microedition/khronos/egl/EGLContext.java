// Stands in for Android's javax.microedition.khronos.egl.EGLContext, whose EGL needs the native
// EGL library: getEGL() answers with an EGL10 that offers one config and otherwise does nothing.
package javax.microedition.khronos.egl;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(
            EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                if (method.getName().equals("eglChooseConfig")) {
                    EGLConfig[] configs = (EGLConfig[]) args[2];
                    int[] numConfig = (int[]) args[4];
                    if (configs != null && configs.length > 0) configs[0] = new EGLConfig() {};
                    if (numConfig != null) numConfig[0] = 1;
                    return true;
                }
                Class<?> type = method.getReturnType();
                return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
