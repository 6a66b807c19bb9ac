/*
 * Checks how the plug-in answers ZendeNo's call-backs: navigation requests, cancellation and
 * errors. createProject builds a project with class Outer and an application configuration, which
 * exists only to create profiling sessions. Each navigation test opens a new session and calls
 * navigateTo with package, class, method and JVM descriptor. assertShown then polls until the
 * active editor shows Outer's compilation unit with the selection at the expected element's name.
 */
package com.zendeno.integrations.eclipse;

import static com.zendeno.integrations.eclipse.Driver.find;
import static com.zendeno.integrations.eclipse.Driver.shell;
import static com.zendeno.integrations.eclipse.Driver.ui;
import static com.zendeno.integrations.eclipse.Driver.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zendeno.integrations.eclipse.delegates.LocalJavaDelegate;
import com.zendeno.integrations.eclipse.launch.ProfilingSession;
import com.zendeno.integrations.protocol.NavigationRequest;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ISourceReference;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The call-backs ZendeNo makes, as the Connector hands them to the plug-in.
 */
public class NavigationTest {

	/**
	 * Overloads, a constructor and an anonymous class in Outer give the tests their targets.
	 */
	private static IType outer;
	private static ILaunchConfigurationWorkingCopy configuration;

	@BeforeClass
	public static void createProject() throws Exception {
		outer = Driver.javaProject("navigation", new IClasspathEntry[0], "src/nav/Outer.java",
				"package nav;\nimport java.util.List;\npublic class Outer {\n\tpublic Outer(int size) {\n\t}\n"
				+ "\tvoid take(String items, int count) {\n\t}\n\tvoid take(List items, int count) {\n\t}\n"
				+ "\tRunnable task() {\n\t\treturn new Runnable() {\n\t\t\tpublic void run() {\n\t\t\t}\n\t\t};\n\t}\n}\n").findType("nav.Outer");
		configuration = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION).newInstance(null, "navigation");
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "navigation");
	}

	private static String newSession() throws Exception {
		Thread.sleep(5);
		return ProfilingSession.createSession(new LocalJavaDelegate(), configuration).getSessionId();
	}

	private static void assertShown(String className, String methodName, String signature, ISourceReference expected) throws Exception {
		// navigateTo answers true while the session is live.
		assertTrue(EclipsePlugin.getDefault().navigateTo(new NavigationRequest(newSession(), "nav", className, methodName, signature)));
		// The editor selects the element's name, so its name range offset is what the selection
		// must match.
		int offset = expected.getNameRange().getOffset();
		// Each poll reads the editor on the UI thread through ui.
		waitFor("the editor to select " + expected, () -> ui(() -> {
			IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			return editor != null && outer.getCompilationUnit().equals(JavaUI.getEditorInputJavaElement(editor.getEditorInput()))
					&& ((ITextSelection) editor.getSite().getSelectionProvider().getSelection()).getOffset() == offset;
		}));
	}

	@Test
	public void methodWithListParameter() throws Exception {
		// JDT names the unresolved List parameter QList;, while ZendeNo sends the JVM descriptor
		// Ljava/util/List;.
		assertShown("Outer", "take", "(Ljava/util/List;I)V", outer.getMethod("take", new String[] {"QList;", "I"}));
	}

	@Test
	public void constructor() throws Exception {
		// <init> must resolve to the constructor, whose JDT name is the class name.
		assertShown("Outer", "<init>", "(I)V", outer.getMethod("Outer", new String[] {"I"}));
	}

	@Test
	public void anonymousClassThroughItsEnclosingType() throws Exception {
		// There is no type for Outer$1 to open, so navigation falls back to the enclosing type's
		// name.
		assertShown("Outer$1", "run", "()V", outer);
	}

	@Test
	public void cancelledSessionNavigatesNoMore() throws Exception {
		String sessionId = newSession();
		NavigationRequest request = new NavigationRequest(sessionId, "nav", "Outer", null, null);
		assertTrue(EclipsePlugin.getDefault().navigateTo(request));
		// After canceled, the same request is refused for that session.
		EclipsePlugin.getDefault().canceled(sessionId);
		assertFalse(EclipsePlugin.getDefault().navigateTo(request));
	}

	@Test
	public void errorOpensTheErrorDialog() throws Exception {
		// the test harness hides error dialogs unless told otherwise
		ErrorDialog.AUTOMATED_MODE = false;
		// showError must open a dialog titled "ZendeNo integration" that shows this message.
		EclipsePlugin.getDefault().showError("ZendeNo lost the agent", new IllegalStateException("gone"));
		Shell dialog = shell("ZendeNo integration");
		ui(() -> {
			assertNotNull(find(dialog, Label.class, "ZendeNo lost the agent"));
			dialog.close();
			return null;
		});
	}
}
