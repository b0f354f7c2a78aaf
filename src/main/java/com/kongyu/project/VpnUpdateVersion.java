/*
 * Static helpers for the main screen. They read the installed version name, run a background
 * update check that shows a dialog when the server reports a higher dotted version, drive a
 * once-per-second connection timer, and play a notification beep. startTimer and setConnectTime
 * share the static connect_time. Until setConnectTime(true) has run, the timer shows only zeros.
 */
package com.kongyu.project;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.JsonParser;

import net.soldemex.openvpn.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Scanner;

public class VpnUpdateVersion {
	private static final String TAG = "VpnUpdateVersion";
	/**
	 * Elapsed-realtime milliseconds at which the current connection began, or -1 while
	 * disconnected.
	 */
	private static long connect_time = -1;

	public static String get_version_name(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty name makes is_newer parse "", which throws; the catch in show then logs the
			// failure and shows no dialog.
			return "";
		}
	}

	// asks the account server for the current version; a newer one than the app's gets a dialog
	public static void show(final Activity activity, String user, String pass) {
		// Fills the url_info template's placeholders. User and password are URI-encoded so that
		// characters such as & or spaces stay inside their query values.
		final String url = activity.getString(R.string.url_info).replace(":server_host", activity.getString(R.string.server_host))
				.replace(":username", Uri.encode(user)).replace(":password", Uri.encode(pass)).replace(":agent", activity.getString(R.string.agent));
		// The request runs off the main thread, and only the dialog is posted back with
		// runOnUiThread.
		new Thread(() -> {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(8000);
				// The \A delimiter makes next() return the whole body as one token; an empty body
				// throws and is logged below.
				String body = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
				// Expects a JSON object with a "version" string; a missing key or any other shape
				// throws and ends in the log below.
				String version = JsonParser.parseString(body).getAsJsonObject().get("version").getAsString();
				if (is_newer(version, get_version_name(activity))) {
					activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle("发现新版本")
							.setMessage("新版本 " + version + " 已发布，请更新。").setPositiveButton("确定", null).show());
				}
			} catch (Exception e) {
				Log.w(TAG, "update check failed", e);
			} finally {
				if (conn != null) conn.disconnect();
			}
		}).start();
	}

	/**
	 * Compares the dotted versions part by part as integers, padding the shorter one with zeros.
	 * For example, "1.10" against "1.9" compares 10 with 9 and returns true, while "1.0" against
	 * "1" compares 0 with the padding 0 and returns false. A part that is not a number throws
	 * NumberFormatException.
	 */
	private static boolean is_newer(String version, String current) {
		String[] a = version.split("\\."), b = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int d = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
			if (d != 0) {
				return d > 0;
			}
		}
		return false;
	}

	// shows HH:mm:ss since setConnectTime(true), every second
	public static void startTimer(final TextView view) {
		// A Handler created without a looper argument binds to the calling thread's looper, so
		// this must be called on a thread that has one.
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				// For example, 3725 s elapsed prints 01:02:05: 3725/3600 = 1, 3725/60 % 60 = 2,
				// and 3725 % 60 = 5.
				long s = connect_time < 0 ? 0 : (SystemClock.elapsedRealtime() - connect_time) / 1000;
				view.setText(String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
				// Reschedules itself each second for as long as the looper runs.
				handler.postDelayed(this, 1000);
			}
		});
	}

	public static void setConnectTime(boolean connected) {
		if (!connected) {
			connect_time = -1;
		} else if (connect_time < 0) {
			// Only the first true after a false records a start, so repeated connected reports
			// keep counting from the original moment.
			connect_time = SystemClock.elapsedRealtime();
		}
	}

	public static void beep(Context context) {
		// Plays a 200 ms beep at volume 100 on the notification stream.
		new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).startTone(ToneGenerator.TONE_PROP_BEEP, 200);
	}
}
