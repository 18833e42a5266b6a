/*
 * Declares the operations a logger offers: opening and closing a log, writing text (either can
 * fail with UninitializedException or IOException), turning output on or off, and reading or
 * setting the log file, size limit, clear flag and check and write frequencies.
 */
package com.lansadex.util.logger;

import java.io.IOException;

/**
 * Java interface that provides logging support.
 *
 */
public interface Logger
{
	void openLog() throws UninitializedException, IOException;
	void closeLog();
	void clearLog();
	void write(String content) throws UninitializedException, IOException;
	void enableLogging();
	void disableLogging();
	boolean isLoggingEnabled();
	boolean isOpen();
	void setLogFile(String logFileName);
	String getLogFile();
	long getSize();
	void flush();
	void setMaxSize(long maxSize);
	long getMaxSize();
	void setClearLog(boolean clearLog);
	boolean getClearLog();
	void setCheckSizeFrequency(int newFrequency);
	int getCheckSizeFrequency();
	void setWriteFrequency(int newFrequency);
	int getWriteFrequency();
	String toString();
	void dump();
}
