package com.nordedex.core.documents;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;

/**
 * Makes instances of a subclass, created at runtime, of a given class in which some methods
 * are handed on to another object: each given method of the target's class is declared in the
 * subclass (overriding the superclass's one where it has it) and calls the target's method of
 * the same name and parameters.
 */
public class MethodOverriderProxyClass {

    private static final String TARGET_FIELD = "methodOverriderTarget";

    /**
     * The target of the instance being constructed, for methods the superclass constructor calls
     * before the target field is set.
     */
    private static final ThreadLocal<Object> constructingTarget = new ThreadLocal<Object>();

    private static final Map<Class<?>, Map<String, Class<?>>> proxyClasses = new WeakHashMap<Class<?>, Map<String, Class<?>>>();
    private static int proxyClassCount = 0;

    private MethodOverriderProxyClass() {
    }

    /**
     * @param superclass the class to extend; it needs a constructor without arguments that
     *                   subclasses can call
     * @param methods    methods of target's class to hand on to target
     * @param target     the object that runs the given methods
     * @return a new instance of the subclass of superclass
     */
    public static Object newInstanceNew(Class<?> superclass, Method[] methods, Object target) {
        // a document that is itself one of these proxies stands for the class its proxy extends
        while (superclass.getName().contains("$MethodOverrider")) {
            superclass = superclass.getSuperclass();
        }
        Class<?> proxyClass = getProxyClass(superclass, methods);
        Object previous = constructingTarget.get();
        constructingTarget.set(target);
        try {
            Object instance = proxyClass.getDeclaredConstructor().newInstance();
            proxyClass.getField(TARGET_FIELD).set(instance, target);
            return instance;
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            constructingTarget.set(previous);
        }
    }

    /**
     * Called by the generated methods.
     */
    public static Object invoke(Object target, String methodName, Class<?>[] parameterTypes, Object[] arguments) throws Throwable {
        if(target == null) {
            target = constructingTarget.get();
        }
        Method method = target.getClass().getMethod(methodName, parameterTypes);
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static synchronized Class<?> getProxyClass(Class<?> superclass, Method[] methods) {
        String key = Arrays.toString(methods);
        Map<String, Class<?>> classes = proxyClasses.get(superclass);
        if(classes == null) {
            classes = new HashMap<String, Class<?>>();
            proxyClasses.put(superclass, classes);
        }
        Class<?> proxyClass = classes.get(key);
        if(proxyClass == null) {
            try {
                proxyClass = createProxyClass(superclass, methods);
            } catch (Exception e) {
                throw new RuntimeException("Failed to create a subclass of " + superclass.getName(), e);
            }
            classes.put(key, proxyClass);
        }
        return proxyClass;
    }

    private static Class<?> createProxyClass(Class<?> superclass, Method[] methods) throws Exception {
        ClassPool pool = new ClassPool(true);
        pool.appendClassPath(new ClassClassPath(MethodOverriderProxyClass.class));
        pool.appendClassPath(new LoaderClassPath(superclass.getClassLoader()));
        for (Method method : methods) {
            pool.appendClassPath(new LoaderClassPath(method.getDeclaringClass().getClassLoader()));
        }
        CtClass proxy = pool.makeClass(superclass.getName() + "$MethodOverrider" + (++proxyClassCount), pool.get(superclass.getName()));
        proxy.addField(new CtField(pool.get(Object.class.getName()), TARGET_FIELD, proxy), CtField.Initializer.byExpr("null"));
        proxy.getField(TARGET_FIELD).setModifiers(Modifier.PUBLIC);
        proxy.addConstructor(CtNewConstructor.defaultConstructor(proxy));
        for (Method method : methods) {
            Class<?>[] parameterTypes = method.getParameterTypes();
            CtClass[] parameters = new CtClass[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                parameters[i] = pool.get(parameterTypes[i].getTypeName());
            }
            String body = "{ return ($r) " + MethodOverriderProxyClass.class.getName() + ".invoke(this." + TARGET_FIELD
                    + ", \"" + method.getName() + "\", $sig, $args); }";
            CtMethod ctMethod = CtNewMethod.make(Modifier.PUBLIC, pool.get(method.getReturnType().getTypeName()), method.getName(),
                    parameters, new CtClass[]{pool.get(Throwable.class.getName())}, body, proxy);
            proxy.addMethod(ctMethod);
        }
        return proxy.toClass(superclass);
    }
}
