/*
 * Stand-in for WTP's external generic server launch delegate: runs the configuration's start
 * command line in its working directory and adds the process to the launch.
 */
package org.eclipse.jst.server.generic.core.internal;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

public class ExternalLaunchConfigurationDelegate extends LaunchConfigurationDelegate {

    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        String[] commandLine = DebugPlugin.parseArguments(configuration.getAttribute("org.eclipse.jst.server.generic.core.COMMANDLINE", ""));
        String workingDirectory = configuration.getAttribute(DebugPlugin.ATTR_WORKING_DIRECTORY, (String) null);
        Process process = DebugPlugin.exec(commandLine, workingDirectory == null ? null : new File(workingDirectory),
                DebugPlugin.getDefault().getLaunchManager().getEnvironment(configuration));
        DebugPlugin.newProcess(launch, process, commandLine[0]);
    }
}
