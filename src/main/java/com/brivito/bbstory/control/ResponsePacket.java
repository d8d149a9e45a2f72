package com.brivito.bbstory.control;

import com.brivito.bbstory.model.ResponseError;

/**
 * What a request ended with: an error, or the reply body and what was parsed from it.
 */
public class ResponsePacket {
	public ResponseError Error;
	public String ResponseHTML;
	public Object Result;
}
