package com.af.v4.system.common.plugins.json;

import org.json.JSONObject;

/**
 * JSON 工具类
 */
public class JsonTools {

	/**
	 * 把 JSON 文本转换为 JSONObject
	 */
	public static JSONObject convertToJson(String json) {
		return new JSONObject(json);
	}
}
