/*
 * Profiles a Tomcat server launch through the Tomcat launch delegate. When the ProfilingSession's
 * launch succeeds, the parent starts Tomcat in run mode with the session's agent configuration;
 * otherwise nothing starts.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.launch.ProfilingSession;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jst.server.tomcat.core.internal.TomcatLaunchConfigurationDelegate;

public class TomcatDelegate extends TomcatLaunchConfigurationDelegate {

    /**
     * Holds the session of the most recent launch. getVMSpecificAttributesMap reads it, so launch
     * must have run on this instance first.
     */
    private ProfilingSession launchHelper;

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        launchHelper = ProfilingSession.createSession(this, configuration);
        if (!launchHelper.launch()) {
            return;
        }
        // Run mode is forced, whatever mode was requested.
        super.launch(launchHelper.createAgentConfiguration(configuration), ILaunchManager.RUN_MODE, launch, monitor);
    }

    @Override
    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration) throws CoreException {
        return launchHelper.addAgentToBootpath(super.getVMSpecificAttributesMap(configuration));
    }

}
