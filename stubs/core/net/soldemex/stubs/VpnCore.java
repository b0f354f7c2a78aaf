/*
 * Stand-in for the OpenVPN client core, a native library that no registry serves. It reads the profile's
 * "remote host port [proto]" and "proto" lines and talks to the stub VPN endpoint (StubServers) over UDP or
 * TCP: "AUTH user password" -> "OK vpn-ip" | "AUTH_FAILED", then "PING user" -> "PONG" each second, "BYE".
 * It retries until conn_timeout and reports events by name and the bytes it really sent and received.
 */
package net.soldemex.stubs;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Unlike the OpenVPN client core, which runs the OpenVPN protocol over TLS and carries IP packets
 * through the tunnel, this stub only trades plain-text lines with the stub endpoint and carries no
 * traffic. Its bytes_in and bytes_out therefore count just those lines, the UTF-8 bytes it sent
 * and the received characters plus one per reply.
 */
public class VpnCore implements Runnable {
	public interface Listener {
		void event(String name, String info);
	}

	public static class ConnectionInfo {
		public String server_ip;
		public String vpn_ip;

		public String getServerIp() {
			return server_ip;
		}
	}

	public volatile long bytes_in;
	public volatile long bytes_out;
	public volatile ConnectionInfo conn_info;
	private final String profile, proto_override, username, password;
	private final int timeout_ms;
	private final Listener listener;
	private volatile boolean stopped;
	private Socket tcp;
	private BufferedReader tcp_in;
	private DatagramSocket udp;

	public VpnCore(String profile, String proto_override, String conn_timeout, String username, String password, Listener listener) {
		this.profile = profile;
		this.proto_override = proto_override;
		this.timeout_ms = 1000 * Integer.parseInt(conn_timeout == null ? "30" : conn_timeout);
		this.username = username;
		this.password = password;
		this.listener = listener;
	}

	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	public void run() {
		String host = null, port = "1194", proto = "udp";
		for (String line : profile.split("\n")) {
			String[] w = line.trim().split("\\s+");
			if (w[0].equals("proto") && w.length > 1) {
				proto = w[1];
			} else if (w[0].equals("remote") && w.length > 1) {
				host = w[1];
				port = w.length > 2 ? w[2] : port;
				proto = w.length > 3 ? w[3] : proto;
			}
		}
		if (proto_override != null && (proto_override.equals("udp") || proto_override.equals("tcp"))) {
			proto = proto_override;
		}
		long deadline = System.currentTimeMillis() + timeout_ms;
		String reply = null;
		while (reply == null && !stopped) {
			try {
				listener.event("RESOLVE", host);
				InetAddress address = InetAddress.getByName(host);
				listener.event("WAIT", "");
				int left = (int) Math.max(1, Math.min(2000, deadline - System.currentTimeMillis()));
				if (proto.startsWith("tcp")) {
					tcp = new Socket();
					tcp.connect(new InetSocketAddress(address, Integer.parseInt(port)), left);
					tcp.setSoTimeout(left);
					tcp_in = new BufferedReader(new InputStreamReader(tcp.getInputStream(), StandardCharsets.UTF_8));
				} else {
					udp = new DatagramSocket();
					udp.connect(address, Integer.parseInt(port));
					udp.setSoTimeout(left);
				}
				listener.event("CONNECTING", proto);
				reply = exchange("AUTH " + username + " " + password);
				conn_info = new ConnectionInfo();
				conn_info.server_ip = address.getHostAddress();
			} catch (IOException e) {
				close();
				if (System.currentTimeMillis() >= deadline) {
					listener.event("CONNECTION_TIMEOUT", "");
					stopped = true;
				} else {
					pause(1000);
				}
			}
		}
		if (reply != null && !reply.startsWith("OK ")) {
			listener.event("AUTH_FAILED", reply.substring("AUTH_FAILED".length()).trim());
		} else if (reply != null) {
			listener.event("GET_CONFIG", "");
			conn_info.vpn_ip = reply.substring(3).trim();
			listener.event("ASSIGN_IP", conn_info.vpn_ip);
			listener.event("CONNECTED", conn_info.server_ip);
			try {
				if (tcp != null) {
					tcp.setSoTimeout(5000);
				} else {
					udp.setSoTimeout(5000);
				}
				while (!stopped) {
					pause(1000);
					exchange(stopped ? "BYE" : "PING " + username);
				}
			} catch (IOException e) {
				if (!stopped) {
					listener.event("TRANSPORT_ERROR", "transport error: " + e.getMessage());
				}
			}
		}
		close();
		listener.event("DISCONNECTED", "");
	}

	private String exchange(String line) throws IOException {
		byte[] out = (line + "\n").getBytes(StandardCharsets.UTF_8);
		String reply;
		if (tcp != null) {
			tcp.getOutputStream().write(out);
			reply = tcp_in.readLine();
			if (reply == null) {
				throw new EOFException("closed by the server");
			}
		} else {
			udp.send(new DatagramPacket(out, out.length));
			DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
			udp.receive(packet);
			reply = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
		}
		bytes_out += out.length;
		bytes_in += reply.length() + 1;
		return reply;
	}

	private synchronized void pause(long ms) {
		try {
			if (!stopped) {
				wait(ms);
			}
		} catch (InterruptedException e) {
			stopped = true;
		}
	}

	private void close() {
		try {
			if (tcp != null) {
				tcp.close();
			}
		} catch (IOException e) {
			// already closed
		}
		if (udp != null) {
			udp.close();
		}
		tcp = null;
		udp = null;
	}
}
