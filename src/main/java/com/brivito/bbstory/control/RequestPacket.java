package com.brivito.bbstory.control;

import java.util.ArrayList;
import java.util.List;

/**
 * One request to the story server: the action and its arguments, in the order they were added.
 */
public class RequestPacket {
	public String action;
	final List<Object> arguments = new ArrayList<Object>();

	public void addArgument(Object argument) {
		arguments.add(argument);
	}
}
