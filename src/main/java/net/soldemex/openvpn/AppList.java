/*
 * Lays the screen out in code: a switch on top and, below it, a multiple-choice list of every
 * installed package sorted by name, with the saved apps pre-checked. Each toggle or tap is stored
 * at once with apply(), so there is no save step. The service's establish_tun reads the same keys
 * the next time it builds a tunnel.
 */
package net.soldemex.openvpn;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// The white list: on/off ("white_list") and the apps that go through the VPN ("apps"), in prefs "setting".
public class AppList extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
		Switch white_list = new Switch(this);
		white_list.setText("只让勾选的应用使用VPN");
		white_list.setPadding(32, 32, 32, 32);
		white_list.setChecked(setting.getBoolean("white_list", false));
		white_list.setOnCheckedChangeListener((button, checked) -> setting.edit().putBoolean("white_list", checked).apply());

		final ArrayList<String> packages = new ArrayList<>();
		// Flag 0 asks for no extra metadata, since only package names are used.
		for (ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
			packages.add(info.packageName);
		}
		// Sorting fixes the order, so row i is packages.get(i) both when restoring checks and when
		// saving them.
		Collections.sort(packages);
		final ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, packages));
		// A missing key gives an empty set, so nothing is pre-checked.
		Set<String> apps = setting.getStringSet("apps", Collections.<String>emptySet());
		for (int i = 0; i < packages.size(); i++) {
			list.setItemChecked(i, apps.contains(packages.get(i)));
		}
		list.setOnItemClickListener((parent, view, position, id) -> {
			// Rebuilds the whole set from the list's checked state on every click instead of
			// toggling one entry, then stores the new set.
			Set<String> picked = new HashSet<>();
			for (int i = 0; i < packages.size(); i++) {
				if (list.isItemChecked(i)) {
					picked.add(packages.get(i));
				}
			}
			setting.edit().putStringSet("apps", picked).apply();
		});

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(white_list);
		root.addView(list);
		setContentView(root);
	}
}
