/*
 * Two lookups by name through reflection. getConstantValue reads a public static field, which is
 * why the receiver is null. invokeInstanceMethod finds a public method on the instance's runtime
 * class, inherited ones included, and calls it.
 */
package org.norvanex.lib;

import java.lang.reflect.Method;

public class ReflectionHelper {
    public static Object getConstantValue(Class<?> aClass, String constantName) throws ReflectiveOperationException {
        return aClass.getField(constantName).get(null);
    }

    public static Object invokeInstanceMethod(Object instance, String methodName, Class<?>[] parameterTypes, Object[] args) throws ReflectiveOperationException {
        Method method = instance.getClass().getMethod(methodName, parameterTypes);
        return method.invoke(instance, args);
    }
}
