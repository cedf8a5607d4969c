/*
 * Holds a response body as text and parses it on request, wrapping any JSONException in
 * SystemException; each call parses the body again.
 */
package com.prinodor.babybang.internet;

import com.prinodor.babybang.SystemException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口返回的内容
 */
public class Response {
	private String body;

	public Response(String body) {
		this.body = body;
	}

	public JSONObject asJSONObject() throws SystemException {
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new SystemException("返回内容不是JSON:" + e.getMessage(), e);
		}
	}
}
