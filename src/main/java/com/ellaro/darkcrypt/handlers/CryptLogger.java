package com.ellaro.darkcrypt.handlers;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
	Usage:
	CryptLogger cryptLogger = CryptLogger.getInstance();
	cryptLogger.insertToLog(Level.INFO, "Thing to Log", object);

	For calling exceptions:
	try {
		Thing to catch exception.
	} catch (Exception e) {
		Insert the exception
		cryptLogger.insertToLog(Level.INFO, "Can not access errors log file...", e);

	}
 */



public class CryptLogger {
	/**
	 * The single instance is built when the class is first loaded, so the log file handler is
	 * attached once and shared by every caller.
	 */
	private static CryptLogger cryptLogger = new CryptLogger();

	private Logger logger;
	private boolean append;


	public static CryptLogger getInstance() {
		return cryptLogger;
	}

	private CryptLogger() {
		logger = Logger.getLogger(CryptLogger.class.getName());
		append = false;

		/***  Create logger handler to write to log file when running  ***/
		try {
			// With append false each run truncates errors.log, so only the current run's entries
			// are kept.
			FileHandler fh = new FileHandler("errors.log", append);

			logger.addHandler(fh);
		} catch (IOException e) {
			// If the file cannot be opened, the entry still goes to the logger's default handlers.
			insertToLog(Level.SEVERE, "Can not access errors log file...", e );
			e.printStackTrace();
		}
	}

	/***  Method to insert content to log file  ***/
	public void insertToLog(Level level, String string, Exception e) {
		logger.log(level, string, e);
	}

}
