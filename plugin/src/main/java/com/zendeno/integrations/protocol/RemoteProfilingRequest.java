package com.zendeno.integrations.protocol;

import java.io.File;

/**
 * Asks ZendeNo to attach to the agent of a launched JVM. The source and class path are null for
 * PDE launches; a null host means this machine.
 */
public class RemoteProfilingRequest {

	private String id;
	private boolean newWindow;
	private String sessionName;
	private File[] sourcePath;
	private File[] classPath;
	private String configurationName;
	private String host;
	private int port;

	public RemoteProfilingRequest(boolean newWindow, String sessionName, File[] sourcePath, File[] classPath,
			String configurationName, String host, int port) {
		this.newWindow = newWindow;
		this.sessionName = sessionName;
		this.sourcePath = sourcePath;
		this.classPath = classPath;
		this.configurationName = configurationName;
		this.host = host;
		this.port = port;
	}

	/**
	 * Call before toMessage: the constructor leaves the id unset, and it is sent as the second
	 * field.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The request as one protocol line.
	 */
	String toMessage() {
		return Connector.join(new String[] {"request", id, String.valueOf(newWindow), sessionName, toPath(sourcePath),
				toPath(classPath), configurationName, host == null ? "127.0.0.1" : host, String.valueOf(port)});
	}

	/**
	 * Joins with the platform separator: {a, b} gives "a:b" on Unix and "a;b" on Windows. Null or
	 * no files gives an empty string, as for PDE launches.
	 */
	private static String toPath(File[] files) {
		StringBuilder path = new StringBuilder();
		for (int i = 0; files != null && i < files.length; ++i) {
			if (i > 0) {
				path.append(File.pathSeparatorChar);
			}
			path.append(files[i].getPath());
		}
		return path.toString();
	}
}
