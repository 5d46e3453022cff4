/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: hands on to
 * commons-lang3.
 */
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
