package com.media.zatashima.studio.download.error;

import n7.b0_2;

/**
 * Exception for a failed request that can carry the response, an error code, detail and body. The
 * code stays 0 until setErrorCode runs.
 */
public class ANError extends Exception {

	private int errorCode;
	private String errorDetail;
	private String errorBody;
	private b0_2 response;

	public ANError(b0_2 response) {
		errorCode = 0;
		this.response = response;
	}

	public ANError(Throwable t) {
		super(t);
		errorCode = 0;
	}

	public ANError() {
		errorCode = 0;
	}

	/**
	 * Null when built from a Throwable or with the no-arg constructor.
	 */
	public b0_2 getResponse() {
		return response;
	}

	public void markRequestCancelled() {
		// Replaces any detail set earlier with a fixed marker string.
		errorDetail = "requestCancelledError";
	}

	public void setErrorBody(String errorBody) {
		this.errorBody = errorBody;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorDetail(String errorDetail) {
		this.errorDetail = errorDetail;
	}
}
