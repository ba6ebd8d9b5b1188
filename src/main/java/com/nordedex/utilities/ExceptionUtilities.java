package com.nordedex.utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Builds exceptions of a type that is only known at run time.
 */
public class ExceptionUtilities {

    /**
     * @return true if createException can build an exception of this class, i.e. it is a concrete
     * class with a public (String, Throwable) or (String) constructor.
     */
    public static boolean canCreateException(Class<? extends Exception> exceptionClass) {
        return getConstructor(exceptionClass, true) != null || getConstructor(exceptionClass, false) != null;
    }

    /**
     * Builds an exception of the given class with the message and cause.
     * @throws IllegalArgumentException if the class cannot be built (see {@link #canCreateException(Class)})
     */
    public static <T extends Exception> T createException(Class<T> exceptionClass, String message, Throwable cause) {
        try {
            Constructor<T> withCause = getConstructor(exceptionClass, true);
            if (withCause != null) {
                return withCause.newInstance(message, cause);
            }
            Constructor<T> withMessage = getConstructor(exceptionClass, false);
            if (withMessage != null) {
                T exception = withMessage.newInstance(message);
                exception.initCause(cause);
                return exception;
            }
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Cannot create a " + exceptionClass.getName(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create a " + exceptionClass.getName(), e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot create a " + exceptionClass.getName(), e.getCause());
        }
        throw new IllegalArgumentException(exceptionClass.getName() + " has no public (String, Throwable) or (String) constructor");
    }

    private static <T extends Exception> Constructor<T> getConstructor(Class<T> exceptionClass, boolean withCause) {
        if (java.lang.reflect.Modifier.isAbstract(exceptionClass.getModifiers())) {
            return null;
        }
        try {
            Constructor<T> constructor = withCause ? exceptionClass.getConstructor(String.class, Throwable.class) : exceptionClass.getConstructor(String.class);
            // a public constructor of a private nested exception class still needs this
            constructor.setAccessible(true);
            return constructor;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
