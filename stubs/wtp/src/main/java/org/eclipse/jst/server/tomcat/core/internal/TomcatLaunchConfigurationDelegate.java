/*
 * Stand-in for WTP's Tomcat launch delegate: launches the server JVM that the configuration
 * describes (main type, class path, VM arguments, working directory) as a Java launch does.
 */
package org.eclipse.jst.server.tomcat.core.internal;

import org.eclipse.jdt.launching.JavaLaunchDelegate;

public class TomcatLaunchConfigurationDelegate extends JavaLaunchDelegate {
}
