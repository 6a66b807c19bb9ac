/*
 * Receives the id of a profiling request that ZendeNo canceled.
 */
package com.zendeno.integrations.protocol;

public interface CancelHandler {

	void canceled(String profilingRequestId);
}
