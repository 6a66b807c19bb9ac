/*
 * Holds the state of one profiling launch: its configuration, the agent port, source and classpath
 * lists, a JVM home and a SourceNavigator that later answers navigation requests. Sessions are
 * built through createSession, which registers them with the plugin. The constructor gathers
 * sources and classpath for Java launches, or only the JVM home for PDE launches. launch then
 * picks a port and a window mode and, on the UI thread, runs a RemoteRequestTask that fills
 * agentOptionsTemplate and sends the request. createAgentConfiguration and
 * createBootclasspathConfiguration read that template, so they depend on the task having run
 * first.
 */
package com.zendeno.integrations.eclipse.launch;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.integrations.util.PlatformUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.containers.DefaultSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.FolderSourceContainer;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.launching.JavaSourceLookupDirector;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.LibraryLocation;
import org.eclipse.jdt.launching.sourcelookup.containers.JavaProjectSourceContainer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.pde.internal.launching.launcher.VMHelper;
import org.eclipse.pde.launching.AbstractPDELaunchConfiguration;

@SuppressWarnings("restriction")
public class ProfilingSession {

    ILaunchConfiguration launchConfiguration;
    /**
     * Agent port; 0 until launch picks an unused one, and passed to the agent as port=N.
     */
    int port;
    /**
     * Set to null by dispose, after which navigateTo returns false.
     */
    private SourceNavigator navigator;
    /**
     * The creation time in milliseconds as text, sent as the request id.
     */
    String sessionId;
    /**
     * Both stay null for non-Java launches, and either helper that fills them can also return null
     * when it fails.
     */
    File[] sourceFiles;
    File[] classpathFiles;
    /**
     * Path of the launch's JVM install when one was found; getJavaHome falls back to the running
     * JVM otherwise.
     */
    private String javaHome;

    /**
     * Agent options with a ${PARAM} placeholder, filled in by RemoteRequestTask during launch and
     * null before it.
     */
    String agentOptionsTemplate = null;
    
    public static ProfilingSession createSession(ILaunchConfigurationDelegate launchConfigurationDelegate,
                                                    ILaunchConfiguration launchConfiguration) throws CoreException {
        return createSession(launchConfigurationDelegate, launchConfiguration, null, 0);
    }
    
    public static ProfilingSession createSession(ILaunchConfigurationDelegate launchConfigurationDelegate,
                                                    ILaunchConfiguration launchConfiguration, int port) throws CoreException {
        return createSession(launchConfigurationDelegate, launchConfiguration, null, port);
    }


    public static ProfilingSession createSession(ILaunchConfigurationDelegate launchConfigurationDelegate,
                                                    ILaunchConfiguration launchConfiguration,
                                                    IProject[] projects) throws CoreException {
        return createSession(launchConfigurationDelegate, launchConfiguration, projects, 0);
    }

    
    /**
     * Every public overload ends here, using null projects and port 0 as defaults. The session is
     * registered with the plugin before it is returned.
     */
    private static ProfilingSession createSession(ILaunchConfigurationDelegate launchConfigurationDelegate,
                                                  ILaunchConfiguration launchConfiguration,
                                                  IProject[] projects, int port) throws CoreException {
        ProfilingSession session = new ProfilingSession(launchConfigurationDelegate, launchConfiguration, projects, port);
        EclipsePlugin.getDefault().registerProfilingSession(session);
        return session;
    }


    private ProfilingSession(ILaunchConfigurationDelegate launchConfigurationDelegate,
                             ILaunchConfiguration launchConfiguration, IProject[] projects,
                             int port) throws CoreException {
        this.launchConfiguration = launchConfiguration;
        this.port = port;
        this.sessionId = String.valueOf(System.currentTimeMillis());

        List<IJavaProject> activeProjects = new ArrayList<IJavaProject>();
        if (projects != null) {
            IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
            for(IProject project : projects) {
                // Each project is mapped to its Java model counterpart by name, and a null result
                // is left out.
                IJavaProject javaProject = javaModel.getJavaProject(project.getName());
                if (javaProject != null) {
                    activeProjects.add(javaProject);
                }
            }
        }
        
        // For a Java launch the delegate's main project, if it names one, replaces any projects
        // passed in, and the source and classpath lists are gathered.
        if (launchConfigurationDelegate instanceof AbstractJavaLaunchConfigurationDelegate) {
        	AbstractJavaLaunchConfigurationDelegate delegate = (AbstractJavaLaunchConfigurationDelegate) launchConfigurationDelegate;
        	IJavaProject mainProject = delegate.getJavaProject(launchConfiguration);
        	activeProjects.clear();
        	if (mainProject != null) {
        		activeProjects.add(mainProject);
        	}
	        
	        // Both helpers read the launchConfiguration field, so it has to be assigned above
	        // first; getClasspathFiles also sets javaHome.
	        sourceFiles = getSourceDirectories();
	        classpathFiles = getClasspathFiles(delegate);
        } else if (launchConfigurationDelegate instanceof AbstractPDELaunchConfiguration) {
        	// For a PDE launch only the JVM home is found; sourceFiles and classpathFiles stay
        	// null and the projects passed in are kept for navigation.
        	IVMInstall vmInstall = VMHelper.createLauncher(launchConfiguration);
        	if (vmInstall != null) {
        		File installLocation = vmInstall.getInstallLocation();
        		if (installLocation != null) {
        			javaHome = installLocation.getAbsolutePath();
        		}
        	}
        }

        // The navigator searches these projects first when a navigation request arrives.
        navigator = new SourceNavigator(activeProjects.toArray(new IJavaProject[activeProjects.size()]));
    }

    public String getSessionId() {
        return sessionId;
    }
    
    /**
     * Drops the navigator so later navigateTo calls return false; nothing else is released.
     */
    public void dispose() {
        navigator = null;
    }
    
    public boolean navigateTo(NavigationRequest request) {
        if (navigator != null) {
            return navigator.navigateTo(request);
        }
        return false;
    }
    
    /**
     * Returns false without sending anything if the connector can't start or the user cancels the
     * window prompt. Otherwise the result is the success flag, which BusyCursorRunnable clears
     * when the request throws.
     */
    public boolean launch() {
        if (!EclipsePlugin.getDefault().initConnector()) {
            return false;
        }

        // A port given at creation is kept; 0 means any unused port is taken.
        if (port == 0) {
            port = Connector.findUnusedPort();
        }

        int openNewWindow = resolveOpenNewWindowMode();
        if (openNewWindow == 0) {
            return false;
        }
        boolean newWindow = openNewWindow == EclipsePlugin.OPEN_WINDOW_NEW;
        // One-element array, so the runnable on the UI thread can report failure back. syncExec
        // blocks until it has run, so the read below sees its result.
        final boolean[] success = new boolean[] { true };
        EclipsePlugin.getDefault().getDisplay().syncExec(new BusyCursorRunnable(this, newWindow, success));
        return success[0];
    }

    /**
     * Falls back to the java.home system property of the JVM running the IDE when no launch JVM
     * path was recorded.
     */
    final String getJavaHome() {
        return javaHome != null ? javaHome : System.getProperty("java.home");
    }

    /**
     * A stored choice of a new or the reused window skips the prompt, and any other value asks the
     * user on the UI thread. Zero means the user cancelled.
     */
    private int resolveOpenNewWindowMode() {
        IPreferenceStore preferenceStore = EclipsePlugin.getDefault().getPreferenceStore();
        int openNewWindow = preferenceStore.getInt(EclipsePlugin.PROPERTY_OPEN_NEW_WINDOW);
        if (openNewWindow == EclipsePlugin.OPEN_WINDOW_NEW || openNewWindow == EclipsePlugin.OPEN_WINDOW_REUSE) {
            return openNewWindow;
        }
        final int[] returnCodeHolder = new int[] { 0 };
        // syncExec blocks this thread until the prompt has been answered.
        EclipsePlugin.getDefault().getDisplay().syncExec(new OpenWindowPromptRunnable(this, returnCodeHolder, preferenceStore));
        return returnCodeHolder[0];
    }

    /**
     * Puts the agent jar first on the boot path. If the map holds an explicit boot path, the jar
     * goes before it, e.g. [a.jar] becomes [agent.jar, a.jar]; otherwise it goes before any
     * entries under the prepend key. A null map is replaced with a new one, which is then
     * returned.
     */
    public Map addAgentToBootpath(Map configuration) {
        if (configuration == null) {
            configuration = new HashMap(1);
        }
        List bootpath = new ArrayList();
        bootpath.add(getAgentJarPath());
        String[] explicitBootpath = (String[]) configuration.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH);
        if (explicitBootpath != null && explicitBootpath.length > 0) {
            bootpath.addAll(Arrays.asList(explicitBootpath));
            configuration.put(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH, bootpath.toArray(new String[bootpath.size()]));
        } else {
            String[] bootpathPrepend = (String[]) configuration.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND);
            if (bootpathPrepend != null) {
                bootpath.addAll(Arrays.asList(bootpathPrepend));
            }
            configuration.put(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND, bootpath.toArray(new String[bootpath.size()]));
        }
        return configuration;
    }
    
    public ILaunchConfiguration createAgentConfiguration(ILaunchConfiguration launchConfiguration) throws CoreException {
        // Works on a copy, so the changes land in the returned working copy and not in the
        // configuration passed in.
        ILaunchConfigurationWorkingCopy workingCopy = launchConfiguration.copy("working copy");
        setEnvironment(launchConfiguration, workingCopy);
        setVmArguments(launchConfiguration, workingCopy, false);
        return workingCopy;
    }
    
    /**
     * Differs from createAgentConfiguration only in also appending the agent jar to the boot class
     * path.
     */
    public ILaunchConfiguration createBootclasspathConfiguration(ILaunchConfiguration launchConfiguration) throws CoreException {
        ILaunchConfigurationWorkingCopy workingCopy = launchConfiguration.copy("working copy");
        setEnvironment(launchConfiguration, workingCopy);
        setVmArguments(launchConfiguration, workingCopy, true);
        return workingCopy;
    }

    /**
     * Sets the library path variable to the native library directory followed by the system's
     * current value, with any value the user set in the configuration placed before both. With
     * user value U and system value S the result is U, native directory, S, joined by the
     * platform's path separator.
     */
    private void setEnvironment(ILaunchConfiguration launchConfiguration, ILaunchConfigurationWorkingCopy workingCopy)
        throws CoreException {
        Map environmentVariables = launchConfiguration.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, (Map) null);
        if (environmentVariables == null) {
            environmentVariables = new HashMap();
        } else {
            // Copied so that edits here don't change the map returned by getAttribute.
            environmentVariables = new HashMap<String, String>(environmentVariables);
        }
        Map nativeEnvironment =
                new HashMap(DebugPlugin.getDefault().getLaunchManager().getNativeEnvironment());

        // When the launch manager reports an empty native environment, the platform helper's
        // environment is used instead if it has one.
        if (nativeEnvironment.isEmpty()) {
            if (PlatformUtils.isEnvironmentAvailable()) {
                nativeEnvironment.putAll(PlatformUtils.getEnvironment());
            }
        }

        String varName =PlatformUtils.getLibraryPathVariable(); 
        String formerPathValue = null;
        // On a case-insensitive platform a key matches whatever its case, and the first match
        // wins.
        for (String name : (Set<String>) nativeEnvironment.keySet()) {
            boolean pathFound = PlatformUtils.isCaseInsensitiveEnvironment() && name.equalsIgnoreCase(varName)
                    || name.equals(varName);
            
            if (pathFound) {
                formerPathValue = (String) nativeEnvironment.get(name);
                break;
            }
        }

        String newPathValue = getNativeLibraryPath()
            + (formerPathValue != null ? File.pathSeparator + formerPathValue : "");
        // Looked up by exact name, unlike the case-aware search above.
        String userPathValue = (String) environmentVariables.get(varName);
        if (userPathValue != null) {
            newPathValue = userPathValue + File.pathSeparator + newPathValue;
        }
        environmentVariables.put(varName, newPathValue);

        workingCopy.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, environmentVariables);
    }

    /**
     * Agent options come first and the configuration's own VM arguments follow; with
     * appendToBootclasspath a quoted -Xbootclasspath/a option for the agent jar is added at the
     * end. With agent options A and user arguments -Xmx1g the result is "A -Xmx1g".
     */
    private void setVmArguments(ILaunchConfiguration launchConfiguration,
                                ILaunchConfigurationWorkingCopy workingCopy, boolean appendToBootclasspath) throws CoreException {
        String vmArguments = launchConfiguration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
        // The space is added only when there are arguments, so an empty value leaves the agent
        // options as they are.
        if (vmArguments.length() > 0) {
            vmArguments = " " + vmArguments;
        }
        String agentOptions = getAgentOptions() + vmArguments;
        if (appendToBootclasspath) {
            agentOptions += " \"-Xbootclasspath/a:" + getAgentJarPath() + "\"";
        }
        workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, agentOptions);
    }

    /**
     * The platform is derived from agentOptionsTemplate, so the template must already be set.
     */
    private String getNativeLibraryPath() {
        return EclipsePlugin.getDefault().getZendeNoBaseDirectory() + File.separator
                + PlatformUtils.getNativeLibraryDirectory(PlatformUtils.getPlatform(agentOptionsTemplate));
    }

    /**
     * Only the first ${PARAM} is replaced, e.g. with port 8849 a template ending in =${PARAM} ends
     * in =port=8849.
     */
    private String getAgentOptions() {
        return agentOptionsTemplate.replaceFirst("\\$\\{PARAM\\}", "port=" + port);
    }
    
    private String getAgentJarPath() {
        return EclipsePlugin.getDefault().getZendeNoBaseDirectory() + File.separator + "agent.jar";
    }
    
    /**
     * Builds a Java source lookup director for the launch configuration and collects the folders
     * its containers point to. A failure while setting up the director gives an empty array, while
     * a CoreException while reading containers gives null.
     */
    private File[] getSourceDirectories() {
        try {
            ArrayList sourceDirectories = new ArrayList();

            ISourceLookupDirector sourceLookupDirector;
            try {
                sourceLookupDirector = new JavaSourceLookupDirector();
                sourceLookupDirector.setSourcePathComputer(
                    DebugPlugin.getDefault().getLaunchManager().getSourcePathComputer("org.eclipse.jdt.launching.sourceLookup.javaSourcePathComputer")
                    );
                sourceLookupDirector.initializeDefaults(launchConfiguration);
            } catch (Exception e) {
                return new File[0];
            }

            ISourceContainer[] sourceContainers = sourceLookupDirector.getSourceContainers();
            collectSourceFiles(sourceContainers, sourceDirectories);

            return (File[]) sourceDirectories.toArray(new File[sourceDirectories.size()]);
        } catch (CoreException e) {
            return null;
        }
    }

    /**
     * Walks containers depth first: project and default containers are opened up recursively, and
     * each folder container adds its file-system location. Other kinds of container are ignored.
     */
    private void collectSourceFiles(ISourceContainer[] sourceContainers, ArrayList sourceDirectories) throws CoreException {
        for (int i = 0; i < sourceContainers.length; ++i) {
            ISourceContainer sourceContainer = sourceContainers[i];
            if (sourceContainer instanceof JavaProjectSourceContainer ||
                    sourceContainer instanceof DefaultSourceContainer) {
                collectSourceFiles(sourceContainer.getSourceContainers(), sourceDirectories);
            }
            if (sourceContainer instanceof FolderSourceContainer) {
                String path = ((FolderSourceContainer)sourceContainer).getContainer().getLocation().toOSString();
                sourceDirectories.add(new File(path));
            }
        }
    }

    /**
     * Returns the launch's classpath entries followed by the VM's default library locations, so 3
     * entries and 2 libraries give 5 files with the libraries at index 3 and 4. It also records
     * javaHome from the VM install, and any exception gives null.
     */
    private File[] getClasspathFiles(AbstractJavaLaunchConfigurationDelegate delegate) {
        try {
            String[] unresolvedClasspath = delegate.getClasspath(launchConfiguration);

            IVMInstall vmInstall = delegate.getVMInstall(launchConfiguration);
            
            //JDK paths should be considered 
            File installLocation = vmInstall.getInstallLocation();
            if (installLocation != null) {
                javaHome = installLocation.getAbsolutePath();
            }
            LibraryLocation[] jdkPaths = vmInstall.getVMInstallType().getDefaultLibraryLocations(installLocation);
            // A null list of defaults is treated as empty, so the array size below still adds up.
            if (jdkPaths == null) {
                jdkPaths = new LibraryLocation[0];
            }
            
            File[] classpathFiles = new File[unresolvedClasspath.length + jdkPaths.length];
            for (int i = 0; i < unresolvedClasspath.length; ++i) {
                classpathFiles[i] = new File(unresolvedClasspath[i]);
            }
            for (int i = 0; i < jdkPaths.length; ++i) {
                classpathFiles[unresolvedClasspath.length + i] = new File(jdkPaths[i].getSystemLibraryPath().toOSString());
            }

            return classpathFiles;
        } catch (Exception e) {
            return null;
        }
    }

}
