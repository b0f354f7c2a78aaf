/*
 * Binds to the service and, once bound, lists its profiles by name in the service's order. Tapping
 * one stores the name and finishes with RESULT_OK, so the caller can reread the preference.
 */
package net.soldemex.openvpn;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

// The lines (profiles) of the service; a pick becomes pref "profile".
public class ProfileListActivity extends OpenVPNBaseActivity {
	private ListView list_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default shared preferences, the same store that the preferences screen edits.
		prefs = new PrefUtil(PreferenceManager.getDefaultSharedPreferences(this));
		list_view = new ListView(this);
		setContentView(list_view);
		doBindService();
	}

	@Override
	protected void onDestroy() {
		// Unbinding before super detaches this activity, so the service stops sending it events.
		doUnbindService();
		super.onDestroy();
	}

	@Override
	protected void post_bind() {
		// plist is captured, so click positions map to the list that was shown even if the service
		// later swaps in a new one.
		final OpenVPNService.ProfileList plist = profile_list();
		ArrayList<String> names = new ArrayList<>();
		for (OpenVPNService.Profile prof : plist) {
			names.add(prof.get_name());
		}
		list_view.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		list_view.setOnItemClickListener((parent, view, position, id) -> {
			prefs.set_string("profile", plist.get(position).get_name());
			setResult(RESULT_OK);
			finish();
		});
	}
}
