package com.brivito.bbstory.control;

/**
 * The server answered, but with a failure status.
 */
public class ServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServerException(int status) {
		super("HTTP status " + status);
	}
}
