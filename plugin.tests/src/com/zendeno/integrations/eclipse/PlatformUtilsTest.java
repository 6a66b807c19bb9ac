/*
 * Checks the platform helpers against fixed inputs; the expected values hold only on a Linux JVM,
 * where os.name lowercases to linux.
 */
package com.zendeno.integrations.eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zendeno.integrations.util.PlatformUtils;

import org.junit.Test;

/**
 * The path and environment rules that every profile launch rests on (this machine is Linux).
 */
public class PlatformUtilsTest {

	@Test
	public void paths() {
		assertEquals("/jp", PlatformUtils.getBaseDirectory("/jp/bin/zendeno"));
		// The parent directory of the library, linux-x64, names the platform.
		assertEquals("linux-x64", PlatformUtils.getPlatform("-agentpath:/jp/bin/linux-x64/libjprofilerti.so=${PARAM}"));
		// Without -agentpath: the result falls back to the lowercased os.name.
		assertEquals("linux", PlatformUtils.getPlatform("-javaagent:/jp/agent.jar=${PARAM}"));
		assertEquals("bin/linux", PlatformUtils.getNativeLibraryDirectory("linux"));
	}

	@Test
	public void environment() {
		assertEquals("LD_LIBRARY_PATH", PlatformUtils.getLibraryPathVariable());
		assertFalse(PlatformUtils.isCaseInsensitiveEnvironment());
		assertEquals(System.getenv("PATH"), PlatformUtils.getEnvironment().get("PATH"));
	}
}
