/*
 * Opens the preference page twice. The first pass edits the executable path and the window choice,
 * applies them and checks the preference store. The second pass edits again, presses Restore
 * Defaults and expects the page to show the stored values instead of the edits.
 */
package com.zendeno.integrations.eclipse;

import static com.zendeno.integrations.eclipse.Driver.find;
import static com.zendeno.integrations.eclipse.Driver.press;
import static com.zendeno.integrations.eclipse.Driver.shell;
import static com.zendeno.integrations.eclipse.Driver.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

/**
 * The ZendeNo page of Window > Preferences.
 */
public class PreferencePageTest {

	private Shell open() throws InterruptedException {
		// asyncExec returns at once, so the dialog, which blocks while open, runs on the UI thread
		// while the test thread goes on to wait for its shell.
		Display.getDefault().asyncExec(() -> PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				"com.zendeno.integrations.eclipse.PreferencePage", null, null).open());
		return shell("Preferences");
	}

	private static Composite page(Shell dialog) {
		// A JFace window keeps itself as its shell's data, which leads to the dialog and to the
		// control of its selected page.
		return (Composite) ((IPreferencePage) ((PreferenceDialog) dialog.getData()).getSelectedPage()).getControl();
	}

	@Test
	public void okStoresAndRestoreDefaultsReloads() throws Exception {
		Shell dialog = open();
		ui(() -> {
			find(page(dialog), Text.class, null).setText("/opt/zendeno/bin/zendeno");
			// Setting a radio button's selection does not clear its siblings, so the other two are
			// cleared before the press below selects the reuse choice.
			find(page(dialog), Button.class, "Ask each time").setSelection(false);
			find(page(dialog), Button.class, "Always new window").setSelection(false);
			return null;
		});
		press(dialog, "Reuse last window");
		press(dialog, "Apply and Close");
		IPreferenceStore store = EclipsePlugin.getDefault().getPreferenceStore();
		assertEquals("/opt/zendeno/bin/zendeno", store.getString("zendenoExecutable"));
		assertEquals(EclipsePlugin.OPEN_WINDOW_REUSE, store.getInt(EclipsePlugin.PROPERTY_OPEN_NEW_WINDOW));

		Shell again = open();
		ui(() -> {
			find(page(again), Text.class, null).setText("edited");
			find(page(again), Button.class, "Reuse last window").setSelection(false);
			find(page(again), Button.class, "Always new window").setSelection(true);
			return null;
		});
		// The edits above were never applied, so the expected values are those stored by the first
		// pass.
		press(again, "Restore Defaults");
		ui(() -> {
			assertEquals("/opt/zendeno/bin/zendeno", find(page(again), Text.class, null).getText());
			assertFalse(find(page(again), Button.class, "Always new window").getSelection());
			assertTrue(find(page(again), Button.class, "Reuse last window").getSelection());
			again.close();
			return null;
		});
	}
}
