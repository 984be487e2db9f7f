package de.obvetec.util;

/**
 * Only debug and info have enabled checks. warn, error and fatal each take an optional Throwable.
 */
public interface LoggerInterface {

	/**
	 * @return true, if the logger will log messages with the DEBUG level
	 */
	public boolean isDebugEnabled();

	/**
	 * @return true, if the logger will log messages with the INFO level
	 */
	public boolean isInfoEnabled();

	public void debug(String s);

	public void info(String s);

	public void warn(String s);

	public void warn(String s, Throwable t);

	public void error(String s);

	public void error(String s, Throwable t);

	public void fatal(String s);

	public void fatal(String s, Throwable t);

}
