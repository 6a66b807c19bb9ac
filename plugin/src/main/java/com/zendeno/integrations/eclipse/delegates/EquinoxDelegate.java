/*
 * Profiles an OSGi framework launch. A ProfilingSession is built from the configuration and from
 * the projects the parent would search for problems. If the session's launch succeeds, the parent
 * runs in run mode with the session's bootclasspath configuration.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.launch.ProfilingSession;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.pde.ui.launcher.OSGiLaunchConfigurationDelegate;

public class EquinoxDelegate extends OSGiLaunchConfigurationDelegate {

    private ProfilingSession launchHelper;

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        launchHelper = ProfilingSession.createSession(this, configuration, getProjectsForProblemSearch(configuration, ""));
        // On false the method returns without starting the framework.
        if (!launchHelper.launch()) {
            return;
        }
        super.launch(launchHelper.createBootclasspathConfiguration(configuration), ILaunchManager.RUN_MODE, launch, monitor);
    }

}
