package com.zendeno.integrations.util;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paths and environment rules of the platform ZendeNo runs on.
 */
public class PlatformUtils {

	/**
	 * Captures the library path up to '=' or a closing quote, so quoted and unquoted -agentpath:
	 * options both work.
	 */
	private static final Pattern AGENT_PATH = Pattern.compile("-agentpath:\"?([^=\"]+)");

	private static String osName() {
		return System.getProperty("os.name").toLowerCase();
	}

	/**
	 * The installation directory of an executable: "/jp/bin/zendeno" gives "/jp".
	 */
	public static String getBaseDirectory(String executable) {
		// Goes two levels up after making the path absolute, so a relative name resolves against
		// the working directory. An executable directly under the root gives null.
		return new File(executable).getAbsoluteFile().getParentFile().getParent();
	}

	/**
	 * The directory that holds the native library of an -agentpath: option, else the platform
	 * of the running JVM.
	 */
	public static String getPlatform(String agentOptionsTemplate) {
		Matcher matcher = AGENT_PATH.matcher(agentOptionsTemplate == null ? "" : agentOptionsTemplate);
		if (matcher.find()) {
			File library = new File(matcher.group(1));
			// With "-agentpath:/jp/bin/linux-x64/libz.so=..." this gives "linux-x64". A bare
			// library name has no parent and falls through.
			if (library.getParentFile() != null) {
				return library.getParentFile().getName();
			}
		}
		String os = osName();
		if (os.startsWith("win")) {
			return "windows";
		}
		if (os.startsWith("mac")) {
			return "macos";
		}
		// Other systems use os.name lowercased, with spaces as hyphens.
		return os.replace(' ', '-');
	}

	public static String getNativeLibraryDirectory(String platform) {
		return "bin" + File.separator + platform;
	}

	/**
	 * System.getenv() throws SecurityException only when a security manager denies it, so call
	 * this before getEnvironment.
	 */
	public static boolean isEnvironmentAvailable() {
		try {
			System.getenv();
			return true;
		} catch (SecurityException e) {
			return false;
		}
	}

	public static Map getEnvironment() {
		return System.getenv();
	}

	public static String getLibraryPathVariable() {
		if (osName().startsWith("win")) {
			return "PATH";
		}
		if (osName().startsWith("mac")) {
			return "DYLD_LIBRARY_PATH";
		}
		return "LD_LIBRARY_PATH";
	}

	/**
	 * Windows treats names such as Path and PATH as one variable.
	 */
	public static boolean isCaseInsensitiveEnvironment() {
		return osName().startsWith("win");
	}
}
