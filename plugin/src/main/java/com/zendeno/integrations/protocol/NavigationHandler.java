/*
 * Shows a requested class or method and returns whether it was found.
 */
package com.zendeno.integrations.protocol;

public interface NavigationHandler {

	boolean navigateTo(NavigationRequest navigationRequest);
}
