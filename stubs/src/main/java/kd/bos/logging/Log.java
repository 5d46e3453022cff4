/*
 * Plain stand-in of the host platform, written so that the plug-ins run here.
 */
package kd.bos.logging;

public interface Log {
    void info(String format, Object... args);

    void error(String message, Throwable error);
}
