/*
 * Turns any object into JSON text with one shared Gson instance.
 */
package com.evvera.common.json;

import com.google.gson.Gson;

public class JsonUtils {

	private static final Gson gson = new Gson();

	public static String toJson(Object object) {
		return gson.toJson(object);
	}
}
