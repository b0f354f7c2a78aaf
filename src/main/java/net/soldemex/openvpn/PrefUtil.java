/*
 * Thin wrapper over one SharedPreferences. Getters read with a default, which is null for strings,
 * and setters store each value at once with apply(), which writes to disk asynchronously.
 */
package net.soldemex.openvpn;

import android.content.SharedPreferences;

public class PrefUtil {
	private SharedPreferences prefs;

	public PrefUtil(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public String get_string(String key) {
		return prefs.getString(key, null);
	}

	public void set_string(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public boolean get_boolean(String key, boolean default_value) {
		return prefs.getBoolean(key, default_value);
	}

	public void set_boolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}
}
