// Replacement for Fast-Android-Networking: its ANError, the failure of a request.
package com.androidnetworking.error;

import okhttp3.Response;

/**
 * Exception for a failed request that can carry the response, an error code, detail and body. The
 * code stays 0 until setErrorCode runs.
 */
public class ANError extends Exception {

	private int errorCode;
	private String errorDetail;
	private String errorBody;
	private Response response;

	public ANError(Response response) {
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
	public Response getResponse() {
		return response;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorDetail() {
		return errorDetail;
	}

	public String getErrorBody() {
		return errorBody;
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
