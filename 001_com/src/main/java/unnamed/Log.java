/*
 * Funnels messages through log, which returns early while disabled is set and otherwise calls
 * print on the chosen LogLevel constant; info, warning and error only fix the level.
 */
package unnamed;

/**
 * Wrapper for diagnostic log messages.
 */
public final class Log {
    private static boolean disabled;

    public enum LogLevel {
        DEBUG {
            @Override
            public void print() {
            }
        },
        INFO {
            @Override
            public void print() {
            }
        },
        WARNING {
            @Override
            public void print() {
            }
        },
        ERROR {
            @Override
            public void print() {
            }
        };

        public abstract void print();
    }

    /**
     * Logs given formatted [message] at [level].
     */
    public static void log(LogLevel level, String message, Object... args) {
        if (Log.disabled) {
            return;
        }

        // Formatting is skipped when no args are given, so a message containing '%' is accepted as
        // is. With args, a specifier that doesn't match them makes String.format throw.
        if (args.length != 0) {
            String.format(message, args);
        }

        level.print();
    }

    public static void info(String message, Object... args) {
        Log.log(LogLevel.INFO, message, args);
    }

    public static void warning(String message, Object... args) {
        Log.log(LogLevel.WARNING, message, args);
    }

    public static void error(String message, Object... args) {
        Log.log(LogLevel.ERROR, message, args);
    }
}
