/*
 * Checks the Connector against the ZendeNo executable at Driver.EXECUTABLE, which records what it
 * receives in Driver's log file. The tests cover four cases: asking for the profiling parameters
 * of a Java home, sending a profiling request, pointing at an executable that does not exist, and
 * an agent that hangs up. Each test builds its Connector with connector(), whose handlers write
 * cancelled request ids and failure exceptions into this instance's lists. The assertions then
 * read those lists and the log.
 */
package com.zendeno.integrations.eclipse;

import static com.zendeno.integrations.eclipse.Driver.EXECUTABLE;
import static com.zendeno.integrations.eclipse.Driver.log;
import static com.zendeno.integrations.eclipse.Driver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The Connector against the stand-in ZendeNo executable.
 */
public class ConnectorTest {

	/**
	 * Filled by connector()'s error handler, which keeps only the exception and drops the message;
	 * the tests read index 0 as the first failure.
	 */
	private List<Exception> failures = new ArrayList<Exception>();
	private List<String> cancelled = new ArrayList<String>();

	private Connector connector(String executable) {
		// The cancel handler collects request ids, and the last argument answers false for every
		// request.
		Connector connector = new Connector(cancelled::add, (message, exception) -> failures.add(exception), null, request -> false);
		connector.setZendenoExecutable(executable);
		return connector;
	}

	@Test
	public void queryAnswersTheTemplateForAJavaHome() {
		Connector connector = connector(EXECUTABLE);
		String agent = new File(EXECUTABLE).getParentFile().getParent() + "/agent.jar";
		// The expected template puts the agent jar one level above bin. For example,
		// /x/zendeno/bin/zendeno gives -javaagent:/x/zendeno/agent.jar=${PARAM}. A path with no
		// Java answers null.
		assertEquals("-javaagent:" + agent + "=${PARAM}", connector.queryProfilingParameters(System.getProperty("java.home")));
		assertNull(connector.queryProfilingParameters("/no/java/here"));
	}

	@Test
	public void requestReachesZendeNo() throws Exception {
		RemoteProfilingRequest request = new RemoteProfilingRequest(true, "session", null, null, "configuration", null, 1);
		request.setId("connector-test");
		connector(EXECUTABLE).sendProfilingRequest(request);
		// The log line is tab-separated, and the two nulls after the session name show up as empty
		// fields.
		waitFor("the request in the stand-in's log", () -> log().contains("< request\tconnector-test\ttrue\tsession\t\t\tconfiguration\t127.0.0.1\t1\n"));
		assertTrue(failures.isEmpty());
	}

	@Test
	public void deadExecutableReachesTheErrorHandler() {
		connector("/no/zendeno/bin/zendeno").sendProfilingRequest(new RemoteProfilingRequest(false, "s", null, null, "c", null, 1));
		// There is no wait here, so the IOException must already be recorded when
		// sendProfilingRequest returns.
		assertTrue(failures.get(0) instanceof IOException);
	}

	@Test
	public void errorAndCancelFromZendeNoReachTheHandlers() throws Exception {
		// Port 0 takes any free loopback port, which the request gives as the agent port.
		ServerSocket agent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		RemoteProfilingRequest request = new RemoteProfilingRequest(true, "s", null, null, "c", null, agent.getLocalPort());
		request.setId("hung-up");
		connector(EXECUTABLE).sendProfilingRequest(request);
		// Accepting and closing at once hangs up on ZendeNo's connection, so ZendeNo reports both
		// an error and a cancel for "hung-up".
		agent.accept().close();
		agent.close();
		waitFor("the cancel", () -> cancelled.contains("hung-up"));
		assertTrue(failures.get(0).getMessage(), failures.get(0).getMessage().startsWith("ZendeNo could not profile 127.0.0.1:" + agent.getLocalPort()));
	}
}
