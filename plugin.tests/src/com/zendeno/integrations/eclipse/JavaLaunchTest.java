package com.zendeno.integrations.eclipse;

import static com.zendeno.integrations.eclipse.Driver.EXECUTABLE;
import static com.zendeno.integrations.eclipse.Driver.log;
import static com.zendeno.integrations.eclipse.Driver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J1-J3: profile launches of JDT configurations, with the stand-in ZendeNo attached.
 */
public class JavaLaunchTest {

	static final String BASE = new File(EXECUTABLE).getParentFile().getParent();
	static final String MAIN = "package app;\npublic class Main {\n\tpublic static void main(String[] args) throws Exception {\n"
			+ "\t\tSystem.out.println(\"LD_LIBRARY_PATH=\" + System.getenv(\"LD_LIBRARY_PATH\"));\n\t\tThread.sleep(3000);\n\t}\n}\n";

	static IJavaProject project;

	@BeforeClass
	public static void createProject() throws Exception {
		project = Driver.javaProject("app", new IClasspathEntry[0], "app/Main.java", MAIN);
	}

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
	 * navigation it made into the launched program. Returns the session id.
	 */
	static String assertProfiled(ILaunch launch, String name, String navigation) throws Exception {
		IProcess process = launch.getProcesses()[0];
		Matcher agent = Pattern.compile("-javaagent:" + Pattern.quote(BASE + "/agent.jar") + "=port=(\\d+) -Dprofiled=yes")
				.matcher(process.getAttribute(IProcess.ATTR_CMDLINE));
		assertTrue(process.getAttribute(IProcess.ATTR_CMDLINE), agent.find());
		assertTrue(Driver.output(launch), Driver.output(launch).contains("LD_LIBRARY_PATH=/user/lib:" + BASE + "/bin/linux"));
		Matcher request = Pattern.compile("< request\t(\\d+)\t\\w+\t" + name + "\t(.*)\t(.*)\t" + name + "\t127.0.0.1\t" + agent.group(1) + "\n").matcher(log());
		assertTrue(log(), request.find());
		assertTrue(request.group(2), request.group(2).contains(project.getProject().getLocation().append("src").toOSString()));
		assertTrue(request.group(3), request.group(3).contains(project.getProject().getLocation().append("bin").toOSString()));
		String id = request.group(1);
		waitFor("the navigation answer", () -> log().contains("< navigated\t" + id + "\ttrue\n"));
		assertTrue(log(), log().contains("> navigate\t" + id + "\t" + navigation + "\n"));
		return id;
	}

	@Test
	public void javaApplication() throws Exception {
		Driver.useStandIn(EclipsePlugin.OPEN_WINDOW_NEW);
		ILaunchConfigurationWorkingCopy configuration = configuration(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION, "application");
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "app.Main");
		ILaunch launch = Driver.profile(configuration);
		assertProfiled(launch, "application", "app\tMain\tmain\t([Ljava/lang/String;)V");
		assertEquals(0, launch.getProcesses()[0].getExitValue());
	}
}
