package de.obvetec.util;

/**
 * This error logger provides functionality to log errors.<br/>
 * The goal behind is whatever happend in the application it should get logged.<br/>
 * The internal logger is log4j.
 */
public class ErrorLogger {
    
    private final static LoggerInterface defaultLogger;
    
    static{
        // Throwable is caught so that missing log4j classes or a failing setup do not break class
        // initialization. defaultLogger then stays null, and all output falls back to the standard
        // streams.
        LoggerInterface tmp = null;
        try {
            tmp = new Log4jLogger(ErrorLogger.class);
        }
        catch (Throwable t) {
            System.err.println("Could not initialize log4j logger. std out will be used instead." );
            t.printStackTrace();
        }
        defaultLogger = tmp;
    }
    
    public static ErrorLogger getLogger(Class clazz) {
        return new ErrorLogger(clazz);
    }

    private final LoggerInterface logger;
    
    public ErrorLogger(Class clazz) {
        // A per-class log4j logger is only built if the default one could be built. Otherwise this
        // instance also uses the console fallback.
        if (defaultLogger != null) {
            logger = new Log4jLogger(clazz);
        }
        else {
            logger = null;
        }
    }
    
    /**
     * Wheather a log4j debug logger is activated.
     */
    public boolean isDebugEnabled() {
        // Without log4j, debug reports disabled and info reports enabled, although logDebug and
        // logInfo still print in that case.
        return logger!=null && logger.isDebugEnabled();
    }
    
    /**
     * Wheather a log4j info logger is activated.
     */
    public boolean isInfoEnabled() {
        return logger==null || logger.isInfoEnabled();
    }
    
    /**
     * Logs a debug message with a controllable logger class (log4j).
     * @param msg
     */
    public void debug(String msg) {
        logDebug(logger, msg);
    }
    
    /**
     * Logs an info message.
     * @param msg
     */
    public void info(String msg) {
        logInfo(logger, msg);
    }
    
    
    /**
     * Logs a warn message.<br/>
     * @param msg
     */
    public void warn(String msg) {
        logWarn(logger, msg, null);
    }
    
    /**
     * Logs a warn message with a throwable.
     * @param msg
     * @param t
     */
    public void warn(String msg, Throwable t){
        logWarn(logger, msg, t);
    }
    
    public void error(String msg) {
        logError(logger, msg, null);
    }
    
    /**
     * Logs an error message with a throwable.
     * @param msg
     * @param t
     */
    public void error(String msg, Throwable t) {
        logError(logger, msg, t);
    }
    
    public void fatal(String msg) {
        logFatal(logger, msg, null);
    }
    
    /**
     * Logs a fatal message with a throwable.
     * @param msg
     * @param t
     */
    public void fatal(String msg, Throwable t) {
        logFatal(logger, msg, t);
    }
    
    private static void logFatal(LoggerInterface logger, String msg,
            Throwable t) {
        // The fallback writes a level prefix and the message to stderr. The stack trace, if any,
        // goes to stderr as well.
        if (logger!=null) {
            if (t!=null)
                logger.fatal(msg, t);
            else
                logger.fatal(msg);
        }
        else {
            System.err.println( "FATAL: "+msg );
            if (t!=null) {
                t.printStackTrace();
            }
        }
    }
    
    // static methods
    
    public static void logError(String msg, Throwable t) {
        // Static calls log under ErrorLogger's own category, not the caller's class.
        logError(defaultLogger, msg, t);
    }
    
    private static void logError(LoggerInterface logger, String msg,
            Throwable t) {
        if (logger!=null) {
            if (t!=null)
                logger.error(msg, t);
            else
                logger.error( msg );
        }
        else {
            System.err.println( "ERROR: "+msg );
            if (t!=null) {
                t.printStackTrace();
            }
        }
    }
    
    private static void logWarn(LoggerInterface logger, String msg, Throwable t) {
        if (logger!=null) {
            if (t!=null)
                logger.warn(msg, t );
            else
                logger.warn( msg );
        }
        else {
            System.err.println( "WARN: "+msg );
            if (t!=null) {
                t.printStackTrace();
            }
        }
    }

    /**
     * @param logger
     * @param msg
     */
    private static void logInfo(LoggerInterface logger, String msg) {
        // The info and debug fallbacks go to stdout without a level prefix, unlike warn, error and
        // fatal, which go to stderr.
        if (logger!=null)
            logger.info( msg );
        else
            System.out.println( msg );
    }

    /**
     * @param logger
     * @param msg
     */
    private static void logDebug(LoggerInterface logger, String msg) {
        if (logger!=null)
            logger.debug( msg );
        else
            System.out.println( msg );
    }
}
