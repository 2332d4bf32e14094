// Stand-in server's output: what reaches a person ("[name] text"), the console's feedback
// ("[console] text"), world happenings ("* text") and the log ("[LEVEL] text"), on standard output.
package standin;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class Console {
    private Console() {
    }

    public static synchronized void out(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Sends java.util.logging records at INFO and above to standard output. */
    public static void installLog() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() >= Level.INFO.intValue()) {
                    Throwable thrown = record.getThrown();
                    out("[" + record.getLevel() + "] " + record.getMessage() + (thrown == null ? "" : ": " + thrown));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }
}
