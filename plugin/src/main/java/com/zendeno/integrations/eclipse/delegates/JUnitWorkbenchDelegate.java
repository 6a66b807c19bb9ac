/*
 * Profiles a PDE JUnit plug-in test launch. The parent gets the session's bootclasspath
 * configuration, not an agent configuration. The VM-specific attributes map still goes through
 * addAgentToBootpath.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.launch.ProfilingSession;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.pde.ui.launcher.JUnitLaunchConfigurationDelegate;

public class JUnitWorkbenchDelegate extends JUnitLaunchConfigurationDelegate {

    /**
     * Each launch call creates this field anew, and getVMSpecificAttributesMap reads it, so launch
     * must have run first.
     */
    private ProfilingSession launchHelper;

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        launchHelper = ProfilingSession.createSession(this, configuration);
        // A false result from the session ends the launch here.
        if (!launchHelper.launch()) {
            return;
        }
        super.launch(launchHelper.createBootclasspathConfiguration(configuration), ILaunchManager.RUN_MODE, launch, monitor);
    }

    @Override
    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration) throws CoreException {
        return launchHelper.addAgentToBootpath(super.getVMSpecificAttributesMap(configuration));
    }

}
