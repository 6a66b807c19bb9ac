/*
 * Profiles a local Java application launch. The launch method creates a ProfilingSession and
 * returns early if its launch fails. Otherwise it runs the JDT Java delegate in run mode on the
 * session's agent configuration.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.launch.ProfilingSession;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

public class LocalJavaDelegate extends JavaLaunchDelegate {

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
     * Post-processes the parent's VM attribute map with the session set by the latest launch call,
     * so it depends on launch having run on this instance.
     */
    @Override
    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration) throws CoreException {
        return launchHelper.addAgentToBootpath(super.getVMSpecificAttributesMap(configuration));
    }

}
