/*
 * Profiles a generic server launch. The launch method opens a ProfilingSession and, if it
 * succeeds, runs the parent server delegate in run mode with the session's agent configuration
 * instead of the one given.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.launch.ProfilingSession;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jst.server.generic.core.internal.GenericServerLaunchConfigurationDelegate;

public class GenericServerDelegate extends GenericServerLaunchConfigurationDelegate {

    /**
     * This field is assigned in launch and used by getVMSpecificAttributesMap, which therefore
     * needs launch to have run on this instance.
     */
    private ProfilingSession launchHelper;

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        launchHelper = ProfilingSession.createSession(this, configuration);
        if (!launchHelper.launch()) {
            return;
        }
        super.launch(launchHelper.createAgentConfiguration(configuration), ILaunchManager.RUN_MODE, launch, monitor);
    }

    /**
     * Returns the parent's VM attributes after addAgentToBootpath has processed them.
     */
    @Override
    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration) throws CoreException {
        return launchHelper.addAgentToBootpath(super.getVMSpecificAttributesMap(configuration));
    }

}
