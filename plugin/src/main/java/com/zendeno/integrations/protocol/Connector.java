package com.zendeno.integrations.protocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Talks to the ZendeNo executable over a loopback socket, one message a line with tab separated
 * fields. The IDE sends "request" lines; ZendeNo sends "navigate", "cancel" and "error" lines at any
 * time, which go to the handlers, and each navigation is answered with a "navigated" line.
 */
public class Connector {

	/**
	 * The value is in milliseconds. If the executable does not connect back within it, accept
	 * throws an IOException, which is reported as an error.
	 */
	private static final int CONNECT_TIMEOUT = 30000;

	private CancelHandler cancelHandler;
	private ZendeNoErrorHandler errorHandler;
	private PrintStream trace;
	private NavigationHandler navigationHandler;
	private String zendenoExecutable;
	private Socket socket;
	private PrintWriter writer;

	public Connector(CancelHandler cancelHandler, ZendeNoErrorHandler errorHandler, PrintStream trace,
			NavigationHandler navigationHandler) {
		this.cancelHandler = cancelHandler;
		this.errorHandler = errorHandler;
		this.trace = trace;
		this.navigationHandler = navigationHandler;
	}

	public void setZendenoExecutable(String zendenoExecutable) {
		this.zendenoExecutable = zendenoExecutable;
	}

	public String getZendenoExecutable() {
		return zendenoExecutable;
	}

	/**
	 * A port on this machine that nothing listens on right now.
	 */
	public static int findUnusedPort() {
		try {
			// The port is released on close, so another process may take it before the caller
			// binds it.
			ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			int port = serverSocket.getLocalPort();
			serverSocket.close();
			return port;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the executable to ask which agent options the JVM at javaHome needs. The answer is a
	 * template holding ${PARAM}, or null when the executable fails or says nothing.
	 */
	public String queryProfilingParameters(String javaHome) {
		trace("> query " + javaHome);
		try {
			Process process = new ProcessBuilder(zendenoExecutable, "--query", javaHome)
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// Only the first line of standard output is read. Standard error is inherited, so it
			// cannot fill a pipe and stall the process.
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String answer = reader.readLine();
			reader.close();
			if (process.waitFor() != 0 || answer == null || answer.trim().length() == 0) {
				return null;
			}
			trace("< " + answer);
			return answer.trim();
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			return null;
		}
	}

	/**
	 * Delivers the request to the running ZendeNo, starting the executable when none is connected.
	 */
	public synchronized void sendProfilingRequest(RemoteProfilingRequest request) {
		try {
			// The listener closes the socket when ZendeNo disconnects, so the next request starts
			// the executable again.
			if (socket == null || socket.isClosed()) {
				connect();
			}
			send(request.toMessage());
		} catch (IOException e) {
			errorHandler.showError("ZendeNo could not be started or reached: " + e.getMessage(), e);
		}
	}

	private void connect() throws IOException {
		// The socket listens before the process starts, so the port is open when the executable
		// connects back. It is closed after a single accept, so it takes one connection only.
		ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			serverSocket.setSoTimeout(CONNECT_TIMEOUT);
			new ProcessBuilder(zendenoExecutable, "--connect", String.valueOf(serverSocket.getLocalPort()))
					.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			socket = serverSocket.accept();
		} finally {
			serverSocket.close();
		}
		// Autoflush sends each println immediately.
		writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
		// The listener keeps its own reference, so a later reconnect that replaces socket does not
		// change which connection it closes.
		final Socket connection = socket;
		Thread listener = new Thread("ZendeNo connection") {
			public void run() {
				listen(connection);
			}
		};
		// A daemon thread does not keep the JVM alive.
		listener.setDaemon(true);
		listener.start();
	}

	private void listen(Socket connection) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				trace("< " + line);
				dispatch(split(line));
			}
		} catch (IOException e) {
			// the connection ended
		} finally {
			try {
				connection.close();
			} catch (IOException e) {
			}
		}
	}

	private void dispatch(String[] message) {
		// The fields are id, package, class, method and signature, and an empty method field means
		// the class itself. Unknown kinds or wrong field counts are ignored. navigateTo runs
		// without the lock, so it does not block outgoing requests.
		if (message[0].equals("navigate") && message.length == 6) {
			String methodName = message[4].length() == 0 ? null : message[4];
			boolean found = navigationHandler.navigateTo(new NavigationRequest(message[1], message[2], message[3], methodName, message[5]));
			// The lock is held only for the write, so the reply cannot interleave with a line
			// written by sendProfilingRequest.
			synchronized (this) {
				send(join(new String[] {"navigated", message[1], String.valueOf(found)}));
			}
		} else if (message[0].equals("cancel") && message.length == 2) {
			cancelHandler.canceled(message[1]);
		} else if (message[0].equals("error") && message.length == 2) {
			// the exception carries the report into the error dialog's details
			errorHandler.showError(message[1], new Exception(message[1]));
		}
	}

	private void send(String line) {
		trace("> " + line);
		writer.println(line);
	}

	private void trace(String text) {
		if (trace != null) {
			trace.println(text);
		}
	}

	/**
	 * Joins the fields with tabs; backslash, tab and line breaks inside a field are escaped.
	 */
	static String join(String[] fields) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.length; ++i) {
			if (i > 0) {
				line.append('\t');
			}
			// A null field is sent as "", and split returns it as "", so the two cannot be told
			// apart.
			String field = fields[i] == null ? "" : fields[i];
			// Backslashes are escaped first; otherwise the backslashes added for tab and line
			// breaks would be doubled.
			line.append(field.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r"));
		}
		return line.toString();
	}

	static String[] split(String line) {
		// The limit -1 keeps trailing empty fields, so "navigate\ta\tb\tC\t\t" yields 6 fields and
		// passes the length check.
		String[] fields = line.split("\t", -1);
		for (int i = 0; i < fields.length; ++i) {
			StringBuilder field = new StringBuilder();
			for (int j = 0; j < fields[i].length(); ++j) {
				char c = fields[i].charAt(j);
				// A trailing lone backslash is kept as is, and an unknown escape yields the
				// escaped character, so "\\\\" becomes "\\".
				if (c == '\\' && j + 1 < fields[i].length()) {
					c = fields[i].charAt(++j);
					c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
				}
				field.append(c);
			}
			fields[i] = field.toString();
		}
		return fields;
	}
}
