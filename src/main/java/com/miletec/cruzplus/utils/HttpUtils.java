/*
 * Performs one-shot HTTP GET and POST requests and returns the whole response body as a string,
 * throwing IOException for any status other than 200. Each overload without a props argument
 * delegates with null, which means the default connect timeout and no extra headers. Both request
 * methods open the connection and apply fixed headers. They then apply caller headers from props,
 * so those can replace the defaults, and read the body line by line. The connection is
 * disconnected after every call, successful or not, and keep-alive is switched off JVM-wide before
 * each request.
 */
package com.miletec.cruzplus.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtils {
	/**
	 * Default connect timeout in milliseconds (8000), used when props is null or has no
	 * "socket.timeout" entry.
	 */
	public static final int CONNECTION_TIMEOUT = 8 * 1000;

	public static String requestSimpleHttpGet(String toURL) throws IOException {
		return requestSimpleHttpGet( toURL, null );
	}
	
	public static String requestSimpleHttpGet(String toURL, JSONObject props ) throws IOException {
		HttpURLConnection con = null;
		// This is a system property, so it disables keep-alive for every HttpURLConnection in the
		// JVM, not only this one.
		System.setProperty( "http.keepAlive", "false" );

		try {
			URL url = new URL(toURL);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			// Only the connect phase is bounded; no read timeout is set, so a server that accepts
			// the connection but never answers can block getResponseCode or readLine.
			con.setConnectTimeout( props != null ? props.optInt("socket.timeout", CONNECTION_TIMEOUT) : CONNECTION_TIMEOUT);
			con.setDoInput(true);
			con.setUseCaches(false); // no-cache
			con.setAllowUserInteraction(true);
			con.setRequestProperty("Cache-Control", "no-cache");
			
			// props may carry a "headers" array of objects with "name", "value" and an optional
			// "settype"; these are applied after the defaults, so a header named Cache-Control
			// replaces the one set above.
			if ( props != null ) {
				JSONArray hArray = props.optJSONArray("headers");
				if (hArray != null) {
					for (int i = 0; i < hArray.length(); i++) {
						JSONObject entry = hArray.optJSONObject(i);
						if (entry == null) {
							// The first element that is not a JSON object ends header processing,
							// so the entries after it are ignored.
							break;
						}

						String name = entry.optString("name", null);
						String value = entry.optString("value", null);
						if (name == null || value == null) {
							// An entry lacking a name or value is skipped, and processing moves on
							// to the next entry.
							continue;
						}

						String settype = entry.optString("settype", "set");
						// "append" adds another value under the same header name; any other
						// settype, or none, replaces the existing values.
						if (settype.equals("append")) {
							con.addRequestProperty(name, value);
						} else {
							con.setRequestProperty(name, value);
						}
					}
				}
			}
			
			int resCode = con.getResponseCode();
			// Only 200 counts as success; a 204 or a redirect, for example, surfaces as
			// IOException "bad res: 204".
			if ( resCode != HttpURLConnection.HTTP_OK  ) {
				throw new IOException("bad res: " + resCode);
			}

			InputStream in_s = con.getInputStream();
			InputStreamReader reader = new InputStreamReader(in_s);
			BufferedReader in = new BufferedReader(reader);
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				// Each line is trimmed and re-terminated with CRLF, so a body "a\n  b" comes back
				// as "a\r\nb\r\n" and an empty body as an empty string.
				while( (line = in.readLine()) != null )
					sb.append(line.trim()).append("\r\n");
				return sb.toString();
			} finally {
				try {
					in.close();
				} catch (IOException e) {}
				sb.setLength(0);
				try {
					reader.close();
				} catch (IOException e) {}
				try {
					in_s.close();
				} catch (IOException e) {}
			}

		} catch (MalformedURLException e) {
			throw new IOException("malform: " + toURL );
		} finally {
			try {
				// con is still null when the URL fails to parse; the exception that follows is
				// swallowed here, so the "malform" IOException is what propagates.
				con.disconnect();
			} catch (Exception e) {}

		}
	}
	
	public static String requestSimpleHttpPost(String toURL, String doc) throws IOException {
		return requestSimpleHttpPost( toURL, doc, null );
	}
	
	public static String requestSimpleHttpPost(String toURL, String doc, JSONObject props ) throws IOException {
		System.setProperty( "http.keepAlive", "false");
		HttpURLConnection con = null;
		OutputStream out = null;
		try {
			URL url = new URL(toURL);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setConnectTimeout( props != null ? props.optInt("socket.timeout", CONNECTION_TIMEOUT) : CONNECTION_TIMEOUT);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false); // no-cache
			con.setAllowUserInteraction(true);
			con.setRequestProperty("Cache-Control", "no-cache"); // HTTP 1.1
			// The form-encoded content type and the empty Accept-Encoding below are only defaults;
			// caller headers applied afterwards can override both.
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			con.setRequestProperty("Accept-Encoding", "");
			
			if ( props != null ) {
				JSONArray hArray = props.optJSONArray("headers");
				if (hArray != null) {
					for (int i = 0; i < hArray.length(); i++) {
						JSONObject entry = hArray.optJSONObject(i);
						if (entry == null) {
							break;
						}

						String name = entry.optString("name", null);
						String value = entry.optString("value", null);
						if (name == null || value == null) {
							continue;
						}

						String settype = entry.optString("settype", "set");
						if (settype.equals("append")) {
							con.addRequestProperty(name, value);
						} else {
							con.setRequestProperty(name, value);
						}
					}
				}
			}
			
			// All headers must be set before getOutputStream, which starts the request; setting
			// them afterwards makes HttpURLConnection throw IllegalStateException.
			out = con.getOutputStream();

			out.write(doc.getBytes());
			out.flush();
			out.close();
			// Nulling the stream tells the finally block it is already closed; it is closed there
			// only if the write failed part way.
			out = null;
			
			// getResponseCode waits for the server reply once the body is sent; as with GET, any
			// status but 200 is an error.
			int resCode = con.getResponseCode();
			if ( resCode != HttpURLConnection.HTTP_OK  ) {
				throw new IOException("bad res: " + resCode);
			}

			InputStream in_s = con.getInputStream();
			InputStreamReader reader = new InputStreamReader(in_s);
			BufferedReader in = new BufferedReader(reader);
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while( (line = in.readLine()) != null )
					sb.append(line.trim()).append("\r\n");
				return sb.toString();
			} finally {
				try {
					in.close();
				} catch (IOException e) {}
				sb.setLength(0);
				try {
					reader.close();
				} catch (IOException e) {}
				try {
					in_s.close();
				} catch (IOException e) {}
			}

		} catch (MalformedURLException e) {
			throw new IOException("malform: " + toURL );
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {}
			}
			try {
				con.disconnect();
			} catch (Exception e) {}

		}
	}

}
