/*
 * Creates CGLIB subclass instances of a Page implementation, adding the Page interface and a NoOp
 * callback so every call runs the superclass's own code. newProxy chooses the constructor. With no
 * arguments, the class needs a public no-arg constructor. Otherwise getConstructorParameterTypes
 * finds a public constructor whose parameters fit the runtime classes of the arguments, and
 * getPrimitiveType lets wrapper objects fill primitive parameters. All creation runs under one
 * static lock.
 */
package com.garvatia.jdf.web.ui.paging.helper;

import com.garvatia.jdf.web.ui.paging.Page;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.NoOp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page Helper
 */
public final class PageHelper {
    private static final Logger logger = LoggerFactory.getLogger(PageHelper.class);
    /**
     * Shared by every newProxy call, so only one Enhancer is configured and used at a time.
     */
    private static final Object lock = new Object();

    // disable instance creation.
    private PageHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T newProxy(final Class<? extends Page> pageClass,
                                 final Object... args) {
        synchronized (lock) {
            final Enhancer e = new Enhancer();
            e.setSuperclass(pageClass);
            e.setInterfaces(new Class[]{Page.class});
            // NoOp forwards each method straight to the superclass implementation without
            // interception.
            e.setCallback(NoOp.INSTANCE);

            // A null or empty argument array selects the no-arg path; the public no-arg
            // constructor is checked first so that a missing one is reported with the class name.
            if (args == null || args.length <= 0) {
                if (!PageHelper.hasDefaultConstructor(pageClass)) {
                    throw new IllegalArgumentException("Class " + pageClass.getName()
                            + " has no default constructor.");
                }
                return (T) e.create();
            } else {
                final Class[] guessedTypes = new Class[args.length];
                for (int i = 0; i < args.length; i++) {
                    // Each argument must be non-null, since its runtime class stands in for the
                    // declared type; an ArrayList argument is then matched against a List
                    // parameter by assignability.
                    guessedTypes[i] = args[i].getClass();
                }

                final Class[] parameterTypes =
                        PageHelper.getConstructorParameterTypes(pageClass, guessedTypes);
                logger.info("Class " + pageClass.getName() + "'s constructor types: { "
                        + Arrays.toString(parameterTypes) + " }.");
                // The chosen constructor's declared types are passed instead of the guessed ones,
                // so CGLIB looks up exactly that constructor.
                return (T) e.create(parameterTypes, args);
            }
        }
    }

    /**
     * <pre>
     * Determine whether current Class has a public default constructor or not.
     */
    private static boolean hasDefaultConstructor(final Class<?> clazz) {
        // getConstructor() finds only a public no-arg constructor; a protected or private one
        // counts as absent, and the exception is logged at debug level.
        try {
            clazz.getConstructor();
            return true;
        } catch (final NoSuchMethodException e) {
            logger.debug(e.getMessage(), e);
        }
        return false;
    }

    /**
     * <pre>
     * Retrieve constructor parameter types of current class .
     */
    private static Class[] getConstructorParameterTypes(final Class<?> clazz, final Class[] types) {
        try {
            Constructor constructor = null;
            final Constructor[] constructors = clazz.getConstructors();
            // The first public constructor with the right arity whose parameters all fit wins, in
            // the order getConstructors returns them, which the JDK does not specify; a mismatch
            // at any position jumps to the next constructor.
            outer:
            for (final Constructor c : constructors) {
                final Class[] parameterTypes = c.getParameterTypes();

                if (parameterTypes.length == types.length) {
                    for (int i = 0; i < parameterTypes.length; i++) {
                        final Class parameterType = parameterTypes[i];
                        final Class thisType = types[i];
                        // A wrapper fits only its own primitive. Other references fit if the
                        // parameter type is assignable from the argument's class.
                        if (parameterType.isPrimitive() && thisType.isPrimitive()) {
                            if (!parameterType.isAssignableFrom(thisType)) {
                                continue outer;
                            }
                        } else if (parameterType.isPrimitive()) {
                            // A wrapper fits only its exact primitive: an Integer argument fits an
                            // int parameter but not a long one, because
                            // long.class.isAssignableFrom(int.class) is false.
                            final Class primitiveType = PageHelper.getPrimitiveType(thisType);
                            if (primitiveType == null || !parameterType.isAssignableFrom(primitiveType)) {
                                continue outer;
                            }
                        } else if (thisType.isPrimitive()) {
                            final Class primitiveType = PageHelper.getPrimitiveType(parameterType);
                            if (primitiveType == null || !thisType.isAssignableFrom(primitiveType)) {
                                continue outer;
                            }
                        } else if (!parameterType.isAssignableFrom(thisType)) {
                            continue outer;
                        }
                    }
                    constructor = c;
                    break;
                }
            }
            // When no constructor fits, the NoSuchMethodException is logged and rethrown wrapped
            // in IllegalArgumentException, the same unchecked type the no-arg path throws.
            if (constructor == null) {
                throw new NoSuchMethodException("No constructor with parameters: { "
                        + Arrays.toString(types) + " }.");
            }
            return constructor.getParameterTypes();
        } catch (final NoSuchMethodException e) {
            PageHelper.logger.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Maps a wrapper class to its primitive, or to null for any other class; the wrappers are
     * final, so each check holds only for that exact class. For example, Double.class gives double
     * and String.class gives null.
     */
    private static Class getPrimitiveType(final Class c) {
        if (Byte.class.isAssignableFrom(c)) {
            return Byte.TYPE;
        }

        if (Short.class.isAssignableFrom(c)) {
            return Short.TYPE;
        }

        if (Integer.class.isAssignableFrom(c)) {
            return Integer.TYPE;
        }

        if (Character.class.isAssignableFrom(c)) {
            return Character.TYPE;
        }

        if (Long.class.isAssignableFrom(c)) {
            return Long.TYPE;
        }

        if (Float.class.isAssignableFrom(c)) {
            return Float.TYPE;
        }

        if (Double.class.isAssignableFrom(c)) {
            return Double.TYPE;
        }

        if (Boolean.class.isAssignableFrom(c)) {
            return Boolean.TYPE;
        }
        return null;
    }

}
