package ralroto.util;

import java.io.PrintStream;

/**
 * The one log of the library, on standard error. level says how much is logged: 0 nothing,
 * 1 errors, 2 warnings, 3 notices, 4 and above details.
 */
public class LogStream extends PrintStream {

    public static int level = 1;
    static LogStream instance = null;

    LogStream( PrintStream stream ) {
        super( stream );
    }

    public static synchronized LogStream getInstance() {
        if( instance == null ) {
            instance = new LogStream( System.err );
        }
        return instance;
    }
}
