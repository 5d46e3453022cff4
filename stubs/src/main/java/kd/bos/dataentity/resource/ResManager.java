/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: texts are shown in the
 * language they are written in.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }

    public static String loadKDStringExt(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
