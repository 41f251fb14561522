/*
 * Null-or-empty checks, overloaded by type. The overload is chosen at compile time from the
 * argument's static type.
 */
package kd.macc.cad.common.utils;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 判空工具
 */
public class CadEmptyUtils {

    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }

    public static boolean isEmpty(DynamicObject value) {
        // Only null counts as empty; the object's properties are not looked at.
        return value == null;
    }

    /**
     * null 或 0 为空
     */
    public static boolean isEmpty(Long value) {
        // A boxed zero also counts as empty, so an id of 0L reads as absent.
        return value == null || value == 0L;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }
}
