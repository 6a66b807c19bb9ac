/*
 * Profiles an Eclipse application launch. The session is created with the projects the parent
 * would check for problems. After a successful session launch, the parent runs in run mode on the
 * session's bootclasspath configuration, and no VM attribute override is added.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.launch.ProfilingSession;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.pde.launching.EclipseApplicationLaunchConfiguration;

public class WorkbenchDelegate extends EclipseApplicationLaunchConfiguration {

    private ProfilingSession launchHelper;

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        launchHelper = ProfilingSession.createSession(this, configuration, getProjectsForProblemSearch(configuration, ""));
        if (!launchHelper.launch()) {
            return;
        }
        super.launch(launchHelper.createBootclasspathConfiguration(configuration), ILaunchManager.RUN_MODE, launch, monitor);
    }
}
