/*
 * Runs under the busy cursor started by BusyCursorRunnable: it asks the plugin for agent
 * parameters using the session's JVM home and falls back to a fixed template when none come back.
 * It then sends a request built from the window choice and the session's configuration name,
 * source and classpath files and port, tagged with the session id.
 */
package com.zendeno.integrations.eclipse.launch;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

class RemoteRequestTask implements IRunnableWithProgress
{
    final BusyCursorRunnable owner;

	RemoteRequestTask(BusyCursorRunnable owner)
    {
        this.owner = owner;
	}

	public void run(IProgressMonitor monitor)
    {
        monitor.beginTask("Launching ZendeNo", IProgressMonitor.UNKNOWN);
        
        // Set before any agent configuration is built, since getAgentOptions and
        // getNativeLibraryPath read it.
        owner.session.agentOptionsTemplate = EclipsePlugin.getDefault().queryProfilingParameters(owner.session.getJavaHome());

        if (owner.session.agentOptionsTemplate == null ) {
        	owner.session.agentOptionsTemplate = "-agentlib:jprofilerti=${PARAM}";
        }
        RemoteProfilingRequest profilingRequest = new RemoteProfilingRequest(
                                                        owner.newWindow, owner.session.launchConfiguration.getName(),
                                                        owner.session.sourceFiles, owner.session.classpathFiles,
                                                        owner.session.launchConfiguration.getName(), null, owner.session.port);
        profilingRequest.setId(owner.session.sessionId);
        EclipsePlugin.getDefault().sendProfilingRequest(profilingRequest);
        
        monitor.done();
    }
}
