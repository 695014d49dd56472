/*
 * Builds a URL with the parameters in its query string, opens it with the given method, reads the
 * whole body as UTF-8 and parses it as a JSONArray. Any network or parse failure is logged and
 * returned as null, so callers must check for null.
 */
package com.belrolix.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sends a request to the server and reads its answer, a JSON array.
 */
public class HttpJsonAux {

	private String TAG = "HTTP_JSON_AUX";

	/**
	 * Sends the params URL-encoded in the query string with the given method and returns the body
	 * as a JSON array; null when there is no answer or the body is not an array.
	 */
	public JSONArray getServerData(List<NameValuePair> params, String url, String method) {
		HttpURLConnection connection = null;
		try {
			StringBuilder query = new StringBuilder();
			for (NameValuePair param : params) {
				// Example: pairs (a, 1) and (b, null) give a=1&b=, a null value becoming an empty
				// string.
				if (query.length() > 0) query.append('&');
				query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			// The ? is always appended, so an empty list yields a URL ending in ?.
			connection = (HttpURLConnection) new URL(url + "?" + query).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);

			StringBuilder body = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) body.append(line);
			reader.close();
			return new JSONArray(body.toString());
		} catch (IOException | JSONException e) {
			Log.e(TAG, "Sin respuesta de " + url + ": " + e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
