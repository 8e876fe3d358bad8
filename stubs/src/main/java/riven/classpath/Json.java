/*
 * Stand-in for riven.classpath.Json, outside code that no registry serves: a JSON object with the
 * members this project calls, handing on to org.json.
 */
package riven.classpath;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Json {

	private final JSONObject object;

	public Json() {
		this(new JSONObject());
	}

	private Json(JSONObject object) {
		this.object = object;
	}

	public static Json parse(String text) {
		return new Json(new JSONObject(text));
	}

	public void put(String key, String value) {
		object.put(key, value);
	}

	public void put(String key, List<Json> values) {
		JSONArray array = new JSONArray();
		for (Json value : values) {
			array.put(value.object);
		}
		object.put(key, array);
	}

	public String getString(String key) {
		return object.getString(key);
	}

	public String getString(String key, String defaultValue) {
		return object.optString(key, defaultValue);
	}

	public int getInt(String key) {
		return object.getInt(key);
	}

	public int getInt(String key, int defaultValue) {
		return object.optInt(key, defaultValue);
	}

	public Json getObject(String key, Json defaultValue) {
		JSONObject child = object.optJSONObject(key);
		return child == null ? defaultValue : new Json(child);
	}

	public List<Json> getObjectList(String key) {
		JSONArray array = object.getJSONArray(key);
		List<Json> ret = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i++) {
			ret.add(new Json(array.getJSONObject(i)));
		}
		return ret;
	}

	public String[] getStringArray(String key, String[] defaultValue) {
		JSONArray array = object.optJSONArray(key);
		if (array == null) {
			return defaultValue;
		}
		String[] ret = new String[array.length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = array.getString(i);
		}
		return ret;
	}

	@Override
	public String toString() {
		return object.toString();
	}
}
