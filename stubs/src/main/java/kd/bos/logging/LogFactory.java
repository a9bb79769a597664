// Stand-in for the host platform: gives a logger that writes to standard error.
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return (message, args) -> System.err.println(cls.getSimpleName() + ": " + message + " " + Arrays.toString(args));
    }
}
