/*
 * Profiles an applet launch on top of the JDT applet delegate. The launch method opens a
 * ProfilingSession and, if that succeeds, runs the parent in run mode with the session's agent
 * configuration.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.launch.ProfilingSession;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.internal.launching.JavaAppletLaunchConfigurationDelegate;

public class AppletJavaDelegate extends JavaAppletLaunchConfigurationDelegate {

    /**
     * Each launch call sets this field, and getVMSpecificAttributesMap reads it later, so that
     * method relies on launch having run on this instance first.
     */
    private ProfilingSession launchHelper;

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        launchHelper = ProfilingSession.createSession(this, configuration);
        // A false result ends the launch quietly, and nothing is started.
        if (!launchHelper.launch()) {
            return;
        }
        super.launch(launchHelper.createAgentConfiguration(configuration), ILaunchManager.RUN_MODE, launch, monitor);
    }

    @Override
    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration) throws CoreException {
        return launchHelper.addAgentToBootpath(super.getVMSpecificAttributesMap(configuration));
    }

}
