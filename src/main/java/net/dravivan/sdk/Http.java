/*
 * Sends JSON requests to the SDK's server over HttpURLConnection and returns the parsed reply, or
 * null on any non-200 status or any exception, since every failure is swallowed. Both get and exec
 * attach a bearer token from AppC when one is set, then read the body as UTF-8. When a 200 reply's
 * "result" is "notExists", they pass the reply's "token" to AppC.reset before returning the reply.
 */
package net.dravivan.sdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class Http {

	/**
	 * Compared against the "result" field of every 200 reply.
	 */
	private static final String _RESULT_NOT_EXISTS = "notExists";

	private static final String _GET = "GET";
	private static final String _POST = "POST";
	private static final String _PUT = "PUT";
	private static final String _PATCH = "PATCH";

	/**
	 * Sixty seconds, used as both the connect and the read timeout. Each limit applies on its own.
	 */
	private static final int TIMEOUT = 60 * 1000;

	private Http() {
	}

	static JSONObject get(String uri) {
		String token = AppC.getToken();
		HttpURLConnection conn = null;
		try {
			URL url = new URL(uri);
			conn = (HttpURLConnection) url.openConnection();
			// With an empty token the Authorization header is left off entirely.
			if (!token.isEmpty()) {
				conn.setRequestProperty("Authorization", "Bearer " + token);
			}
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestMethod(_GET);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.connect();

			// Any other status, including other 2xx codes, falls through to the null return at the
			// end.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String s;
				// readLine drops line breaks, so a multi-line body is joined without separators;
				// JSON parsing still works because breaks outside strings are only whitespace.
				while ((s = reader.readLine()) != null) {
					sb.append(s);
				}
				reader.close();

				JSONObject json = new JSONObject(sb.toString());
				// getString throws when "result" is absent, so a 200 reply without it still ends
				// in null.
				if (_RESULT_NOT_EXISTS.equals(json.getString("result"))) {
					AppC.reset(json.getString("token"));
				}
				return json;
			}
		} catch (Exception e) {
			// nop
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
					// nop
				}
			}
		}
		return null;
	}

	public static JSONObject post(String uri, JSONObject params) {
		// A null params is sent as an empty object, "{}".
		return exec(_POST, uri, params != null ? params : new JSONObject());
	}

	static JSONObject put(String uri, JSONObject params) {
		return exec(_PUT, uri, params != null ? params : new JSONObject());
	}

	/**
	 * Same steps as get, except the JSON body is written before the response code is read.
	 */
	private static JSONObject exec(String type, String uri, JSONObject params) {
		String token = AppC.getToken();
		HttpURLConnection conn = null;
		try {
			URL url = new URL(uri);
			conn = (HttpURLConnection) url.openConnection();
			if (!token.isEmpty()) {
				conn.setRequestProperty("Authorization", "Bearer " + token);
			}
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestMethod(type);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.connect();

			PrintStream out = new PrintStream(conn.getOutputStream());
			out.print(params.toString());
			out.close();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String s;
				while ((s = reader.readLine()) != null) {
					sb.append(s);
				}
				reader.close();

				JSONObject json = new JSONObject(sb.toString());
				if (_RESULT_NOT_EXISTS.equals(json.getString("result"))) {
					AppC.reset(json.getString("token"));
				}
				return json;
			}
		} catch (Exception e) {
			// nop
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
					// nop
				}
			}
		}
		return null;
	}


}
