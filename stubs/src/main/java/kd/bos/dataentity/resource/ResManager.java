package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's multi-language resources: gives the text as written.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
