/*
 * Runs the ping command synchronously, reading its combined output line by line and keeping the
 * time of the last matching reply. It blocks the caller until ping exits, bounded by timeout_s
 * seconds.
 */
package net.soldemex.openvpn;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Runs the system's ping; getPingTime() is the last reply's time, e.g. "12.3ms", or null without a reply.
public class PingNet {
	/**
	 * Matches both "time=12.3 ms" and "time=12.3ms"; the optional space covers the two forms.
	 */
	private static final Pattern TIME = Pattern.compile("time=([0-9.]+) ?ms");
	private String ping_time;

	public static PingNet ping(String ip, int count, int timeout_s) {
		PingNet result = new PingNet();
		try {
			// Stderr is merged, so one reader drains all output. -c sets the reply count and -w
			// limits the whole run to timeout_s seconds.
			Process process = new ProcessBuilder("ping", "-c", "" + count, "-w", "" + timeout_s, ip).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line; (line = reader.readLine()) != null; ) {
				Matcher m = TIME.matcher(line);
				if (m.find()) {
					result.ping_time = m.group(1) + "ms";
				}
			}
			process.waitFor();
		} catch (Exception e) {
			Log.e("PingNet", "ping " + ip, e);
		}
		return result;
	}

	public String getPingTime() {
		return ping_time;
	}
}
