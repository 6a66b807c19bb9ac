package com.zendeno.integrations.protocol;

/**
 * A request from ZendeNo to show a class or method. The package name is "" for the default
 * package, the method name null for a class and &lt;init&gt; for a constructor, and the signature a
 * JVM descriptor.
 */
public class NavigationRequest {

	/**
	 * This id is echoed in the "navigated" reply so that ZendeNo can pair the reply with its
	 * request.
	 */
	private String profilingRequestId;
	private String packageName;
	private String className;
	private String methodName;
	private String methodSignature;

	/**
	 * Nothing is checked here. SourceNavigator needs a non-null package name and, when a method
	 * name is set, a signature.
	 */
	public NavigationRequest(String profilingRequestId, String packageName, String className, String methodName, String methodSignature) {
		this.profilingRequestId = profilingRequestId;
		this.packageName = packageName;
		this.className = className;
		this.methodName = methodName;
		this.methodSignature = methodSignature;
	}

	public String getProfilingRequestId() {
		return profilingRequestId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getMethodSignature() {
		return methodSignature;
	}
}
