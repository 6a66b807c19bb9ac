/*
 * Edits the ZendeNo executable path and the window-opening mode, stored in the plugin's preference
 * store under the same keys that EclipsePlugin reads. createContents builds a path field with a
 * browse button and three radio buttons, then calls init to copy the stored values into them.
 * performOk writes the widgets back and saves the plugin preferences. performDefaults reloads the
 * stored values instead of restoring any defaults.
 */
package com.zendeno.integrations.eclipse;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PreferencePage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage {

	private Text executableText;
	private Button browseButton;
	private Button askButton;
	private Button reuseButton;
	private Button alwaysNewButton;

	/**
	 * The workbench calls init(IWorkbench) before the widgets exist, which is why init is called
	 * again here once they are built.
	 */
	protected Control createContents(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		result.setLayout(layout);
		
		createExecutableGroup(result);
		createNewWindowGroup(result);
		// The empty filler grabs the leftover height, keeping both groups at the top.
		new Composite(result, SWT.NONE).setLayoutData(new GridData(GridData.FILL_VERTICAL));
		
		init(null);
		return result;
	}

	private void createExecutableGroup(Composite parent) {
		Composite executableComposite = new Composite(parent, SWT.NONE);
		applyHorizontalFill(executableComposite);
		GridLayout executableLayout = new GridLayout();
		executableLayout.marginHeight = 0;
		executableLayout.marginWidth = 0;
		// The label spans both columns, and the text field and button share the row below it.
		executableLayout.numColumns = 2;
		executableComposite.setLayout(executableLayout);
		Label executableLabel = new Label(executableComposite, SWT.LEFT);
		executableLabel.setText("ZendeNo executable:");
		GridData data = new GridData();
		data.horizontalAlignment = SWT.BEGINNING;
		data.horizontalSpan = 2;
		executableLabel.setLayoutData(data);
		
		executableText = new Text(executableComposite, SWT.SINGLE | SWT.BORDER);
		GridData textData = new GridData();
		textData.horizontalAlignment = SWT.FILL;
		textData.grabExcessHorizontalSpace = true;
		textData.verticalAlignment = GridData.CENTER;
		textData.grabExcessVerticalSpace = false;		
		executableText.setLayoutData(textData);
		
		browseButton = new Button(executableComposite, SWT.NONE);
		GridData buttonData = new GridData();
		buttonData.grabExcessHorizontalSpace = false;
		buttonData.horizontalAlignment = GridData.END;
		browseButton.setLayoutData(buttonData);
		browseButton.setText("Browse ...");
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent selectionEvent) {
				browseForExecutable();
			}
		});
	}
	
	private void createNewWindowGroup(Composite parent) {
		Group newWindowGroup = new Group(parent, SWT.SHADOW_IN);
		applyHorizontalFill(newWindowGroup);
		newWindowGroup.setText("Open new window in ZendeNo");
		// Radio buttons under the same Group exclude one another, so at most one mode is selected.
		RowLayout newWindowLayout = new RowLayout(SWT.HORIZONTAL);
		newWindowGroup.setLayout(newWindowLayout);
		askButton = new Button(newWindowGroup, SWT.RADIO);
		askButton.setText("Ask each time");
		alwaysNewButton = new Button(newWindowGroup, SWT.RADIO);
		alwaysNewButton.setText("Always new window");
		reuseButton = new Button(newWindowGroup, SWT.RADIO);
		reuseButton.setText("Reuse last window");
	}
	
	private void applyHorizontalFill(Composite composite) {
		GridData data = new GridData();
		data.horizontalAlignment = SWT.FILL;
		data.grabExcessHorizontalSpace = true;
		composite.setLayoutData(data);
	}

	public void init(IWorkbench workbench) {
		// Guards the early call from the workbench, made before createContents has built the
		// controls.
		if (executableText == null) return; // not initialized
		IPreferenceStore preferences = getPreferenceStore();
		String zendenoExecutable = preferences.getString("zendenoExecutable");
		if (zendenoExecutable != null) {
			executableText.setText(zendenoExecutable);
		}
		// getInt yields 0 for an unset key, which the next line maps to ASK; any other unknown
		// value, such as 7, leaves all three buttons unselected.
		int openNewWindow = preferences.getInt(EclipsePlugin.PROPERTY_OPEN_NEW_WINDOW);
		if (openNewWindow == 0) openNewWindow = EclipsePlugin.OPEN_WINDOW_ASK;
		askButton.setSelection(openNewWindow == EclipsePlugin.OPEN_WINDOW_ASK);
		alwaysNewButton.setSelection(openNewWindow == EclipsePlugin.OPEN_WINDOW_NEW);
		reuseButton.setSelection(openNewWindow == EclipsePlugin.OPEN_WINDOW_REUSE);
	}
	
	protected IPreferenceStore doGetPreferenceStore() {
		// Uses the plugin's store, so both classes share the same keys.
		return EclipsePlugin.getDefault().getPreferenceStore();
	}
	
	public boolean performOk() {
		storeSettings();
		// Saving flushes the values to disk, so they survive a restart.
		EclipsePlugin.getDefault().savePluginPreferences();
		return true;
	}

	protected void performDefaults() {
		// Reloads the stored values; nothing is reset to defaults.
		init(null);
	}
	
	private void storeSettings() {
		IPreferenceStore preferenceStore = getPreferenceStore();
		// Stored as typed, empty included; initConnector later rejects an empty or nonexistent
		// path.
		preferenceStore.setValue("zendenoExecutable", executableText.getText());
		// Falls back to ASK when no radio button is selected.
		int openNewWindow = EclipsePlugin.OPEN_WINDOW_ASK;
		if (askButton.getSelection()) openNewWindow = EclipsePlugin.OPEN_WINDOW_ASK;
		else if (alwaysNewButton.getSelection()) openNewWindow = EclipsePlugin.OPEN_WINDOW_NEW;
		else if (reuseButton.getSelection()) openNewWindow = EclipsePlugin.OPEN_WINDOW_REUSE;
		preferenceStore.setValue(EclipsePlugin.PROPERTY_OPEN_NEW_WINDOW, openNewWindow);
	}
	
	final void browseForExecutable() {
		FileDialog fileDialog = new FileDialog(browseButton.getShell());
		// The filters are exact file names, so the dialog lists only zendeno.exe on Windows, or
		// zendeno elsewhere.
		if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
			fileDialog.setFilterExtensions(new String [] {"zendeno.exe",});
		} else {
			fileDialog.setFilterExtensions(new String [] {"zendeno",});
		}
		// Opens the dialog at the path currently typed in the field.
		fileDialog.setFilterPath(executableText.getText());
		String filename = fileDialog.open();
		// open returns null when the dialog is cancelled, leaving the field unchanged.
		if (filename != null) {
			executableText.setText(filename);
		}
	}
}
