/*
 * Serves as the plugin singleton and owns one Connector. The constructor registers itself as the
 * connector's cancel, error and navigation handler. Launch code registers ProfilingSession objects
 * keyed by session id, so that canceled and navigateTo can find the session a request belongs to.
 * initConnector sets the executable path on the connector, and sendProfilingRequest,
 * queryProfilingParameters and getZendeNoBaseDirectory then read that path. Profiling parameters
 * are cached in a properties file under the plugin state location. Errors are shown later on the
 * UI thread in a dialog with one status entry per stack trace line.
 */
package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.util.PlatformUtils;
import com.zendeno.integrations.eclipse.launch.ProfilingSession;
import com.zendeno.integrations.protocol.CancelHandler;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.ZendeNoErrorHandler;
import com.zendeno.integrations.protocol.NavigationHandler;
import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class EclipsePlugin extends AbstractUIPlugin implements CancelHandler, ZendeNoErrorHandler, NavigationHandler {

	public static final String PLUGIN_ID = "com.zendeno.integrations.eclipse";
	public static final String PROPERTY_OPEN_NEW_WINDOW = "openNewWindow";
	private static final String CACHE_FILE_NAME = "jvmCache.properties";
	private static final String TIMESTAMP_KEY = "timeStamp";
	
	/**
	 * Set by the constructor, so getDefault returns null until the plugin has been constructed.
	 */
	private static EclipsePlugin instance;
	private Connector connector;
	/**
	 * Raw map from session id to ProfilingSession; registering a second session with the same id
	 * replaces the first.
	 */
	private Map sessions = new HashMap();
	
	/**
	 * Values stored under PROPERTY_OPEN_NEW_WINDOW; the preference page reads an unset value (0)
	 * as OPEN_WINDOW_ASK.
	 */
	public static final int OPEN_WINDOW_ASK = 1;
	public static final int OPEN_WINDOW_NEW = 2;
	public static final int OPEN_WINDOW_REUSE = 3;
	
	/**
	 * Log an info message to the Eclipse log file.
	 */ 
	public static void log(String message) {
		getDefault().getLog().log(new Status(IStatus.INFO, PLUGIN_ID, 0, message, null));
	}

	public EclipsePlugin() {
		instance = this;
		// Passes this plugin for three of the connector's handler arguments and null for the third
		// argument.
		this.connector = new Connector(this, this, null, this);
	}
	
	public static EclipsePlugin getDefault() {
		return instance;
	}
	
	public void registerProfilingSession(ProfilingSession session) {
		sessions.put(session.getSessionId(), session);
	}
	
	/**
	 * Set up the executable path on the connector.
	 * @return false if the executable is not defined or not found
	 */
	public boolean initConnector() {
		String executablePath = resolveExecutablePath();
		// Null, empty and nonexistent paths all fail here; the NullPointerException only carries
		// the path as its message, so the dialog shows it.
		if (executablePath == null || executablePath.length() == 0 || !(new File(executablePath).exists())) {
			showError("The ZendeNo executable could not be found.\nPlease check the configuration on the ZendeNo preference page", 
					new NullPointerException(executablePath));
			return false;
		}
		connector.setZendenoExecutable(executablePath);
		return true;
	}

	/**
	 * Starts from the stored preference; if the bundled file is missing, unreadable or lacks
	 * either key, the stored value is returned unchanged, and it may be null or empty.
	 */
	private String resolveExecutablePath() {
		IPreferenceStore preferenceStore = getPreferenceStore();
		String exe    = preferenceStore.getString("zendenoExecutable");
		String exeStamp = preferenceStore.getString("timestamp");
		// A bundled zendeno.properties overrides the stored preference only when its timestamp
		// differs from the stored one or no executable is stored, so a path the user edited
		// survives until a new properties file ships.
		URL url = FileLocator.find(Platform.getBundle(PLUGIN_ID), new Path("zendeno.properties"), null);
		if (url != null) {
			try (InputStream is = url.openStream()) {
				Properties props = new Properties();
				props.load(is);
				String exeStampFile = props.getProperty("timestamp");
				String exeFile = props.getProperty("zendenoExecutable");
				if (exeStampFile != null && exeFile != null) {
					if (exeStamp == null || exe == null || exe.length() == 0 || !exeStamp.equals(exeStampFile)) {
						exe = exeFile;
						exeStamp = exeStampFile;
						preferenceStore.setValue("zendenoExecutable", exe);
						preferenceStore.setValue("timestamp", exeStamp);
						// Persisting the new stamp makes later calls compare equal, so the bundled
						// path is applied once per new stamp.
						savePluginPreferences();
					}
				}
			} catch (IOException e) {
				// ignore
			}
		}
		return exe;
	}
	
	public void sendProfilingRequest(RemoteProfilingRequest request) {
		connector.sendProfilingRequest(request);
	}
	
	/**
	 * Query the ZendeNo application for the profiling parameters.
	 */
	public String queryProfilingParameters(String startupParams) {
		// The cache holds one entry per distinct startupParams string plus the executable's stamp;
		// for example "-a" is cached under "vmParameters_-a", and a cache miss asks the connector.
		Properties props = new Properties();
		File cacheFile = new File(getStateLocation().toFile(), CACHE_FILE_NAME);
		if (cacheFile.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(cacheFile);
				props.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
				}
			}
		}
		String timeStamp = props.getProperty(TIMESTAMP_KEY);
		// File.lastModified returns 0 for a missing file, so the stamp is then "0".
		String executableTimeStamp = String.valueOf(new File(connector.getZendenoExecutable()).lastModified());
		// With no cache file timeStamp is null, so this branch also runs on first use and starts a
		// fresh cache.
		if (!executableTimeStamp.equals(timeStamp)) {
			// timestamp of the executable has changed since the last access - clear the cache
			props.clear();
			props.setProperty(TIMESTAMP_KEY, executableTimeStamp);
		}
		
		String propsKey = "vmParameters_" + startupParams;
		
		String vmParameters = props.getProperty(propsKey);
		if (vmParameters == null) {
			vmParameters = connector.queryProfilingParameters(startupParams);
			if (vmParameters != null) {
				props.setProperty(propsKey, vmParameters);
			}
		}
		// The file is rewritten only when there is a result, so a null answer from the connector
		// leaves the file as it was, including any stale stamp.
		if (vmParameters != null) {
			// store properties
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(cacheFile);
				props.store(out, "");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
				}
			}
		}
		return vmParameters; 
	}
	
	public void showError(final String message, final Exception exception) {
		// asyncExec lets callers on any thread use this; the dialog opens later on the UI thread,
		// and showError returns before it appears.
		getDisplay().asyncExec(new Runnable() {
			public void run() {
				String stackTrace[] = new String[0];
				if (exception != null) {
					StringWriter st = new StringWriter();
					exception.printStackTrace(new PrintWriter(st));
					stackTrace = st.toString().split("\n");
				}
				String pluginId = getBundle().getSymbolicName();
				MultiStatus s = new MultiStatus(pluginId, 100, message, null);
				for (String stackTraceLine : stackTrace) {
					s.add(new Status(IStatus.ERROR, pluginId, 100, stackTraceLine, null));
				}
				ErrorDialog.openError(getParentShell(), "ZendeNo integration", null, s);				
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.zendeno.integrations.protocol.CancelHandler#canceled(java.lang.String)
	 */
	public void canceled(String profilingRequestId) {
		// An unknown id is ignored.
		ProfilingSession session = (ProfilingSession) sessions.get(profilingRequestId);
		if (session != null) {
			session.dispose();
		}
	}

	/* (non-Javadoc)
	 * @see com.zendeno.integrations.protocol.NavigationHandler#navigateTo(com.zendeno.integrations.protocol.NavigationRequest)
	 */
	public boolean navigateTo(NavigationRequest navigationRequest) {
		// Returns false when no session is registered for the request's id.
		ProfilingSession session = (ProfilingSession) sessions.get(navigationRequest.getProfilingRequestId());
		if (session != null) {
			return session.navigateTo(navigationRequest);
		}
		return false;
	}
	
	public Shell getParentShell() {
		// Can be null when no shell is active.
		return getDisplay().getActiveShell();
	}
	
	public Display getDisplay() {
		// Display.getCurrent is non-null only on a UI thread; other threads fall back to the
		// default display.
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		return display;
	}

	public String getZendeNoBaseDirectory() {
		return PlatformUtils.getBaseDirectory(connector.getZendenoExecutable());
	}
}
