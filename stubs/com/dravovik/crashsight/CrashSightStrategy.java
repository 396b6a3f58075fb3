/*
 * Stand-in for the crash-reporting SDK, which is not served: its reflection helper, doing real
 * reflection, as GameActivityLocator uses it.
 */
package com.dravovik.crashsight;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CrashSightStrategy {

    public static class ReflectionUtil {

        /** The value of a static field, read from target when it is an instance field. */
        public static Object getStaticField(String className, String fieldName, Object target) throws Exception {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        }

        /** Calls a static method that takes the given arguments, none when args is null. */
        public static Object invokeStaticMethod(String className, String methodName, Object[] args) throws Exception {
            Object[] callArgs = args == null ? new Object[0] : args;
            for (Method method : Class.forName(className).getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == callArgs.length) {
                    method.setAccessible(true);
                    return method.invoke(null, callArgs);
                }
            }
            throw new NoSuchMethodException(className + "." + methodName);
        }
    }
}
