/*
 * A stand-in for the tracking servers, used by the tests and the example only.
 * It is not shipped in the jar.
 */
package com.kochava.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TrackingServer {

	private final HttpServer server;
	private final ExecutorService executor = Executors.newFixedThreadPool(4);
	private final List<String> paths = new ArrayList<>();
	private final List<JSONObject> bodies = new ArrayList<>();
	private JSONObject initConfig;
	private int failures;

	private TrackingServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		try {
			initConfig = new JSONObject("{\"kvinit_staleness\":2592000,\"session_tracking\":true,"
					+ "\"crash_reporting\":false,\"push\":false}");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts a server on 127.0.0.1 on a free port. */
	public static TrackingServer start() throws IOException {
		TrackingServer s = new TrackingServer();
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public synchronized void setInitConfig(JSONObject config) {
		initConfig = config;
	}

	/** The next n requests, on any path, get HTTP 500 and are not recorded. */
	public synchronized void failNext(int n) {
		failures = n;
	}

	/** Bodies received on the given path, in arrival order. */
	public synchronized List<JSONObject> received(String path) {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < bodies.size(); i++) {
			if (paths.get(i).equals(path)) out.add(bodies.get(i));
		}
		return out;
	}

	/** All bodies received, on any path, in arrival order. */
	public synchronized List<JSONObject> received() {
		return new ArrayList<>(bodies);
	}

	/** The first received body whose "action" is the given one, waiting for it if need be; null on timeout. */
	public synchronized JSONObject awaitAction(String action, long timeoutMs) throws InterruptedException {
		List<JSONObject> found = awaitCount(action, 1, timeoutMs);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The received bodies whose "action" is the given one, once n of them are here or the time is up. */
	public synchronized List<JSONObject> awaitCount(String action, int n, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject body : bodies) {
				if (action.equals(body.optString("action", null))) found.add(body);
			}
			long left = end - System.currentTimeMillis();
			if (found.size() >= n || left <= 0) return found;
			wait(left);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String answer;
		try {
			String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
			synchronized (this) {
				if (!path.equals("/track/kvinit") && !path.equals("/track/json") && !path.equals("/track/kvquery")
						&& !path.equals("/token/add") && !path.equals("/token/remove")) {
					status = 404;
					answer = "{\"success\":\"0\"}";
				} else if (failures > 0) {
					failures--;
					status = 500;
					answer = "{\"success\":\"0\"}";
				} else {
					JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
					paths.add(path);
					bodies.add(body);
					notifyAll();
					JSONObject reply = new JSONObject().put("success", "1");
					if (path.equals("/track/kvinit")) reply.put("config", initConfig);
					if (path.equals("/track/kvquery")) {
						reply.put("data", new JSONObject().put("attribution", attribution(body.optString("kochava_device_id"))));
					}
					answer = reply.toString();
				}
			}
		} catch (JSONException e) {
			status = 400;
			answer = "{\"success\":\"0\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Attribution worked out from the last install received for the device: its referrer, or organic. */
	private JSONObject attribution(String deviceId) throws JSONException {
		JSONObject install = null;
		for (JSONObject body : bodies) {
			if ("install".equals(body.optString("action")) && deviceId.equals(body.optString("kochava_device_id"))) {
				install = body;
			}
		}
		JSONObject data = install == null ? null : install.optJSONObject("data");
		String referrer = "";
		if (data != null) {
			JSONObject installReferrer = data.optJSONObject("install_referrer");
			referrer = installReferrer != null ? installReferrer.optString("referrer") : "";
			if (referrer.isEmpty()) referrer = data.optString("legacy_referrer");
		}
		if (referrer.isEmpty()) return new JSONObject().put("attribution", "false").put("network", "organic");
		String source = "";
		String campaign = "";
		for (String pair : referrer.split("&")) {
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (key.equals("utm_source")) source = value;
			if (key.equals("utm_campaign")) campaign = value;
		}
		return new JSONObject().put("attribution", "true").put("network", source)
				.put("campaign", campaign).put("referrer", referrer);
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
