/* Stand-in for the old Facebook Android SDK's API error, which no registry here serves. */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
