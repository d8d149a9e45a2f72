package com.brivito.bbstory.control;

/**
 * Receives the outcome of TransServer.request: the reply body, or the exception it failed with.
 */
public interface ResponseHandler {
	void onReceive(Object sender, RequestPacket request, String body);

	void onError(Object sender, RequestPacket request, Exception ex);
}
