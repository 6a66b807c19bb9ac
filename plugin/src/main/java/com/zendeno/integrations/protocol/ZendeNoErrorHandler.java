/*
 * Reports a ZendeNo failure with its message and exception.
 */
package com.zendeno.integrations.protocol;

public interface ZendeNoErrorHandler {

	void showError(String message, Exception exception);
}
