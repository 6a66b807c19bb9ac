/*
 * Profiles a JDT JUnit launch. Each launch call creates a ProfilingSession, and a false result
 * from its launch aborts. Otherwise the parent delegate runs in run mode, ignoring the requested
 * mode, with the agent configuration that the session derives.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.launch.ProfilingSession;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.junit.launcher.JUnitLaunchConfigurationDelegate;

public class JUnitJavaDelegate extends JUnitLaunchConfigurationDelegate {

    /**
     * Only launch assigns this field, so getVMSpecificAttributesMap depends on an earlier launch
     * call.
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

    @Override
    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration) throws CoreException {
        return launchHelper.addAgentToBootpath(super.getVMSpecificAttributesMap(configuration));
    }

}
