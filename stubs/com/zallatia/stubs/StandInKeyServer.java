// Stands in for the remote key server that RemoteKeyInjectionTask asks over HTTP: a JDK HttpServer on loopback that
// answers the GET steps under RKI_URL and the Kiosk III POSTs to SRKI_URL from what the reader sent it.
package com.zallatia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StandInKeyServer {
	private HttpServer _server;
	private String _base;
	private final Set<String> _refused = new HashSet<String>();
	/** Expected reader answer (hex of its step byte and SHA-256) -> serial number it was handed out for. */
	private final Map<String, String> _expected = new HashMap<String, String>();

	/** Starts the server on 127.0.0.1 and a free port; returns the URL for IDT_Device.device_setRKI_URL. */
	public String start() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/rki/", this::handleStep);
		_server.createContext("/srki", this::handleKiosk);
		_server.start();
		_base = "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
		return _base + "rki/";
	}

	/** The URL for IDT_Device.device_setSymmetric_RKI_URL (Kiosk III). */
	public String srkiUrl() {
		return _base + "srki";
	}

	public void stop() {
		_server.stop(0);
	}

	/** Makes a step answer "Fail": "authorize", "step1", "step2", "step3" (Kiosk III: IDTECH0n is "step"+n). */
	public synchronized void refuse(String step) {
		_refused.add(step);
	}

	/** GET authorize/{sn}/{fw}, step1/{a}, step2/{sn}/{a}, step3/{sn}/{a}; a = hex of the reader's answer. */
	private synchronized void handleStep(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().substring("/rki/".length()).split("/");
		String step = p[0];
		if(!step.matches("authorize|step[123]") || p.length != (step.equals("step1") ? 2 : 3)) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		String name = step.equals("authorize") ? "Authorize" : "Step " + step.substring(step.length() - 1);
		String sn = step.equals("step1") ? null : p[1];
		String field = null, value = null, error = null;
		if(_refused.contains(step))
			error = "01";	// refused
		else if(step.equals("authorize")) {
			field = "Command";
			value = keyCommand(1, p[1], p[2]);
		}
		else {
			// the reader's answer must be ACK <step> <SHA-256 of the data it was handed>
			byte[] data = answerData(hexToBytes(p[p.length - 1]));
			String key = data == null || data.length < 33 ? null : bytesToHex(Arrays.copyOf(data, 33));
			String owner = key == null ? null : _expected.remove(key);
			if(owner == null || (sn != null && !sn.equalsIgnoreCase(owner)))
				error = "02";	// not the answer to what this server handed out
			else if(step.equals("step3")) {
				field = "Mac Result";
				value = bytesToHex(Arrays.copyOfRange(data, 33, data.length));	// the reader's KSN
			}
			else {
				int next = step.equals("step1") ? 2 : 3;
				field = "Command" + (next + 2);
				value = keyCommand(next, owner, p[p.length - 1]);
			}
		}
		// with the trailing commas the task expects from the server and strips
		String body = "{\"" + name + "\":{\"Result\":\"" + (error == null ? "Success" : "Fail") + "\",\""
				+ (error == null ? field : "Error Code: ") + "\":\"" + (error == null ? value : error) + "\",    },}";
		reply(ex, body.getBytes(StandardCharsets.UTF_8));
	}

	/** POST "IDTECH0n" + sn (10 ASCII characters) + hex; answers "IDTECH0n:Y" + payload hex + "\n" ('N' when refused). */
	private synchronized void handleKiosk(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String head = body.length() >= 18 ? body.substring(0, 8) : "";
		int n = head.startsWith("IDTECH0") ? head.charAt(7) - '0' : 0;
		boolean ok = n >= 1 && n <= 3 && !_refused.contains("step" + n);
		String payload = "";
		if(ok && n == 1)	// server bytes for 90/23, from the serial number and firmware
			payload = bytesToHex(derive("K1/" + body.substring(8), 42));
		else if(ok && n == 2)	// server bytes for 90/24, from the serial number and the reader's 90/23 answer
			payload = bytesToHex(derive("K2/" + body.substring(8), 32));
		reply(ex, (head + ":" + (ok ? "Y" : "N") + payload + "\n").getBytes(StandardCharsets.US_ASCII));
	}

	/** The NGA frame 02 LL LH 7A step key LRC SUM 03 whose key comes from sn and what was sent; remembers the answer. */
	private String keyCommand(int step, String sn, String sent) {
		byte[] key = derive(step + "/" + sn.toUpperCase() + "/" + sent.toUpperCase(), 16);
		byte[] payload = new byte[key.length + 2];
		payload[0] = 0x7A;
		payload[1] = (byte)step;
		System.arraycopy(key, 0, payload, 2, key.length);
		byte[] answer = new byte[33];
		answer[0] = (byte)step;
		System.arraycopy(sha256(key), 0, answer, 1, 32);
		_expected.put(bytesToHex(answer), sn);
		byte[] frame = new byte[payload.length + 6];
		frame[0] = 0x02;
		frame[1] = (byte)payload.length;
		frame[2] = (byte)(payload.length >> 8);
		System.arraycopy(payload, 0, frame, 3, payload.length);
		byte lrc = 0, sum = 0;
		for(byte b : payload) {
			lrc ^= b;
			sum += b;
		}
		frame[frame.length - 3] = lrc;
		frame[frame.length - 2] = sum;
		frame[frame.length - 1] = 0x03;
		return bytesToHex(frame);
	}

	/** The data of the first ACK NGA reply frame (02 LL LH 06 data LRC SUM 03) in the bytes, or null. */
	private static byte[] answerData(byte[] b) {
		for(int i = 0; b != null && i + 7 <= b.length; i++) {
			int len = (b[i + 1] & 0xFF) | ((b[i + 2] & 0xFF) << 8);
			int end = i + len + 6;
			if(b[i] == 0x02 && len >= 1 && end <= b.length && b[end - 1] == 0x03 && b[i + 3] == 0x06)
				return Arrays.copyOfRange(b, i + 4, i + 3 + len);
		}
		return null;
	}

	/** len bytes drawn from SHA-256 of the seed and a counter. */
	private static byte[] derive(String seed, int len) {
		byte[] out = new byte[len];
		for(int i = 0; i < len; i += 32) {
			byte[] h = sha256((seed + "#" + i).getBytes(StandardCharsets.UTF_8));
			System.arraycopy(h, 0, out, i, Math.min(32, len - i));
		}
		return out;
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hexToBytes(String hex) {
		if(hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*"))
			return null;
		byte[] b = new byte[hex.length() / 2];
		for(int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static String bytesToHex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for(byte x : b)
			s.append(String.format("%02X", x));
		return s.toString();
	}

	private static void reply(HttpExchange ex, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try(OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
