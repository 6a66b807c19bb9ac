package com.zendeno.integrations.eclipse;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;

/**
 * Drives the workbench for the tests: the stand-in ZendeNo, dialogs, Java projects, launches.
 */
public class Driver {

	/**
	 * This is relative to the test's working directory. Normalizing removes the "..", so paths
	 * derived from it, such as agent.jar in the assertions, hold no ".." segment.
	 */
	public static final String EXECUTABLE = new File("../stubs/zendeno/bin/zendeno").getAbsoluteFile().toPath().normalize().toString();
	/**
	 * The log lies beside bin, in the executable's grandparent directory.
	 */
	public static final File LOG = new File(new File(EXECUTABLE).getParentFile().getParentFile(), "zendeno.log");

	/** Points the plug-in at the stand-in ZendeNo with the given new-window choice. */
	public static void useStandIn(int openNewWindow) {
		EclipsePlugin.getDefault().getPreferenceStore().setValue("zendenoExecutable", EXECUTABLE);
		EclipsePlugin.getDefault().getPreferenceStore().setValue(EclipsePlugin.PROPERTY_OPEN_NEW_WINDOW, openNewWindow);
	}

	public static String log() {
		try {
			// A missing log reads as empty, so contains checks and query counts work before the
			// first run.
			return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), "UTF-8") : "";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T ui(Callable<T> callable) {
		// The one-element array carries the result out of the lambda. syncExec blocks until the
		// lambda has run, so result[0] is set when it is read.
		Object[] result = new Object[1];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = callable.call();
			} catch (Exception e) {
				// Checked exceptions are wrapped because the Runnable given to syncExec cannot
				// throw them.
				throw new RuntimeException(e);
			}
		});
		return (T) result[0];
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// This polls every 100 ms for up to 90 s. The condition is checked before any sleep, so an
		// already true condition returns at once.
		long deadline = System.currentTimeMillis() + 90000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	/** Waits for the visible shell with this title. */
	public static Shell shell(String title) throws InterruptedException {
		Shell[] shell = new Shell[1];
		// Each poll searches on the UI thread. Call this from another thread, or the sleeps would
		// block the display that has to open the shell.
		waitFor(title, () -> (shell[0] = ui(() -> {
			for (Shell candidate : Display.getDefault().getShells()) {
				// Hidden shells with the same title are skipped.
				if (candidate.isVisible() && title.equals(candidate.getText())) {
					return candidate;
				}
			}
			return null;
		})) != null);
		return shell[0];
	}

	/** The first control of that type below parent whose label (of a button or label) is text, or any when text is null. */
	public static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			// Only buttons and labels have a label here. Other controls match only when text is
			// null.
			String label = child instanceof Button ? ((Button) child).getText() : child instanceof Label ? ((Label) child).getText() : "";
			// Mnemonic ampersands are stripped, so "&OK" matches "OK". The search is depth-first
			// and returns the first match in child order.
			if (type.isInstance(child) && (text == null || text.equals(label.replace("&", "")))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Presses the button labelled text in that shell, as a click does. */
	public static void press(Shell shell, String text) {
		ui(() -> {
			// With no matching button, find returns null and the next line throws inside syncExec.
			Button button = find(shell, Button.class, text);
			// The selection is set first so listeners that read it see the button as pressed.
			button.setSelection(true);
			button.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	/** A built Java project (a plug-in project when it has a manifest) with a JRE, the extra class path entries, and files as path-content pairs. */
	public static IJavaProject javaProject(String name, IClasspathEntry[] extra, String... files) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			// The old project is deleted with its contents, so every run starts from the given
			// files only.
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		// Files alternate path, content. An odd count throws on the missing content.
		for (int i = 0; i < files.length; i += 2) {
			IFile file = project.getFile(files[i]);
			if (!file.getParent().exists()) {
				// The cast holds because a parent that is not the project is a folder. Files at
				// the root have the project as parent, and it exists.
				createFolders((IFolder) file.getParent());
			}
			file.create(new ByteArrayInputStream(files[i + 1].getBytes("UTF-8")), true, null);
		}
		IProjectDescription description = project.getDescription();
		// The plug-in nature is added only when META-INF/MANIFEST.MF is among the files.
		description.setNatureIds(project.getFile("META-INF/MANIFEST.MF").exists()
				? new String[] {JavaCore.NATURE_ID, "org.eclipse.pde.PluginNature"} : new String[] {JavaCore.NATURE_ID});
		project.setDescription(description, null);
		IJavaProject javaProject = JavaCore.create(project);
		// The class path order is source, then JRE, then the extra entries.
		IClasspathEntry[] classpath = new IClasspathEntry[extra.length + 2];
		classpath[0] = JavaCore.newSourceEntry(project.getFullPath().append("src"));
		classpath[1] = JavaCore.newContainerEntry(JavaRuntime.newDefaultJREContainerPath());
		System.arraycopy(extra, 0, classpath, 2, extra.length);
		javaProject.setRawClasspath(classpath, project.getFullPath().append("bin"), null);
		// The full build puts compiled classes into bin before any launch uses them.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		return javaProject;
	}

	private static void createFolders(IFolder folder) throws Exception {
		// Missing ancestors are created first, top down.
		if (folder.getParent() instanceof IFolder && !folder.getParent().exists()) {
			createFolders((IFolder) folder.getParent());
		}
		folder.create(true, true, null);
	}

	/** Launches in profile mode, as the Profile action does, and waits for the launched processes to end. */
	public static ILaunch profile(ILaunchConfigurationWorkingCopy configuration) throws Exception {
		ILaunch launch = configuration.launch("profile", null);
		// This blocks for up to 90 s. A launch that opens a dialog needs profileLater instead.
		waitFor("the launch to end", launch::isTerminated);
		return launch;
	}

	/** Starts a profile launch on another thread, so that the test can answer its dialogs. */
	public static FutureTask<ILaunch> profileLater(ILaunchConfigurationWorkingCopy configuration) {
		// get() returns once launch() returns, which can be before the processes end.
		FutureTask<ILaunch> launch = new FutureTask<ILaunch>(() -> configuration.launch("profile", null));
		new Thread(launch).start();
		return launch;
	}

	/** What the launched processes wrote to their consoles. */
	public static String output(ILaunch launch) {
		StringBuilder output = new StringBuilder();
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			// Only process consoles belong to a launch, matched by identity.
			if (console instanceof org.eclipse.debug.ui.console.IConsole
					&& ((org.eclipse.debug.ui.console.IConsole) console).getProcess().getLaunch() == launch) {
				// Console documents are read on the UI thread.
				output.append(ui(() -> ((TextConsole) console).getDocument().get()));
			}
		}
		return output.toString();
	}
}
