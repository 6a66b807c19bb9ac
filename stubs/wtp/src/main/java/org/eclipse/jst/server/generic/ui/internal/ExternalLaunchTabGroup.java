/*
 * Stand-in for WTP's tab group of the external generic server launch type: the start command line
 * comes with the configuration, as WTP's server tooling writes it; the environment and common
 * settings can be edited.
 */
package org.eclipse.jst.server.generic.ui.internal;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.EnvironmentTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class ExternalLaunchTabGroup extends AbstractLaunchConfigurationTabGroup {

    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        setTabs(new ILaunchConfigurationTab[] {new EnvironmentTab(), new CommonTab()});
    }
}
