/*
 * One shared Gson instance turns a JSON string into an object of the given class, and Gson's own
 * parse exceptions reach the caller.
 */
package com.bm.nfccitycard.util;

import com.google.gson.Gson;

/**
 * Parses the backend's JSON replies into beans.
 */
public class GsonParseUtil {
	private static final GsonParseUtil INSTANCE = new GsonParseUtil();
	private final Gson gson = new Gson();

	public static GsonParseUtil getInstance() {
		return INSTANCE;
	}

	public <T> T parseToBean(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}
}
