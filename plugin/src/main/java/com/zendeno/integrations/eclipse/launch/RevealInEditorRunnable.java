/*
 * Opens the given Java element in an editor, scrolls to it and brings the main window to the
 * front. SourceNavigator posts it with asyncExec so that it runs on the UI thread, and any failure
 * is only printed to standard error.
 */
package com.zendeno.integrations.eclipse.launch;

import com.zendeno.integrations.eclipse.EclipsePlugin;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

class RevealInEditorRunnable implements Runnable {

    final IJavaElement element;
    final SourceNavigator navigator;

	RevealInEditorRunnable(SourceNavigator navigator, IJavaElement element) {
        this.navigator = navigator;
        this.element = element;
	}

	public void run() {
        try {
            IEditorPart editor = JavaUI.openInEditor(element);
            JavaUI.revealInEditor(editor, element);

            Shell mainWindowShell = EclipsePlugin.getDefault().getParentShell();
            if (mainWindowShell != null) {
                mainWindowShell.forceActive();
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }
}
