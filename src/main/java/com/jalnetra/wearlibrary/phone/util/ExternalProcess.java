package com.jalnetra.wearlibrary.phone.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A child process whose standard output and error are pumped into given streams.
 */
public class ExternalProcess {
	private final String[] command;
	private final String[] environment;
	private final File directory;
	private final boolean openStdin;
	private OutputStream outputStream;
	private OutputStream errorStream;
	private volatile Process process;
	private Thread outputPump;
	private Thread errorPump;

	/**
	 * @param command Program and its arguments.
	 * @param environment "NAME=value" entries, or null to inherit this process's environment.
	 * @param directory Working directory, or null for the current one.
	 * @param openStdin true to let the caller write to the child's standard input.
	 */
	public ExternalProcess(String[] command, String[] environment, File directory, boolean openStdin) {
		this.command = command;
		this.environment = environment;
		this.directory = directory;
		this.openStdin = openStdin;
	}

	/** Receives the child's standard output; null discards it. */
	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	/** Receives the child's standard error; null discards it. */
	public void setErrorStream(OutputStream errorStream) {
		this.errorStream = errorStream;
	}

	/**
	 * Starts the child.
	 * @return Its standard input, or null when it was not opened (the child then reads end of input).
	 */
	public OutputStream start() throws IOException {
		Process p = Runtime.getRuntime().exec(command, environment, directory);
		outputPump = pump(p.getInputStream(), outputStream);
		errorPump = pump(p.getErrorStream(), errorStream);
		process = p;
		if (openStdin) {
			return p.getOutputStream();
		}
		p.getOutputStream().close();
		return null;
	}

	/** Waits for the child to exit and for all its output to be pumped. */
	public void waitFor() throws InterruptedException {
		process.waitFor();
		outputPump.join();
		errorPump.join();
	}

	public int getExitValue() {
		return process.exitValue();
	}

	/** Stops the child; does nothing before start or after exit. */
	public void kill() {
		Process p = process;
		if (p != null) {
			p.destroy();
		}
	}

	private static Thread pump(final InputStream in, final OutputStream out) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[4096];
				try {
					int read;
					while ((read = in.read(buf)) != -1) {
						if (out != null) {
							out.write(buf, 0, read);
						}
					}
				} catch (IOException e) {
					// The child is gone: nothing more to pump
				}
			}
		}, "ExternalProcess pump");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
