/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: hands on to
 * java.util.logging, each "{}" filled with the next argument.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                if (logger.isLoggable(Level.INFO)) {
                    StringBuilder text = new StringBuilder(format);
                    for (Object arg : args) {
                        int at = text.indexOf("{}");
                        if (at < 0) {
                            break;
                        }
                        text.replace(at, at + 2, String.valueOf(arg));
                    }
                    logger.info(text.toString());
                }
            }

            @Override
            public void error(String message, Throwable error) {
                logger.log(Level.SEVERE, message, error);
            }
        };
    }
}
