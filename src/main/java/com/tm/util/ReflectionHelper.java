/*
 * Looks up declared methods of a given class by name and calls them through reflection without
 * arguments. A name whose lookup failed once is kept in missingMethods, so later lookups for that
 * name return null without asking the class again. target is only returned by getTarget;
 * invocation runs on the object passed to invokeNoArgs.
 */
package com.tm.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tm.monitoring.CoreMediator;

import java.lang.reflect.Method;
import java.util.HashSet;

public class ReflectionHelper {

    private final String TAG = "NP.Reflection";

    private Object target;
    private Class targetClass;
    private final HashSet<String> missingMethods;

    public ReflectionHelper(@NonNull final Object target, @NonNull final Class targetClass) {
        missingMethods = new HashSet<>();
        this.target = target;
        this.targetClass = targetClass;
    }

    public Object getTarget() {
        return target;
    }

    /**
     * Looks up a declared method of the target class, or returns null if it is missing.
     */
    @Nullable
    public Method findMethod(final String methodName, final Class[] args) {

        // Remember missing methods so that failed lookups are not repeated.
        if (!missingMethods.contains(methodName)) {
            try {
                // getDeclaredMethod finds methods declared on targetClass itself, private ones
                // included, but not inherited ones.
                final Method method = targetClass.getDeclaredMethod(methodName, args);
                Logger.debug(TAG, "method >>" + methodName + "<< available");
                return method;
            } catch (final NoSuchMethodException exc) {
                // The cache is keyed by name alone, so one miss also hides later lookups of the
                // same name with other parameter types.
                missingMethods.add(methodName);
                Logger.debug(TAG, "getMethod() failed with method name: " + methodName);
                Logger.debug(TAG, exc.toString());
            }
        } else {
            Logger.debug(TAG, "HashSet for NoSuchMethodException contains method name: " + methodName);
        }

        return null;
    }

    public Object invokeNoArgs(final String methodName, final Object targetObject) {
        return invokeMethod(methodName, new Class[0], targetObject);
    }

    private Object invokeMethod(final String methodName, final Class[] parameters, final Object targetObject) {
        try {
            final Method method = findMethod(methodName, parameters);
            if (method != null) {
                // setAccessible is needed so that private methods can be invoked.
                method.setAccessible(true);
                // No arguments are passed; parameters serves only the lookup.
                return method.invoke(targetObject);
            }
        } catch (final Exception exc) {
            CoreMediator.reportException(exc);
        }
        // A missing method or a thrown exception yields a new empty Object, while a void method
        // returns null from invoke.
        return new Object();
    }
}
