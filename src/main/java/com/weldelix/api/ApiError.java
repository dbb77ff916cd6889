/*
 * Exception carrying an HTTP status plus an error number and message. These are either passed in
 * directly or read from a JSON error body by the second constructor.
 */
package com.weldelix.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiError extends Exception {
	public int status;
	public int code;
	public String msg;
	public JSONObject json = null;

	public ApiError(int status, int code, String msg) {
		super();
		this.status = status;
		this.code = code;
		this.msg = msg;
	}

	public ApiError(int status, String r) {
		super();
		this.status = status;
		// A JSON body supplies errno and err_msg, which default to 0 and an empty string. A
		// non-JSON body leaves json null with those same defaults.
		try {
			json = new JSONObject(r);
			this.code = json.optInt("errno", 0);
			this.msg = json.optString("err_msg", "");
		} catch (JSONException e) {
			json = null;
			this.code = 0;
			this.msg = "";
			e.printStackTrace();
		}

	}

	public String toString() {
		return "[ApiError status=" + status + ", code=" + code + ", msg=" + msg
				+ "]";
	}

}
