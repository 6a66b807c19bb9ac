/*
 * Profiles launches of several configuration types with ZendeNo attached: Java application, JUnit,
 * applet, Tomcat and generic servers, external start scripts, Eclipse applications, OSGi
 * frameworks and JUnit plug-in tests. createProject runs once before the tests. It builds the
 * plain "app" project, loads a target platform, and then builds the "bundle" plug-in project
 * against it. configuration() gives every launch the same project, VM argument and
 * LD_LIBRARY_PATH. assertProfiled then checks the command line, the request in ZendeNo's log, the
 * navigation answer and the program's console output. Launches that open a dialog run through
 * Driver.profileLater, so that the test thread can find and answer the dialog.
 */
package com.zendeno.integrations.eclipse;

import static com.zendeno.integrations.eclipse.Driver.EXECUTABLE;
import static com.zendeno.integrations.eclipse.Driver.log;
import static com.zendeno.integrations.eclipse.Driver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zendeno.integrations.protocol.Connector;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.junit.JUnitCore;
import org.eclipse.jdt.junit.TestRunListener;
import org.eclipse.jdt.junit.model.ITestElement.Result;
import org.eclipse.jdt.junit.model.ITestRunSession;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.pde.core.target.ITargetDefinition;
import org.eclipse.pde.core.target.ITargetLocation;
import org.eclipse.pde.core.target.ITargetPlatformService;
import org.eclipse.pde.core.target.LoadTargetDefinitionJob;
import org.eclipse.pde.launching.IPDELauncherConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Profile launches of the nine launch configuration types, with the stand-in ZendeNo attached.
 */
public class LaunchTest {

	/**
	 * The directory above the executable's bin folder; agent.jar, bin/linux and the applet viewer
	 * jar are all resolved against it.
	 */
	static final String BASE = new File(EXECUTABLE).getParentFile().getParent();
	/**
	 * The shared method tail prints LD_LIBRARY_PATH, so assertProfiled can see the native
	 * directory that was appended, and it keeps each program running for three seconds.
	 */
	static final String BODY = "throws Exception {\n\t\tSystem.out.println(\"LD_LIBRARY_PATH=\" + System.getenv(\"LD_LIBRARY_PATH\"));\n"
			+ "\t\tThread.sleep(3000);\n\t}\n}\n";
	/**
	 * MAIN and TEST only differ in the signature they put in front of BODY.
	 */
	static final String MAIN = "package app;\npublic class Main {\n\tpublic static void main(String[] args) " + BODY;
	static final String TEST = "package app;\npublic class MainTest {\n\t@org.junit.Test\n\tpublic void runs() " + BODY;

	/**
	 * Applet.start cannot throw checked exceptions, so it calls a sleep() method built from BODY
	 * and swallows whatever that throws.
	 */
	static final String APPLET = "package app;\npublic class Hello extends java.applet.Applet {\n\tpublic void start() {\n"
			+ "\t\ttry {\n\t\t\tsleep();\n\t\t} catch (Exception e) {\n\t\t}\n\t}\n\tvoid sleep() " + BODY;

	/**
	 * singleton:=true is needed because the bundle contributes an extension in plugin.xml; JUnit
	 * is required for AppTest.
	 */
	static final String BUNDLE_MANIFEST = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: pdeapp;singleton:=true\n"
			+ "Bundle-Version: 1.0.0\nBundle-Activator: pdeapp.Activator\nRequire-Bundle: org.eclipse.core.runtime,org.junit\n"
			+ "Bundle-RequiredExecutionEnvironment: JavaSE-17\n";
	/**
	 * The extension id "app" in bundle pdeapp gives the application id pdeapp.app used by
	 * eclipseApplication.
	 */
	static final String BUNDLE_PLUGIN = "<plugin><extension id=\"app\" point=\"org.eclipse.core.runtime.applications\">"
			+ "<application><run class=\"pdeapp.App\"/></application></extension></plugin>\n";
	/**
	 * work() is BODY, so the application, the OSGi activator and AppTest all print the same line.
	 */
	static final String BUNDLE_APP = "package pdeapp;\npublic class App implements org.eclipse.equinox.app.IApplication {\n"
			+ "\tpublic Object start(org.eclipse.equinox.app.IApplicationContext context) throws Exception {\n\t\twork();\n\t\treturn EXIT_OK;\n\t}\n"
			+ "\tpublic void stop() {\n\t}\n\tstatic void work() " + BODY;
	/** In an OSGi framework launch (-Dpdeapp.osgi=true) the activator does the work, then stops the framework. */
	static final String BUNDLE_ACTIVATOR = "package pdeapp;\nimport org.osgi.framework.*;\npublic class Activator implements BundleActivator {\n"
			+ "\tpublic void start(BundleContext context) throws Exception {\n\t\tif (Boolean.getBoolean(\"pdeapp.osgi\")) {\n\t\t\tApp.work();\n"
			+ "\t\t\tnew Thread(() -> {\n\t\t\t\ttry {\n\t\t\t\t\tcontext.getBundle(0).stop();\n\t\t\t\t} catch (BundleException e) {\n"
			+ "\t\t\t\t}\n\t\t\t}).start();\n\t\t}\n\t}\n\tpublic void stop(BundleContext context) {\n\t}\n}\n";
	static final String BUNDLE_TEST = "package pdeapp;\npublic class AppTest {\n\t@org.junit.Test\n\tpublic void runs() throws Exception {\n"
			+ "\t\tApp.work();\n\t}\n}\n";

	/**
	 * Set once in createProject; configuration() takes its name for every launch.
	 */
	static IJavaProject project;

	@BeforeClass
	public static void createProject() throws Exception {
		// The JUnit 4 container compiles MainTest, and the appletviewer jar supplies the viewer
		// class the applet configuration names.
		project = Driver.javaProject("app", new IClasspathEntry[] {JavaCore.newContainerEntry(new Path("org.eclipse.jdt.junit.JUNIT_CONTAINER/4")),
				JavaCore.newLibraryEntry(new Path(new File(BASE, "../appletviewer/appletviewer.jar").getCanonicalPath()), null, null)},
				"src/app/Main.java", MAIN, "src/app/MainTest.java", TEST, "src/app/Hello.java", APPLET);
		BundleContext context = FrameworkUtil.getBundle(LaunchTest.class).getBundleContext();
		ITargetPlatformService service = context.getService(context.getServiceReference(ITargetPlatformService.class));
		ITargetDefinition target = service.newTarget();
		// The target is a single directory of plug-ins next to the host build.
		target.setTargetLocations(new ITargetLocation[] {service.newDirectoryLocation(new File(BASE, "../../host/plugins").getCanonicalPath())});
		service.saveTargetDefinition(target);
		// The listener counts the latch down when the load job ends, so await blocks until the
		// target is active. The bundle project below resolves its required plug-ins against this
		// target.
		CountDownLatch loaded = new CountDownLatch(1);
		LoadTargetDefinitionJob.load(target, new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				loaded.countDown();
			}
		});
		loaded.await();
		// The manifest makes Driver.javaProject add the plug-in nature; build.properties maps src
		// to the bundle root.
		Driver.javaProject("bundle", new IClasspathEntry[] {JavaCore.newContainerEntry(new Path("org.eclipse.pde.core.requiredPlugins"))},
				"META-INF/MANIFEST.MF", BUNDLE_MANIFEST, "plugin.xml", BUNDLE_PLUGIN, "build.properties", "source.. = src/\nbin.includes = META-INF/,.,plugin.xml\n",
				"src/pdeapp/App.java", BUNDLE_APP, "src/pdeapp/Activator.java", BUNDLE_ACTIVATOR, "src/pdeapp/AppTest.java", BUNDLE_TEST);
	}

	/**
	 * Every configuration starts with these attributes. Server and PDE helpers remove the project
	 * afterwards, and osgiFramework replaces the VM arguments.
	 */
	static ILaunchConfigurationWorkingCopy configuration(String type, String name) throws Exception {
		ILaunchConfigurationWorkingCopy configuration = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(type).newInstance(null, name);
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getElementName());
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "-Dprofiled=yes");
		configuration.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, Collections.singletonMap("LD_LIBRARY_PATH", "/user/lib"));
		return configuration;
	}

	/**
	 * Asserts the agent options in front of the configuration's VM arguments, the native library
	 * directory after the user's library path, the request that reached the stand-in, and the
	 * navigation it made into the launched program, which starts with navigation.
	 */
	static void assertProfiled(ILaunch launch, String name, String navigation) throws Exception {
		IProcess process = launch.getProcesses()[0];
		// PDE launch types are recognised by their id prefix, and for them the agent jar must also
		// appear on the boot class path.
		boolean pde = launch.getLaunchConfiguration().getType().getIdentifier().startsWith("org.eclipse.pde");
		// The pattern requires the agent option with its port directly before -Dprofiled=yes, so
		// the agent comes ahead of the user's VM arguments. For example,
		// -javaagent:BASE/agent.jar=port=40000 -Dprofiled=yes matches. PDE launches also need a
		// later, possibly quoted, -Xbootclasspath/a option.
		Matcher agent = Pattern.compile("-javaagent:" + Pattern.quote(BASE + "/agent.jar") + "=port=(\\d+) -Dprofiled=yes"
				+ (pde ? ".* \"?-Xbootclasspath/a:" + Pattern.quote(BASE + "/agent.jar") : "")).matcher(process.getAttribute(IProcess.ATTR_CMDLINE));
		assertTrue(process.getAttribute(IProcess.ATTR_CMDLINE), agent.find());
		// The groups capture the request id (1), the source path (2) and the class path (3).
		// Ending with the agent's port ties the logged request to this launch's process.
		Matcher request = Pattern.compile("< request\t(\\d+)\t\\w+\t" + name + "\t(.*)\t(.*)\t" + name + "\t127.0.0.1\t" + agent.group(1) + "\n").matcher(log());
		assertTrue(log(), request.find());
		if (!pde) {
			// Source paths are only checked when the configuration names a project, which
			// profileServer removes.
			if (launch.getLaunchConfiguration().getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null) != null) {
				assertTrue(request.group(2), request.group(2).contains(project.getProject().getLocation().append("src").toOSString()));
			}
			assertTrue(request.group(3), request.group(3).contains(project.getProject().getLocation().append("bin").toOSString()));
		}
		String id = request.group(1);
		// The navigated answer is awaited first, so the navigate line is already in the log. An
		// empty navigation only checks the "> navigate" prefix for this id.
		waitFor("the navigation answer", () -> log().contains("< navigated\t" + id + "\ttrue\n"));
		assertTrue(log(), log().contains("> navigate\t" + id + "\t" + navigation));
		// The native directory must come after the user's value, joined by a colon, for example
		// /user/lib:BASE/bin/linux.
		waitFor("the program's output", () -> Driver.output(launch).contains("LD_LIBRARY_PATH=/user/lib:" + BASE + "/bin/linux"));
	}

	@Test
	public void javaApplication() throws Exception {
		Driver.useStandIn(EclipsePlugin.OPEN_WINDOW_NEW);
		ILaunch launch = Driver.profile(application("application"));
		// The navigation names package, class, method and JVM descriptor of Main.main.
		assertProfiled(launch, "application", "app\tMain\tmain\t([Ljava/lang/String;)V\n");
		assertEquals(0, launch.getProcesses()[0].getExitValue());
	}

	@Test
	public void junitTest() throws Exception {
		Driver.useStandIn(EclipsePlugin.OPEN_WINDOW_REUSE);
		ILaunchConfigurationWorkingCopy configuration = configuration("org.eclipse.jdt.junit.launchconfig", "junit");
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "app.MainTest");
		// Uses the JUnit 4 runner for MainTest.
		configuration.setAttribute("org.eclipse.jdt.junit.TEST_KIND", "org.eclipse.jdt.junit.loader.junit4");
		assertTestsPass(configuration, "junit");
	}

	/** Profiles a JUnit configuration and asserts that its results arrive in the IDE, all passed. */
	private static void assertTestsPass(ILaunchConfigurationWorkingCopy configuration, String name) throws Exception {
		// A one-element array lets the listener, which runs on another thread, hand back the
		// result.
		Result[] result = new Result[1];
		TestRunListener listener = new TestRunListener() {
			public void sessionFinished(ITestRunSession session) {
				// Passing true asks for the result including all children, so any failing test
				// turns it from OK.
				result[0] = session.getTestResult(true);
			}
		};
		JUnitCore.addTestRunListener(listener);
		try {
			assertProfiled(Driver.profile(configuration), name, "");
			waitFor("the test results", () -> result[0] != null);
			assertEquals(Result.OK, result[0]);
		} finally {
			JUnitCore.removeTestRunListener(listener);
		}
	}

	@Test
	public void applet() throws Exception {
		Driver.useStandIn(EclipsePlugin.OPEN_WINDOW_NEW);
		ILaunchConfigurationWorkingCopy configuration = configuration(IJavaLaunchConfigurationConstants.ID_JAVA_APPLET, "applet");
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "app.Hello");
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_APPLET_APPLETVIEWER_CLASS, "appletviewer.AppletViewer");
		// Launched without Driver.profile, so nothing waits for the viewer to end; finally
		// terminates it whether or not the assertions pass.
		ILaunch launch = configuration.launch("profile", null);
		try {
			assertProfiled(launch, "applet", "");
		} finally {
			launch.terminate();
		}
	}

	private static ILaunchConfigurationWorkingCopy application(String name) throws Exception {
		ILaunchConfigurationWorkingCopy configuration = configuration(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION, name);
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "app.Main");
		return configuration;
	}

	@Test
	public void missingExecutableEndsTheLaunchWithTheErrorDialog() throws Exception {
		// Turns automated mode off so that the error dialog opens as a shell that Driver.shell can
		// find.
		ErrorDialog.AUTOMATED_MODE = false;
		Driver.useStandIn(EclipsePlugin.OPEN_WINDOW_NEW);
		// Set after useStandIn, which would otherwise overwrite the missing path with EXECUTABLE.
		EclipsePlugin.getDefault().getPreferenceStore().setValue("zendenoExecutable", "/no/zendeno/bin/zendeno");
		ILaunch launch = application("missing").launch("profile", null);
		Shell dialog = Driver.shell("ZendeNo integration");
		Driver.ui(() -> {
			assertNotNull(Driver.find(dialog, Label.class,
					"The ZendeNo executable could not be found.\nPlease check the configuration on the ZendeNo preference page"));
			dialog.close();
			return null;
		});
		// The dialog ends the launch before any process starts.
		assertEquals(0, launch.getProcesses().length);
	}

	@Test
	public void cancelledWindowPromptLaunchesNothing() throws Exception {
		// ASK makes the launch prompt for the window choice, which blocks it until the dialog is
		// answered.
		Driver.useStandIn(EclipsePlugin.OPEN_WINDOW_ASK);
		ILaunchConfigurationWorkingCopy configuration = application("prompt");
		FutureTask<ILaunch> launch = Driver.profileLater(configuration);
		Driver.press(Driver.shell("ZendeNo integration"), "Cancel");
		// The launch completes within 60 seconds once Cancel is pressed, with no process.
		assertEquals(0, launch.get(60, TimeUnit.SECONDS).getProcesses().length);
	}

	/**
	 * Counts query lines for this Java home. Splitting with limit -1 keeps a trailing empty piece,
	 * so n matches give n+1 pieces; for example, a log ending in two such lines yields 3 pieces,
	 * so the count is 2.
	 */
	private static int queries(String javaHome) {
		return log().split(Pattern.quote("query " + javaHome + "\n"), -1).length - 1;
	}

	@Test
	public void parameterCacheIsReusedUntilTheExecutableChanges() throws Exception {
		Driver.useStandIn(EclipsePlugin.OPEN_WINDOW_NEW);
		assertTrue(EclipsePlugin.getDefault().initConnector());
		File executable = new File(EXECUTABLE);
		String javaHome = System.getProperty("java.home");
		// Touching the executable's timestamp rules out a cached answer from an earlier test, so
		// the first query below must reach ZendeNo.
		executable.setLastModified(executable.lastModified() + 1000);
		int before = queries(javaHome);
		String template = EclipsePlugin.getDefault().queryProfilingParameters(javaHome);
		// The second call is answered from the cache, so the log grows by only one query.
		assertEquals(template, EclipsePlugin.getDefault().queryProfilingParameters(javaHome));
		assertEquals(before + 1, queries(javaHome));
		// Another timestamp change invalidates the cache, and the next call queries again.
		executable.setLastModified(executable.lastModified() + 1000);
		assertEquals(template, EclipsePlugin.getDefault().queryProfilingParameters(javaHome));
		assertEquals(before + 2, queries(javaHome));
	}

	/** A server configuration as WTP writes it: no project, the server's class path and main type. */
	private static void profileServer(String type) throws Exception {
		Driver.useStandIn(EclipsePlugin.OPEN_WINDOW_NEW);
		ILaunchConfigurationWorkingCopy configuration = configuration(type, "server");
		// Without a project, assertProfiled skips the source path check.
		configuration.removeAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME);
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "app.Main");
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
		// A custom class path holding just the app project's bin folder, stored as a runtime class
		// path memento.
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, Collections.singletonList(
				JavaRuntime.newArchiveRuntimeClasspathEntry(project.getProject().getFolder("bin").getFullPath()).getMemento()));
		assertProfiled(Driver.profile(configuration), "server", "app\tMain\tmain\t([Ljava/lang/String;)V\n");
	}

	@Test
	public void tomcatServer() throws Exception {
		profileServer("org.eclipse.jst.server.tomcat.core.launchConfigurationType");
	}

	@Test
	public void genericServer() throws Exception {
		profileServer("org.eclipse.jst.server.generic.core.launchConfigurationType");
	}

	private static ILaunchConfigurationWorkingCopy externalServer(String script) throws Exception {
		// External server configurations run a shell command instead of a Java main type.
		ILaunchConfigurationWorkingCopy configuration = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("org.eclipse.jst.server.generic.core.ExternalLaunchConfigurationType").newInstance(null, "external");
		configuration.setAttribute("org.eclipse.jst.server.generic.core.COMMANDLINE", "sh " + script);
		return configuration;
	}

	@Test
	public void externalServerWithItsStartScript() throws Exception {
		Driver.useStandIn(EclipsePlugin.OPEN_WINDOW_NEW);
		// The script starts Main with the agent on a free port. The launch only runs the script,
		// and ZendeNo must reach the agent on the port typed into the dialog.
		int port = Connector.findUnusedPort();
		File script = File.createTempFile("start-zendeno", ".sh");
		Files.write(script.toPath(), ("exec java -javaagent:" + BASE + "/agent.jar=port=" + port + " -cp "
				+ project.getProject().getLocation().append("bin") + " app.Main\n").getBytes("UTF-8"));
		FutureTask<ILaunch> launch = Driver.profileLater(externalServer(script.getPath()));
		Shell dialog = Driver.shell("ZendeNo integration");
		Driver.ui(() -> {
			// The dialog starts with 8849 the first time; the test overwrites it with the script's
			// port.
			assertEquals("8849", Driver.find(dialog, Text.class, null).getText());
			Driver.find(dialog, Text.class, null).setText(String.valueOf(port));
			return null;
		});
		Driver.press(dialog, "OK");
		// launch.get is evaluated once, when the method reference is made, and then the terminated
		// state is polled.
		waitFor("the launch to end", launch.get(60, TimeUnit.SECONDS)::isTerminated);
		// External launches send no source or class path, so those two fields are empty.
		Matcher request = Pattern.compile("< request\t(\\d+)\ttrue\texternal\t\t\texternal\t127.0.0.1\t" + port + "\n").matcher(log());
		assertTrue(log(), request.find());
		waitFor("the navigation answer", () -> log().contains("< navigated\t" + request.group(1) + "\ttrue\n"));

		// A second launch must show the port entered above, so the dialog keeps the value across
		// launches.
		FutureTask<ILaunch> again = Driver.profileLater(externalServer(script.getPath()));
		Shell remembered = Driver.shell("ZendeNo integration");
		Driver.ui(() -> {
			assertEquals(String.valueOf(port), Driver.find(remembered, Text.class, null).getText());
			// Text that is not a number disables OK, and Cancel then ends the launch with no
			// process.
			Driver.find(remembered, Text.class, null).setText("port");
			assertFalse(Driver.find(remembered, Button.class, "OK").isEnabled());
			return null;
		});
		Driver.press(remembered, "Cancel");
		assertEquals(0, again.get(60, TimeUnit.SECONDS).getProcesses().length);
	}

	@Test
	public void declinedStartScriptRunsNothing() throws Exception {
		Driver.useStandIn(EclipsePlugin.OPEN_WINDOW_NEW);
		FutureTask<ILaunch> launch = Driver.profileLater(externalServer("startup.sh"));
		// Answering No to the dialog about the start script ends the launch before anything runs.
		Driver.press(Driver.shell("ZendeNo integration"), "No");
		assertEquals(0, launch.get(60, TimeUnit.SECONDS).getProcesses().length);
	}

	private static ILaunchConfigurationWorkingCopy plugins(String type, String name) throws Exception {
		Driver.useStandIn(EclipsePlugin.OPEN_WINDOW_NEW);
		ILaunchConfigurationWorkingCopy configuration = configuration(type, name);
		configuration.removeAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME);
		// Each PDE launch gets its own workspace and configuration area under the temporary
		// directory, both cleared without asking, with validation off.
		configuration.setAttribute(IPDELauncherConstants.LOCATION, new File(System.getProperty("java.io.tmpdir"), "zendeno-" + name).getPath());
		configuration.setAttribute(IPDELauncherConstants.DOCLEAR, true);
		configuration.setAttribute(IPDELauncherConstants.ASKCLEAR, false);
		configuration.setAttribute(IPDELauncherConstants.AUTOMATIC_VALIDATE, false);
		configuration.setAttribute(IPDELauncherConstants.USE_DEFAULT, true);
		configuration.setAttribute(IPDELauncherConstants.CONFIG_GENERATE_DEFAULT, true);
		configuration.setAttribute(IPDELauncherConstants.CONFIG_USE_DEFAULT_AREA, false);
		configuration.setAttribute(IPDELauncherConstants.CONFIG_CLEAR_AREA, true);
		configuration.setAttribute(IPDELauncherConstants.CONFIG_LOCATION, new File(System.getProperty("java.io.tmpdir"), "zendeno-configuration-" + name).getPath());
		return configuration;
	}

	@Test
	public void eclipseApplication() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = plugins("org.eclipse.pde.ui.RuntimeWorkbench", "workbench");
		// The application contributed by the bundle's plugin.xml.
		configuration.setAttribute(IPDELauncherConstants.APPLICATION, "pdeapp.app");
		ILaunch launch = Driver.profile(configuration);
		assertProfiled(launch, "workbench", "");
		assertEquals(0, launch.getProcesses()[0].getExitValue());
	}

	@Test
	public void osgiFramework() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = plugins("org.eclipse.pde.ui.EquinoxLauncher", "osgi");
		// These replace the shared VM arguments. pdeapp.osgi makes the activator do the work and
		// then stop bundle 0. ignoreApp skips starting an application, and noShutdown keeps the
		// framework running until that stop.
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "-Dprofiled=yes -Dpdeapp.osgi=true -Declipse.ignoreApp=true -Dosgi.noShutdown=true");
		configuration.setAttribute(IPDELauncherConstants.AUTOMATIC_INCLUDE_REQUIREMENTS, true);
		// Selects the workspace bundle at the default start level with auto-start on; the required
		// plug-ins are added automatically.
		configuration.setAttribute(IPDELauncherConstants.SELECTED_WORKSPACE_BUNDLES, Collections.singleton("pdeapp@default:true"));
		ILaunch launch = Driver.profile(configuration);
		assertProfiled(launch, "osgi", "");
	}

	@Test
	public void junitPluginTest() throws Exception {
		// Names the bundle project, after plugins() removed the app project.
		ILaunchConfigurationWorkingCopy configuration = plugins("org.eclipse.pde.ui.JunitLaunchConfig", "plugintest");
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "bundle");
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "pdeapp.AppTest");
		configuration.setAttribute("org.eclipse.jdt.junit.TEST_KIND", "org.eclipse.jdt.junit.loader.junit4");
		// Runs the plug-in tests headless, without a workbench.
		configuration.setAttribute(IPDELauncherConstants.APPLICATION, "org.eclipse.pde.junit.runtime.coretestapplication");
		assertTestsPass(configuration, "plugintest");
	}
}
