/*
 * Shows the preferences XML as an editable screen, whose changes land in the default shared
 * preferences.
 */
package net.soldemex.openvpn;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class OpenVPNPrefs extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
