/*
 * Runs VPN sessions and keeps the profile files. Profiles are the .ovpn files in the app's files
 * folder, reloaded by refresh_profile_list. connect starts a VpnCore on its own thread, and when
 * the core reports CONNECTED the service builds the tunnel from the core's address and the
 * white-list settings. Core events become EventMsg values keyed by a string resource and go to
 * every attached activity on the main looper; events from a replaced core are dropped. Activities
 * attach through LocalBinder and send commands as startService intents with PREFIX-named extras.
 */
package net.soldemex.openvpn;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import net.soldemex.stubs.VpnCore;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class OpenVPNService extends VpnService {
	private static final String TAG = "OpenVPNService";
	/**
	 * Namespace for actions and extras; OpenVPNBaseActivity builds its intents from the same
	 * strings.
	 */
	public static final String PREFIX = "net.soldemex.openvpn.";
	public static final String ACTION_CONNECT = PREFIX + "CONNECT";
	public static final String ACTION_DISCONNECT = PREFIX + "DISCONNECT";
	public static final String ACTION_IMPORT_PROFILE = PREFIX + "IMPORT_PROFILE";

	/**
	 * One status update. res_id names the string resource for its text, the constructor makes info
	 * non-null, and reflected_to records which client a resent copy was meant for.
	 */
	public static class EventMsg {
		public int res_id;
		/**
		 * Value 8 is added by gen_ui_reset_event to mark a resent copy.
		 */
		public int flags;
		public String info;
		/**
		 * Set on a successful import to the imported profile's name.
		 */
		public String profile_override;
		public VpnCore.ConnectionInfo conn_info;
		private Object reflected_to;

		EventMsg(int res_id, String info) {
			this.res_id = res_id;
			this.info = info == null ? "" : info;
		}

		public boolean is_reflected(Context context) {
			// Identity comparison: true only for the exact context that was passed to
			// gen_ui_reset_event with reflect set.
			return reflected_to == context;
		}

		public static EventMsg disconnected() {
			return new EventMsg(R.string.disconnected, "");
		}
	}

	public static class Profile {
		private final String name;
		private final String text;

		Profile(String name, String text) {
			this.name = name;
			// The leading newline lets a "\nkeyword" check also match a directive on the file's
			// first line; for example, "auth-user-pass\n…" becomes "\nauth-user-pass\n…".
			this.text = "\n" + text;
		}

		public String get_name() {
			return name;
		}

		public boolean get_autologin() {
			// connect demands a username only when this is false.
			return !text.contains("\nauth-user-pass");
		}

		public boolean need_external_pki() {
			// An inline certificate without an inline private key means the key must come from the
			// system key store; see resolveExternalPkiAlias.
			return text.contains("<cert>") && !text.contains("<key>");
		}

		// the core has no challenge/response: no profile gets a dynamic challenge
		public void reset_dynamic_challenge() {
		}

		public boolean challenge_defined() {
			return false;
		}

		public boolean is_dynamic_challenge() {
			return false;
		}

		public long get_dynamic_challenge_expire_delay() {
			return 0;
		}
	}

	public static class ProfileList extends ArrayList<Profile> {
		/**
		 * Linear search by exact name that returns the first match, or null.
		 */
		public Profile get_profile_by_name(String name) {
			for (Profile prof : this) {
				if (prof.get_name().equals(name)) {
					return prof;
				}
			}
			return null;
		}
	}

	public static class ConnectionStats {
		public long bytes_in;
		public long bytes_out;
	}

	public class LocalBinder extends Binder {
		OpenVPNService get_service() {
			return OpenVPNService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	/**
	 * Bound to the main looper, so delivering events to clients and cleaning up after a finished
	 * core both happen on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Attached activities in attach order; connect asks the first one for the configure intent.
	 */
	private final ArrayList<OpenVPNBaseActivity> clients = new ArrayList<>();
	private ProfileList profiles;
	private Profile current;
	/**
	 * Non-null while a session runs, which is what is_active reports. Only the core thread's end
	 * runnable clears it, and only while that core is still the current one.
	 */
	private volatile VpnCore core;
	/**
	 * Tunnel descriptor of the current session, opened and closed only by the synchronized
	 * establish_tun and close_tun.
	 */
	private ParcelFileDescriptor tun;
	private PendingIntent configure_intent;
	/**
	 * Last event from the current core, or the core-ended event. gen_ui_reset_event resends it;
	 * import and refusal messages are not kept here.
	 */
	private EventMsg last_event;
	private EventMsg last_event_prof_manage;

	@Override
	public void onCreate() {
		super.onCreate();
		// Loads the list so that profile_list already has one when the first client binds.
		refresh_profile_list();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The system binds with the VPN service interface action and gets the platform binder;
		// every other bind gets LocalBinder.
		return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int start_id) {
		// Actions other than these three are ignored.
		switch (intent.getAction()) {
		case ACTION_CONNECT:
			connect(intent);
			break;
		case ACTION_DISCONNECT:
			// Stopping leaves core set; the core thread's end runnable closes the tunnel and
			// clears it.
			if (core != null) {
				core.stop();
			}
			if (intent.getBooleanExtra(PREFIX + "STOP_SERVICE", false)) {
				stopSelf();
			}
			break;
		case ACTION_IMPORT_PROFILE:
			import_profile(intent.getStringExtra(PREFIX + "PATH"));
			break;
		}
		// The system does not restart the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	void client_attach(OpenVPNBaseActivity client) {
		clients.add(client);
	}

	void client_detach(OpenVPNBaseActivity client) {
		clients.remove(client);
	}

	public boolean is_active() {
		return core != null;
	}

	public EventMsg get_last_event() {
		return last_event;
	}

	// handed on once: the clients bound when it happened have seen it already
	public EventMsg get_last_event_prof_manage() {
		EventMsg msg = last_event_prof_manage;
		last_event_prof_manage = null;
		return msg;
	}

	public ProfileList profile_list() {
		return profiles;
	}

	public Profile current_profile() {
		return current;
	}

	public ConnectionStats get_connection_stats() {
		// Returns zeros when no core runs. Reading core once into c keeps both counts from the
		// same core even if core is replaced meanwhile.
		ConnectionStats stats = new ConnectionStats();
		VpnCore c = core;
		if (c != null) {
			stats.bytes_in = c.bytes_in;
			stats.bytes_out = c.bytes_out;
		}
		return stats;
	}

	public void gen_ui_reset_event(boolean reflect, Context client) {
		if (last_event != null) {
			// Works on a copy, so adding flag 8 and reflected_to leaves last_event unchanged, and
			// keep false stops the copy from replacing it.
			EventMsg msg = new EventMsg(last_event.res_id, last_event.info);
			msg.conn_info = last_event.conn_info;
			msg.flags = last_event.flags | 8;
			msg.reflected_to = reflect ? client : null;
			deliver(msg, false);
		}
	}

	public void refresh_profile_list() {
		ProfileList list = new ProfileList();
		// Files are sorted by path, so the list, and the profile picker showing it, is
		// alphabetical. A file that cannot be read is logged and skipped.
		File[] files = getFilesDir().listFiles();
		Arrays.sort(files);
		for (File f : files) {
			try {
				if (f.getName().endsWith(".ovpn")) {
					// The profile name is the file name without .ovpn; for example, hk.ovpn gives
					// hk.
					list.add(new Profile(f.getName().replaceFirst("\\.ovpn$", ""), read(f)));
				}
			} catch (IOException e) {
				Log.e(TAG, "cannot read " + f, e);
			}
		}
		// A new list is swapped in, so lists already handed out keep their old contents.
		profiles = list;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private void import_profile(String path) {
		File src = new File(path);
		// replaceFirst strips only a trailing .ovpn, so notes.txt keeps its full name.
		String name = src.getName().replaceFirst("\\.ovpn$", "");
		EventMsg msg;
		try {
			String text = read(src);
			// Wrapping the text in Profile adds the leading newline, so a remote directive on the
			// first line is found too. A file without one gets the failure message.
			if (!new Profile(name, text).text.contains("\nremote ")) {
				throw new IOException("not a profile: no remote line");
			}
			// Saves a copy in the files folder, replacing any profile of the same name.
			Files.write(new File(getFilesDir(), name + ".ovpn").toPath(), text.getBytes(StandardCharsets.UTF_8));
			refresh_profile_list();
			msg = new EventMsg(R.string.profile_import_success, name);
			msg.profile_override = name;
		} catch (IOException e) {
			Log.e(TAG, "import failed", e);
			msg = new EventMsg(R.string.profile_import_failed, src.getName());
		}
		// Kept so a screen that binds later can fetch the result once; post with no core delivers
		// it to current clients without touching last_event.
		last_event_prof_manage = msg;
		post(null, msg);
	}

	private void connect(Intent intent) {
		String name = intent.getStringExtra(PREFIX + "PROFILE");
		String username = intent.getStringExtra(PREFIX + "USERNAME");
		// Rereads the files, so a profile deleted or rewritten since the last refresh is seen.
		refresh_profile_list();
		Profile prof = profiles.get_profile_by_name(name);
		if (prof == null) {
			post(null, new EventMsg(R.string.profile_not_found, name));
			return;
		}
		// These checks run before any running core is stopped, so a refused request leaves the
		// current session alone.
		if (!prof.get_autologin() && TextUtils.isEmpty(username)) {
			post(null, new EventMsg(R.string.need_creds_error, ""));
			return;
		}
		// A profile with a dev tap line is refused before anything starts.
		if (prof.text.contains("\ndev tap")) {
			post(null, new EventMsg(R.string.tap_not_supported, ""));
			return;
		}
		// The old core is only stopped here. Once core points to the new one, the old core's late
		// events and its end runnable no longer match it and are ignored.
		if (core != null) {
			core.stop();
		}
		current = prof;
		// Taken from the first attached activity; null when none is attached.
		configure_intent = clients.isEmpty() ? null : clients.get(0).get_configure_intent(0);
		// A one-element array, so the callback lambda can refer to the core it is being passed to,
		// which is created only after the lambda.
		final VpnCore[] c = new VpnCore[1];
		c[0] = new VpnCore(prof.text, intent.getStringExtra(PREFIX + "PROTO"), intent.getStringExtra(PREFIX + "CONN_TIMEOUT"),
				username, intent.getStringExtra(PREFIX + "PASSWORD"), (event, info) -> {
			// On CONNECTED the tunnel is built from conn_info. If that fails, the core is stopped
			// and the error takes the place of the CONNECTED event.
			if (event.equals("CONNECTED") && !establish_tun(c[0])) {
				c[0].stop();
				post(c[0], new EventMsg(R.string.tun_iface_create, ""));
				return;
			}
			// The event name picks the string resource; for example, CONNECTED looks up
			// R.string.connected. An unknown name gives 0.
			EventMsg msg = new EventMsg(getResources().getIdentifier(event.toLowerCase(Locale.ROOT), "string", getPackageName()), info);
			msg.conn_info = c[0].conn_info;
			post(c[0], msg);
		});
		core = c[0];
		// Posted with the new core as its source, so it becomes last_event.
		post(c[0], new EventMsg(R.string.core_thread_active, ""));
		new Thread(() -> {
			c[0].run();
			// Runs on the main thread and only if no newer connect replaced this core, so an old
			// core's end cannot close the new tunnel.
			handler.post(() -> {
				if (core == c[0]) {
					close_tun();
					core = null;
					// Kept as last_event, so clients that ask later see that the session ended.
					deliver(new EventMsg(R.string.core_thread_inactive, ""), true);
				}
			});
		}, "OpenVPNCore").start();
	}

	private synchronized void close_tun() {
		try {
			if (tun != null) {
				tun.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "tun close", e);
		}
		tun = null;
	}

	private synchronized boolean establish_tun(VpnCore c) {
		// Closes any previous tunnel first, so the field never drops an open descriptor.
		close_tun();
		try {
			Builder builder = new Builder()
					.setSession(current.get_name())
					.setConfigureIntent(configure_intent)
					.addAddress(InetAddress.getByName(c.conn_info.vpn_ip), 24)
					.addRoute(InetAddress.getByAddress(new byte[4]), 0);
			SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
			// With the white list on, only the saved packages use the VPN; an empty set adds none,
			// and then all apps use it. A saved package that is no longer installed throws, and
			// the catch below logs it, so no tunnel is built.
			if (setting.getBoolean("white_list", false)) {
				for (String app : setting.getStringSet("apps", Collections.<String>emptySet())) {
					builder.addAllowedApplication(app);
				}
			}
			tun = builder.establish();
		} catch (Exception e) {
			Log.e(TAG, "tun", e);
		}
		// establish returns null when the app has no VPN consent; that case or an exception gives
		// false.
		return tun != null;
	}

	// a core's events are kept as the last event; those of a core that is no longer the current one are dropped
	private void post(final VpnCore from, final EventMsg msg) {
		// The source check runs when the runnable executes, not when it is queued, so an event
		// queued before a newer connect is still dropped.
		handler.post(() -> {
			if (from == null || from == core) {
				deliver(msg, from != null);
			}
		});
	}

	private void deliver(EventMsg msg, boolean keep) {
		if (keep) {
			last_event = msg;
		}
		// Iterates over a copy, so a client that detaches inside event() does not disturb the
		// loop.
		for (OpenVPNBaseActivity client : new ArrayList<>(clients)) {
			client.event(msg);
		}
	}
}
