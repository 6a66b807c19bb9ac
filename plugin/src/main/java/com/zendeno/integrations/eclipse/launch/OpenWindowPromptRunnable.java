/*
 * Asks the user on the UI thread whether to open a new profiler window or reuse the current one.
 * The answer goes into slot 0 of the caller's array, which ProfilingSession reads once syncExec
 * has returned, and can also be stored as a preference.
 */
package com.zendeno.integrations.eclipse.launch;

import com.zendeno.integrations.eclipse.EclipsePlugin;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;

class OpenWindowPromptRunnable implements Runnable
{
    final ProfilingSession session;
    /**
     * One-element array, so the answer made on the UI thread reaches the thread that called
     * syncExec.
     */
    final int[] returnCodeHolder;
    final IPreferenceStore preferenceStore;

	OpenWindowPromptRunnable(ProfilingSession session, int[] returnCodeHolder, IPreferenceStore preferenceStore)
    {
        this.session = session;
        this.returnCodeHolder = returnCodeHolder;
		this.preferenceStore = preferenceStore;
	}

	public void run()
    {
        // Yes means a new window and No the existing window. Any other code, such as a cancel,
        // counts as 0.
        MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoCancelQuestion(EclipsePlugin.getDefault().
                                                     getParentShell(), "ZendeNo integration",
                                                     "Do you want to open a new window in ZendeNo?",
                                                     "Don't ask me again", false, null, null);
        int returnCode = dialog.getReturnCode();
        if (returnCode == IDialogConstants.YES_ID) {
            returnCodeHolder[0] = EclipsePlugin.OPEN_WINDOW_NEW;
        } else if (returnCode == IDialogConstants.NO_ID) {
            returnCodeHolder[0] = EclipsePlugin.OPEN_WINDOW_REUSE;
        } else {
            returnCodeHolder[0] = 0;
        }

        // Only a Yes or No answer can be remembered. With the toggle ticked it is saved under the
        // open-window preference, so later launches read it and skip this prompt; a cancel is
        // never stored.
        if (returnCodeHolder[0] > 0) {
            if (dialog.getToggleState()) {
                preferenceStore.setValue(EclipsePlugin.PROPERTY_OPEN_NEW_WINDOW, returnCodeHolder[0]);
                EclipsePlugin.getDefault().savePluginPreferences();
            }
        }
    }
}
