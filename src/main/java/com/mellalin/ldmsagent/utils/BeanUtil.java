package com.mellalin.ldmsagent.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers for reaching bean properties and public fields of platform classes by name.
 * A property "eapMethod" means the methods setEapMethod, getEapMethod and isEapMethod. A missing
 * member or an exception thrown by the member is logged, and the object is left as it was.
 */
public class BeanUtil {
    private static final Logger logger = Logger.getLogger(BeanUtil.class);

    /**
     * Calls the one-argument setter of property. A boxed value fits the matching primitive
     * parameter, so an Integer reaches setEapMethod(int).
     */
    public static void setValue(Object bean, String property, Object value) throws IllegalAccessException {
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1) {
                try {
                    method.invoke(bean, value);
                    return;
                } catch (IllegalArgumentException e) {
                    // value does not fit this overload's parameter: try the next one
                } catch (InvocationTargetException e) {
                    logger.error(String.format("%s.%s(%s) failed", bean.getClass().getName(), name, value), e);
                    return;
                }
            }
        }
        logger.error(String.format("No setter %s on %s", name, bean.getClass().getName()));
    }

    /** Sets the public field of that name. */
    public static void set(Object object, String field, Object value) throws IllegalAccessException {
        try {
            Field f = object.getClass().getField(field);
            f.set(object, value);
        } catch (NoSuchFieldException e) {
            logger.error(String.format("No field %s on %s", field, object.getClass().getName()), e);
        }
    }

    /** The getter's result, or null when there is no such getter or it fails. */
    public static Object getValue(Object object, String property) {
        return invokeGetter(object, "get", property);
    }

    /** The boolean getter's result; false when there is no such getter or it fails. */
    public static boolean isValue(Object object, String property) {
        Object value = invokeGetter(object, "is", property);
        return value instanceof Boolean && (Boolean) value;
    }

    /** Logs the public methods of the object's class, one a line. */
    public static void printMethods(Object object) {
        for (Method method : object.getClass().getMethods()) {
            logger.debug(String.format("%s: %s", object.getClass().getName(), method.toGenericString()));
        }
    }

    private static Object invokeGetter(Object object, String prefix, String property) {
        String name = prefix + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        try {
            return object.getClass().getMethod(name).invoke(object);
        } catch (Exception e) {
            logger.error(String.format("%s.%s() failed", object.getClass().getName(), name), e);
            return null;
        }
    }
}
