package com.garrinix.zoho.ztiadapter;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Plain HTTP GET through the proxy that ConfManager names. Unless told to discard them, an
 * instance keeps the cookies it is sent and sends them back.
 */
public class ZohoHTTPClient {

	private boolean discardCookies = false;
	private final CookieManager cookies = new CookieManager();

	public void setDiscardCookies(boolean discardCookies) {
		this.discardCookies = discardCookies;
	}

	/**
	 * Returns the body for a 2xx answer and null for any other status; throws when the server
	 * can't be reached.
	 */
	public byte[] get(String url) throws Exception {
		URI uri = new URI(url);
		HttpURLConnection con;
		// A proxy port that is not a number throws NumberFormatException here, before any
		// connection is made.
		if (ConfManager.isProxyEnabled()) {
			con = (HttpURLConnection) uri.toURL().openConnection(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(ConfManager.getProxyHost(), Integer.parseInt(ConfManager.getProxyPort()))));
			// Basic credentials are user:password as UTF-8 in Base64; with no user name no header
			// is sent.
			if (ConfManager.getProxyUserName() != null) {
				String credentials = ConfManager.getProxyUserName() + ":" + ConfManager.getProxyPasswd();
				con.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
		} else {
			con = (HttpURLConnection) uri.toURL().openConnection();
		}
		// This must come before getResponseCode, which sends the request.
		if (!discardCookies) {
			for (Map.Entry<String, List<String>> header : cookies.get(uri, Collections.emptyMap()).entrySet()) {
				for (String value : header.getValue()) {
					con.addRequestProperty(header.getKey(), value);
				}
			}
		}
		try {
			int status = con.getResponseCode();
			// Cookies are stored before the status check, so those sent with a non-2xx answer are
			// kept too.
			if (!discardCookies) {
				cookies.put(uri, con.getHeaderFields());
			}
			if (status < 200 || status > 299) {
				return null;
			}
			try (InputStream in = con.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			// This also runs for the null answer and for a failed read.
			con.disconnect();
		}
	}
}
