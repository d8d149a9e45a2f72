package com.brivito.bbstory.model;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * An error the story server replied with: {"Code":n,"Message":"..."}.
 */
public class ResponseError {
	public int Code;
	public String Message;

	/**
	 * Returns the error of an error reply, else null: an empty body, a data reply or a body
	 * that is no JSON object is not an error.
	 */
	public static ResponseError parseJson(String body) {
		if (body == null || body.trim().length() == 0)
			return null;
		try {
			Object obj = new JSONParser().parse(body);
			if (!(obj instanceof JSONObject) || !((JSONObject) obj).containsKey("Code"))
				return null;
			JSONObject json = (JSONObject) obj;
			ResponseError error = new ResponseError();
			error.Code = Integer.parseInt(json.get("Code").toString());
			error.Message = (String) json.get("Message");
			return error;
		} catch (ParseException e) {
			return null;
		}
	}
}
