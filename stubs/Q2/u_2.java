// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package Q2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Makes an instance of a class without calling any of its constructors. */
public class u_2 {
    public static final u_2 a = new u_2();

    public Object a(Class<?> type) throws Exception {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field field = unsafeClass.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Method allocate = unsafeClass.getMethod("allocateInstance", Class.class);
        return allocate.invoke(field.get(null), type);
    }
}
