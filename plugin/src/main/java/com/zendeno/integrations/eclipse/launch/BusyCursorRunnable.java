/*
 * Runs on the UI thread, where ProfilingSession.launch hands it to syncExec, and keeps a busy
 * cursor up while a RemoteRequestTask sends the session's profiling request. An exception clears
 * slot 0 of the caller's success array, which launch returns.
 */
package com.zendeno.integrations.eclipse.launch;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

class BusyCursorRunnable implements Runnable
{
    final ProfilingSession session;
    final boolean newWindow;
    final boolean[] success;

	BusyCursorRunnable(ProfilingSession session, boolean newWindow, boolean[] success)
    {
        this.session = session;
        this.newWindow = newWindow;
        this.success = success;
	}

	public void run()
    {
        IProgressService ps = PlatformUI.getWorkbench().getProgressService();
        try {
            ps.busyCursorWhile(new RemoteRequestTask(this));
        } catch (Exception e) {
            e.printStackTrace();
            success[0] = false;
        }
    }
}
