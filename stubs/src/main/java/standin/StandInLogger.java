/*
 * Part of the stand-in server (not the real server): a logger whose lines print as
 * "[INFO] [Claimora] message" through the server's print, with any stack trace after it.
 */
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** A plugin's or the server's logger. */
public final class StandInLogger extends Logger {

    private static final SimpleFormatter FORMAT = new SimpleFormatter();
    private final String prefix;

    /** A logger whose lines carry {@code [name]}; a null name gives bare lines. */
    public StandInLogger(String name) {
        super(name, null);
        this.prefix = name == null ? "" : "[" + name + "] ";
        setUseParentHandlers(false);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) {
            return;
        }
        String text = FORMAT.formatMessage(record);
        StandInServer.get().print("[" + record.getLevel().getName() + "] " + prefix + text);
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            for (String line : trace.toString().split("\\R")) {
                StandInServer.get().print(line);
            }
        }
    }
}
