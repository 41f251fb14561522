package kd.bos.dataentity.utils;

/**
 * Stand-in for the host platform's string helper.
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
