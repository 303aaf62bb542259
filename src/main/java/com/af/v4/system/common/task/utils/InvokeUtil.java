/*
 * Builds an object from a fully qualified class name through its no-argument constructor. A
 * missing class or constructor, or a constructor that throws, comes out as one of the declared
 * checked exceptions.
 */
package com.af.v4.system.common.task.utils;

import java.lang.reflect.InvocationTargetException;

public class InvokeUtil {
    public static Object createInstance(String className) throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, InstantiationException, IllegalAccessException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
