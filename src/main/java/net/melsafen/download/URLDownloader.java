/*
 * Adds HttpURLConnection support to Downloader. It copies response headers and the CRC header onto
 * the Download, and closeConnection disconnects the httpConn field when it is set.
 */
package net.melsafen.download;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class URLDownloader extends Downloader {

	protected HttpURLConnection httpConn;
	/**
	 * Used for both the connect and read timeouts, in milliseconds.
	 */
	protected final static int TIME_OUT = 30000;
	/**
	 * Static, so it applies to every instance.
	 */
	protected static boolean keepAlive = false;

	public URLDownloader(Download download, DownloadListener downloadListener) {
		super(download, downloadListener);
	}

	protected void loadHeaders(HttpURLConnection httpConn) {
		// CRC Integrity Checking
		String crcHdr = httpConn.getHeaderField("download-crc");
		if ((crcHdr != null) && (crcHdr.length() > 0)) {
			// Parsed as a decimal number; a non-numeric value throws.
			download.crc32 = Long.parseLong(crcHdr);
		}

		Map<String, String> headerMap = new HashMap<String, String>();
		Map<String, List<String>> headers = httpConn.getHeaderFields();
		for (String key : headers.keySet()) {
			if (key != null) {
				// Keys are lower-cased and only the first value is kept. The null key for the
				// status line is skipped, and the result replaces the Download's headers.
				headerMap.put(key.toLowerCase(), String.valueOf(headers.get(key).get(0)));
			}
		}
		download.headers = headerMap;

	}

	@Override
	protected void closeConnection() {
		try {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		} catch (Exception e) {
		}
	}

}
