/*
 * Answers navigation requests by finding the named type and, when one is given, a method with
 * matching parameters, then opening it on the UI thread. Types are searched first in the session's
 * projects, then in the projects those require, then in every Java project in the workspace. A
 * method that can't be matched falls back to the type itself. navigateTo returns true once the
 * reveal is posted, before the editor opens, and false when the type isn't found or an exception
 * occurs.
 */
package com.zendeno.integrations.eclipse.launch;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.protocol.NavigationHandler;
import com.zendeno.integrations.protocol.NavigationRequest;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

public class SourceNavigator implements NavigationHandler {

    private IJavaProject[] projects;

    public SourceNavigator(IJavaProject[] projects) {
        this.projects = projects;
    }

    public boolean navigateTo(NavigationRequest navigationRequest) {
        try {
            IType type = findType(navigationRequest);
            if (type == null) {
                return false;
            }
            IJavaElement elem = type;
            if (navigationRequest.getMethodName() != null) {
                // Parameter types come from the request's signature, e.g. (Ljava.lang.String;I)V
                // gives Ljava.lang.String; and I.
                String[] parameterTypes =
                    Signature.getParameterTypes(navigationRequest.getMethodSignature());
                IMethod[] methods = type.getMethods();

                IMethod match = null;
                for (int i = 0; i < methods.length; ++i) {
                    IMethod method = methods[i];
                    // A request for <init> means a constructor, which the Java model names after
                    // its type.
                    if (method.getElementName().equals(navigationRequest.getMethodName())
                            || (navigationRequest.getMethodName().equals("<init>")
                            && method.getElementName().equals(type.getElementName()))) {
                        // The first method whose name and parameters both match wins, and
                        // overloads with other parameters are skipped.
                        if (matchParameterTypes(method.getParameterTypes(), parameterTypes)) {
                            match = method;
                            break;
                        }
                    }
                }

                if (match != null) {
                    elem = match;
                }
            }
            revealElement(elem);
            return true;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
    }

    private IType findType(NavigationRequest navigationRequest) throws JavaModelException {
        String packageName = navigationRequest.getPackageName();
        String className = navigationRequest.getClassName();

        String qualifiedClassName;
        // An empty package name means the default package, so no dot is added.
        if (packageName.length() == 0) {
            qualifiedClassName = className;
        } else {
            qualifiedClassName = packageName + '.' + className;
        }

        // Anonymous classes are named with a digit after '$': the name is cut at the first of them,
        // so a.B$1, a.B$1$1 and a.B$1$C become a.B, and the remaining '$' signs mark nested types.
        for (int pos = qualifiedClassName.indexOf('$'); pos > -1; pos = qualifiedClassName.indexOf('$', pos + 1)) {
            // anonymous classes are looked up through their enclosing class
            if (pos + 1 < qualifiedClassName.length() && Character.isDigit(qualifiedClassName.charAt(pos + 1))) {
                qualifiedClassName = qualifiedClassName.substring(0, pos);
                break;
            }
        }
        // E.g. a.Outer$Inner becomes a.Outer.Inner, the dotted form used for the findType lookups.
        qualifiedClassName = qualifiedClassName.replace('$', '.');

        for (int i = 0; i < projects.length; ++i) {
            IJavaProject project = projects[i];
            IType type = project.findType(qualifiedClassName);
            if (type != null) {
                return type;
            }
        }

        // Second pass: the projects that the session's projects require, looked up by name.
        IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
        for (int i = 0; i < projects.length; ++i) {
            String[] requiredProjectNames = projects[i].getRequiredProjectNames();
            if (requiredProjectNames != null) {
                for (int j = 0; j < requiredProjectNames.length; ++j) {
                    String requiredProjectName = requiredProjectNames[j];
                    IType type = javaModel.getJavaProject(requiredProjectName).findType(qualifiedClassName);
                    if (type != null) {
                        return type;
                    }
                }
            }
        }

        // Last pass over every Java project in the workspace, so a type outside the launch's
        // dependencies can still be found.
        IJavaProject[] allProjects = javaModel.getJavaProjects();
        for (int i = 0; i < allProjects.length; ++i) {
            IJavaProject project = allProjects[i];
            IType type = project.findType(qualifiedClassName);
            if (type != null) {
                return type;
            }
        }

        return null;
    }

    /**
     * Equal only when both lists have the same length and each pair gives the same key from
     * toSignatureKey.
     */
    private boolean matchParameterTypes(String[] parameterTypes1, String[] parameterTypes2)
    {
        if (parameterTypes1.length != parameterTypes2.length) {
            return false;
        }
        for (int i = 0; i < parameterTypes1.length; ++i) {
            if (!toSignatureKey(parameterTypes1[i]).equals(toSignatureKey(parameterTypes2[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns a resolved signature such as "[Ljava.lang.String;" into "[QString;" so it compares
     * equal to the unresolved source form, which passes through unchanged.
     */
    private Object toSignatureKey(String signature) {
        String slashedName = signature.replace('.', '/');
        char[] characters = slashedName.toCharArray();
        StringBuilder sb = new StringBuilder();
        boolean replaceClassSignature = false;
        for (int i = 0; i < characters.length; ++i) {
            char c = characters[i];
            if (replaceClassSignature || c == '[') {
                sb.append(c);
            } else if (c == 'L' || c == 'Q') {
                sb.append('Q');
                // Jumps to the last slash before the next ';' to drop the package: for
                // [Ljava/lang/String; the index moves to the slash before String and the rest is
                // copied, giving [QString;. A name with no slash, such as QString;, is copied as
                // it is.
                int lastSlash = slashedName.lastIndexOf('/', slashedName.indexOf(';', i));
                if (lastSlash > -1) {
                    i = lastSlash;
                }
                replaceClassSignature = true;
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * asyncExec returns at once, so navigateTo doesn't wait for the editor to open.
     */
    private void revealElement(IJavaElement element) {
        EclipsePlugin.getDefault().getDisplay().asyncExec(new RevealInEditorRunnable(this, element));
    }
}
