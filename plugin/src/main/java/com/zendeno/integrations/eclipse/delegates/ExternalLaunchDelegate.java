/*
 * Starts an external server for profiling after two checks in the user interface. First, if the
 * server's command line does not mention zendeno, launch asks whether to go on. Next, it asks for
 * the profiling port, which is remembered per configuration location in the plugin preferences.
 * Then it opens a ProfilingSession on that port. The parent starts the server only when all three
 * steps pass, and it gets the unchanged configuration in run mode.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.launch.ProfilingSession;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.jst.server.generic.core.internal.ExternalLaunchConfigurationDelegate;

public class ExternalLaunchDelegate extends ExternalLaunchConfigurationDelegate {

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        if (!confirmProfilingScript(configuration)) {
            return;
        }
        int profilingPort = getProfilingPort(configuration);
        if (profilingPort == 0) {
            return;
        }
        if (!ProfilingSession.createSession(this, configuration, profilingPort).launch()) {
            return;
        }
        // The configuration is passed on unchanged, because profiling here depends on the server's
        // own start script, as the question in confirmProfilingScript tells the user.
        super.launch(configuration, ILaunchManager.RUN_MODE, launch, monitor);
    }

    /**
     * Returns the port the user confirms, or 0 on cancel. The dialog is prefilled with the port
     * last stored for this configuration's location, or 8849 if none is stored, and only a
     * positive result is written back. For example, with nothing stored it shows 8849; entering "
     * 9000 " returns and stores 9000, and the next launch prefills 9000.
     */
    private int getProfilingPort(ILaunchConfiguration configuration) {
        // A one-element array lets the anonymous Runnable write the result, since a captured local
        // must be final.
        final int[] ports = new int[1];

        IPreferenceStore preferenceStore = EclipsePlugin.getDefault().getPreferenceStore();
        // getInt yields 0 for a missing key, and the next check replaces that with the default.
        ports[0] = preferenceStore.getInt(configuration.getLocation().toString());
        if (ports[0] == 0) {
            ports[0] = 8849;
        }

        // syncExec runs the dialog on the UI thread and blocks until it closes, so ports[0] is set
        // before it is read below.
        EclipsePlugin.getDefault().getDisplay().syncExec(new Runnable() {
            public void run() {
                InputDialog dialog = new InputDialog(EclipsePlugin.getDefault().getParentShell(), "ZendeNo integration", "Which profiling port did you use for this server? The default value is 8849.",
                                                     String.valueOf(ports[0]), new IInputValidator() {
                    // A non-null message marks the text as invalid and is shown in the dialog; any
                    // text that parses as an int after trimming is accepted.
                    public String isValid(String text) {
                        try {
                            Integer.parseInt(text.trim());
                            return null;
                        } catch (NumberFormatException e) {
                            return "Please enter a number";
                        }
                    }
                });

                dialog.setBlockOnOpen(true);
                if (dialog.open() == Window.CANCEL) {
                    ports[0] = 0;
                } else {
                    try {
                        ports[0] = Integer.parseInt(dialog.getValue().trim());
                    } catch (NumberFormatException e) {
                        ports[0] = 0;
                    }
                }
            }
        });

        // A cancelled or unparsable entry is not stored, so the previous port stays in place.
        if (ports[0] > 0) {
            preferenceStore.setValue(configuration.getLocation().toString(), ports[0]);
        }
        return ports[0];
    }

    /**
     * Returns false only when the command line lacks "zendeno" and the user says not to
     * continue.
     */
    private boolean confirmProfilingScript(ILaunchConfiguration configuration) throws CoreException {
        String commandLine = configuration.getAttribute("org.eclipse.jst.server.generic.core.COMMANDLINE", (String) null);
        // With no command line attribute, or one mentioning zendeno in any case, no question is
        // asked.
        if ((commandLine != null) && !commandLine.toLowerCase().contains("zendeno")) {
            // The question must be asked on the display thread, so an array carries the answer out
            // of the runnable.
            final boolean[] declined = new boolean[1];

            EclipsePlugin.getDefault().getDisplay().syncExec(new Runnable() {
                public void run() {
                    if (!MessageDialog.openQuestion(EclipsePlugin.getDefault().getParentShell(), "ZendeNo integration", "The start script does not seem to be a profiling start script." +
                                                    " To profile this kind of server you have to run the server integration from the " +
                                                    "standalone UI of ZendeNo (with Session -> Integration Wizards -> New Server Integration) " +
                                                    "and create a new server in eclipse with the generated start script.\n\nDo you still want to continue " +
                                                    "starting this server?")) {
                        declined[0] = true;
                    }
                }
            });

            if (declined[0]) {
                return false;
            }
        }
        return true;
    }
}
