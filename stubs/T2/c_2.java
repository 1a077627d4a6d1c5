// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package T2;

import java.lang.reflect.Constructor;

public final class c_2 {
    /** Names a constructor as Owner(ParamType, ...). */
    public static String b(Constructor<?> constructor) {
        StringBuilder name = new StringBuilder(constructor.getDeclaringClass().getName()).append('(');
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            name.append(i == 0 ? "" : ", ").append(types[i].getSimpleName());
        }
        return name.append(')').toString();
    }
}
