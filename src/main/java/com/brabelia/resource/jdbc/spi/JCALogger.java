package com.brabelia.resource.jdbc.spi;

import java.io.PrintWriter;

/**
 * Writes the adapter's trace lines to the log writer that the application server hands in.
 * With a null writer nothing is written.
 */
public class JCALogger {

	/** Writer supplied by the application server, or null */
	private PrintWriter logWriter;

	/**
	 * Constructor
	 * @param logWriter writer for the trace lines, or null for none
	 */
	public JCALogger(PrintWriter logWriter) {
		this.logWriter = logWriter;
	}

	/**
	 * Gets the writer this logger writes to.
	 * @return the log writer, or null
	 */
	public PrintWriter getLogWriter() {
		return logWriter;
	}

	/**
	 * Traces the entry into a method.
	 * @param method the method and its parameters
	 */
	public void printEnter(String method) {
		println("Enter: " + method);
	}

	/**
	 * Traces the exit from a method.
	 * @param method the method
	 */
	public void printExit(String method) {
		println("Exit: " + method);
	}

	/**
	 * Traces the exit from a method with the value it returns.
	 * @param method the method
	 * @param returned the value returned
	 */
	public void printExit(String method, Object returned) {
		// String concatenation turns a null value into "null".
		println("Exit: " + method + " returns " + returned);
	}

	/**
	 * Writes one trace line.
	 * @param line the text to write
	 */
	public void println(String line) {
		// Writing nothing on a null writer is safe. Callers still check getLogWriter first, so
		// trace strings are not built for nothing.
		if (logWriter != null) logWriter.println(line);
	}

	/**
	 * Flushes the writer before this logger is dropped. The writer belongs to the application
	 * server, so it is not closed.
	 */
	public void cleanup() {
		// The writer is only flushed, so later users of it can still write.
		if (logWriter != null) logWriter.flush();
	}
}
