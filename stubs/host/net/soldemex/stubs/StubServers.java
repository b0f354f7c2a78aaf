/*
 * Stand-in for the servers the app talks to, which can't be had here: the account HTTP API behind
 * R.string.url_info (GET /api/info?username=&password= -> JSON status, version, bl, sy) and the VPN
 * endpoint that the core stand-in (stubs/core) connects to, over UDP and TCP on one port.
 * Both read one accounts file: "version V" and lines "user password bytes-left|NO_LIMIT paid-until".
 * Run: java stubs/host/net/soldemex/stubs/StubServers.java stubs/accounts.txt [http-port vpn-port]
 */
package net.soldemex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServers {
	public static volatile String last_proto;
	private final Map<String, String[]> accounts = new LinkedHashMap<>();
	private final Map<String, Long> used = new ConcurrentHashMap<>();
	private String version = "0";
	private HttpServer http;
	private ServerSocket tcp;
	private DatagramSocket udp;

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), args.length > 2 ? Integer.parseInt(args[1]) : 8880, args.length > 2 ? Integer.parseInt(args[2]) : 1194);
	}

	public static StubServers start(File file, int http_port, int vpn_port) throws IOException {
		final StubServers s = new StubServers();
		for (String line : Files.readAllLines(file.toPath())) {
			String[] w = line.trim().split("\\s+");
			if (w[0].equals("version")) {
				s.version = w[1];
			} else if (w.length == 4) {
				s.accounts.put(w[0], w);
			}
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		s.http = HttpServer.create(new InetSocketAddress(loopback, http_port), 0);
		s.http.createContext("/api/info", s::info);
		s.http.start();
		s.tcp = new ServerSocket();
		s.tcp.setReuseAddress(true);
		s.tcp.bind(new InetSocketAddress(loopback, vpn_port));
		s.udp = new DatagramSocket(vpn_port, loopback);
		daemon(() -> {
			while (true) {
				Socket client = s.tcp.accept();
				daemon(() -> {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
					OutputStream out = client.getOutputStream();
					for (String line; (line = in.readLine()) != null; ) {
						out.write((s.answer(line, "tcp") + "\n").getBytes(StandardCharsets.UTF_8));
					}
					client.close();
				});
			}
		});
		daemon(() -> {
			while (true) {
				DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
				s.udp.receive(p);
				byte[] reply = s.answer(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), "udp").getBytes(StandardCharsets.UTF_8);
				s.udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			}
		});
		return s;
	}

	public void stop() throws IOException {
		http.stop(0);
		tcp.close();
		udp.close();
	}

	interface Loop {
		void run() throws IOException;
	}

	private static void daemon(Loop loop) {
		Thread t = new Thread(() -> {
			try {
				loop.run();
			} catch (IOException e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private String[] account(String user, String password) {
		String[] a = accounts.get(user);
		return a != null && a[1].equals(password) ? a : null;
	}

	private String answer(String line, String proto) {
		String[] w = Arrays.copyOf(line.trim().split(" "), 3);
		switch (w[0]) {
		case "AUTH":
			last_proto = proto;
			String[] a = account(w[1], w[2]);
			return a == null ? "AUTH_FAILED" : "OK 10.8.0." + (2 + new ArrayList<>(accounts.keySet()).indexOf(a[0]));
		case "PING":
			used.merge(String.valueOf(w[1]), (long) line.trim().length() + 6, Long::sum);
			return "PONG";
		default:
			return "BYE";
		}
	}

	private void info(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
			String[] p = kv.split("=", 2);
			q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
		}
		String[] a = account(q.get("username"), q.get("password"));
		String bl = "0", sy = "0";
		if (a != null) {
			bl = a[2].equals("NO_LIMIT") ? a[2] : "" + Math.max(0, Long.parseLong(a[2]) - used.getOrDefault(a[0], 0L));
			sy = "" + Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(a[3])));
		}
		byte[] body = String.format("{\"status\":\"%s\",\"version\":\"%s\",\"bl\":\"%s\",\"sy\":\"%s\"}",
				a == null ? "fail" : "ok", version, bl, sy).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
