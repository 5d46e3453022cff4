/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: compare operators of a
 * filter.
 */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String not_in = "not in";
}
