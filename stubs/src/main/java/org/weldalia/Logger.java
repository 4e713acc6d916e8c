// Stand-in for the outside LLRP toolkit types used by 007_parameters: the logger, writing through java.util.logging.
package org.weldalia;

public class Logger {
	private final java.util.logging.Logger logger;

	private Logger(Class<?> owner) {
		logger = java.util.logging.Logger.getLogger(owner.getName());
	}

	public static Logger getLogger(Class<?> owner) {
		return new Logger(owner);
	}

	public void warn(String message) {
		logger.warning(message);
	}
}
