package com.zendeno.integrations.eclipse.launch;

import com.zendeno.integrations.eclipse.EclipsePlugin;

import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;

class OpenWindowPromptRunnable implements Runnable
{
    final ProfilingSession session;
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
        // The return code is read as 2 for a new window and 3 for the existing window. Any other
        // code, such as a cancel, counts as 0.
        MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoCancelQuestion(EclipsePlugin.getDefault().
                                                     getParentShell(), "ZendeNo integration",
                                                     "Do you want to open a new window in ZendeNo?",
                                                     "Don't ask me again", false, null, null);
        int returnCode = dialog.getReturnCode();
        if (returnCode == 2) {
            returnCodeHolder[0] = 2;
        } else if (returnCode == 3) {
            returnCodeHolder[0] = 3;
        } else {
            returnCodeHolder[0] = 0;
        }

        // The "don't ask again" choice is saved only for a real answer, so a cancel never stops
        // later prompts.
        if (returnCodeHolder[0] > 0) {
            if (dialog.getToggleState()) {
                preferenceStore.setValue("openNewWindow", returnCodeHolder[0]);
                EclipsePlugin.getDefault().savePluginPreferences();
            }
        }
    }
}
