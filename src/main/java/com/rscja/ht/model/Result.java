/*
 * Outcome of an operation: a success flag fixed at construction, and a message held in a public
 * field that callers can change.
 */
package com.rscja.ht.model;

public class Result {
	private boolean success;
	public String  message;
	
	public Result(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
	

}
