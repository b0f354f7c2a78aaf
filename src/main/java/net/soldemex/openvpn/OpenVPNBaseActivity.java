/*
 * Base for screens that talk to the VPN service. It binds to OpenVPNService in the same process,
 * registers itself as a client so the service can push EventMsg objects to event(), and forwards
 * queries to the bound service. Subclasses call doBindService and doUnbindService, as
 * ProfileListActivity does in onCreate and onDestroy. post_bind runs once binding completes;
 * before that, most queries return null or do nothing. Commands go out as startService intents
 * whose extra names start with OpenVPNService.PREFIX.
 */
package net.soldemex.openvpn;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.support.v7.app.AppCompatActivity;

import com.kongyu.project.VpnUpdateVersion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public abstract class OpenVPNBaseActivity extends AppCompatActivity {
	protected PrefUtil prefs;
	/**
	 * Set in onServiceConnected and cleared on disconnect or unbind; null means not yet bound.
	 */
	private OpenVPNService service;

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast holds because onBind returns LocalBinder for every action other than the
			// platform VPN interface.
			service = ((OpenVPNService.LocalBinder) binder).get_service();
			// Attaching before post_bind means the subclass already receives events while it sets
			// itself up.
			service.client_attach(OpenVPNBaseActivity.this);
			post_bind();
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public interface EpkiPost {
		void post_dispatch(String epki_alias);
	}

	protected abstract void post_bind();

	/**
	 * Empty hook for subclasses; the service calls it for every event it delivers while this
	 * activity is attached.
	 */
	public void event(OpenVPNService.EventMsg msg) {
	}

	/**
	 * Gives no configure intent by default; the service then builds the tunnel without one.
	 */
	public PendingIntent get_configure_intent(int flags) {
		return null;
	}

	protected void init_default_preferences(PrefUtil prefs) {
		// With false, the XML defaults are applied only the first time, and later calls leave
		// stored values alone.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
	}

	protected void doBindService() {
		bindService(new Intent(this, OpenVPNService.class), connection, BIND_AUTO_CREATE);
	}

	protected void doUnbindService() {
		if (service != null) {
			service.client_detach(this);
			service = null;
		}
		// Detaches first so the service stops calling event() on this activity, then releases the
		// binding.
		unbindService(connection);
	}

	public boolean is_active() {
		return service != null && service.is_active();
	}

	public OpenVPNService.EventMsg get_last_event() {
		return service == null ? null : service.get_last_event();
	}

	public OpenVPNService.EventMsg get_last_event_prof_manage() {
		return service == null ? null : service.get_last_event_prof_manage();
	}

	public OpenVPNService.ProfileList profile_list() {
		return service == null ? null : service.profile_list();
	}

	public OpenVPNService.Profile current_profile() {
		return service == null ? null : service.current_profile();
	}

	public void refresh_profile_list() {
		if (service != null) {
			service.refresh_profile_list();
		}
	}

	/**
	 * Asks the service to resend a copy of its last kept event with flag 8 added. With reflect
	 * set, the copy is marked for this activity, which is_reflected can then recognise.
	 */
	public void gen_ui_reset_event(boolean reflect) {
		if (service != null) {
			service.gen_ui_reset_event(reflect, this);
		}
	}

	public OpenVPNService.ConnectionStats get_connection_stats() {
		return service.get_connection_stats();
	}

	public void ok_dialog(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
	}

	public String resString(int res_id) {
		return getResources().getString(res_id);
	}

	public String get_gui_version(String name) {
		return name + " " + VpnUpdateVersion.get_version_name(this);
	}

	private Intent service_intent(String action) {
		return new Intent(this, OpenVPNService.class).setAction(action);
	}

	/**
	 * Sends the connection settings to the service as one ACTION_CONNECT intent. Of these extras,
	 * the service's connect reads PROFILE, USERNAME, PASSWORD, PROTO and CONN_TIMEOUT.
	 */
	public void submitConnectIntent(String profile_name, String server, String proto, String conn_timeout, String username,
			String password, boolean cache_password, String pk_password, String response, String epki_alias,
			String compression_mode, String proxy_name, String proxy_username, String proxy_password,
			boolean proxy_allow_creds_dialog, String gui_version) {
		String p = OpenVPNService.PREFIX;
		Intent intent = service_intent(OpenVPNService.ACTION_CONNECT).putExtra(p + "CACHE_PASSWORD", cache_password)
				.putExtra(p + "PROXY_ALLOW_CREDS_DIALOG", proxy_allow_creds_dialog);
		// names and values are paired by index, so both arrays must keep the same length and
		// order.
		String[] names = { "PROFILE", "SERVER", "PROTO", "CONN_TIMEOUT", "USERNAME", "PASSWORD", "PK_PASSWORD", "RESPONSE",
				"EPKI_ALIAS", "COMPRESSION_MODE", "PROXY_NAME", "PROXY_USERNAME", "PROXY_PASSWORD", "GUI_VERSION" };
		String[] values = { profile_name, server, proto, conn_timeout, username, password, pk_password, response,
				epki_alias, compression_mode, proxy_name, proxy_username, proxy_password, gui_version };
		for (int i = 0; i < names.length; i++) {
			intent.putExtra(p + names[i], values[i]);
		}
		startService(intent);
	}

	public void submitDisconnectIntent(boolean stop_service) {
		// stop_service true also makes the service stop itself after stopping the core.
		startService(service_intent(OpenVPNService.ACTION_DISCONNECT).putExtra(OpenVPNService.PREFIX + "STOP_SERVICE", stop_service));
	}

	public void submitImportProfileViaPathIntent(String path) {
		startService(service_intent(OpenVPNService.ACTION_IMPORT_PROFILE).putExtra(OpenVPNService.PREFIX + "PATH", path));
	}

	public void import_pkcs12(String path) {
		try {
			Intent intent = KeyChain.createInstallIntent();
			// Hands the file's raw PKCS#12 bytes to the system certificate installer; if the file
			// cannot be read, its path is shown in a dialog instead.
			intent.putExtra(KeyChain.EXTRA_PKCS12, Files.readAllBytes(new File(path).toPath()));
			startActivity(intent);
		} catch (IOException e) {
			ok_dialog("证书导入失败", path);
		}
	}

	public void resolveExternalPkiAlias(OpenVPNService.Profile prof, final EpkiPost next) {
		// A profile with an inline <cert> but no <key> needs a key from the system key store;
		// otherwise next runs at once with a null alias.
		if (prof == null || !prof.need_external_pki()) {
			next.post_dispatch(null);
			return;
		}
		// The chooser's answer may arrive off the UI thread, so it is moved there. A cancelled
		// choice yields a null alias.
		KeyChain.choosePrivateKeyAlias(this, alias -> runOnUiThread(() -> next.post_dispatch(alias)), null, null, null, -1, null);
	}

	public void raise_file_selection_dialog(int request, int title_res_id) {
		// The result returns through onActivityResult with the given request code, and FileDialog
		// puts the chosen path in RESULT_PATH.
		startActivityForResult(new Intent(this, FileDialog.class).putExtra("TITLE", resString(title_res_id)), request);
	}
}
