/*
 * Sends a download as a POST whose body comes from a RESTParam, then returns the response stream
 * for Downloader to copy. Default headers are set first and caller headers can replace them.
 * Response headers and the CRC header are stored on the Download through loadHeaders. Only a 200
 * response yields a stream, and ranges and GET are rejected.
 */
package net.melsafen.download;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class RESTDownloader extends URLDownloader {

	public RESTDownloader(Download download, DownloadListener downloadListener) {
		super(download, downloadListener);
	}

	@Override
	protected InputStream openHttpConnection(Download param) {

		// Resuming a range and GET both throw. Since these are not DownloadExceptions, run()
		// reports them as DOWNLOAD_FAIL even in sync mode.
		if (param.beginRange != -1) {
			throw new RuntimeException("Not Implemented");
		}

		if (Download.Method.GET.equals(param.method)) {
			throw new RuntimeException("Not Implemented");
		} else {
			return openHttpConnectionPOST(param);
		}

	}


	protected InputStream openHttpConnectionPOST(Download param) {

		int response = -1;
		InputStream is = null;

		try {
			URL url = new URL(param.url);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

			// A custom socket factory is used only for https URLs.
			if ("https".equals(url.getProtocol()) && param.socketFactory != null) {
				HttpsURLConnection https = (HttpsURLConnection) httpConn;
				https.setSSLSocketFactory(param.socketFactory);
			}

			httpConn.setConnectTimeout(TIME_OUT);
			httpConn.setReadTimeout(TIME_OUT);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("POST");

			httpConn.setRequestProperty("Accept-Encoding", param.gzipped ? "gzip, deflate"
					: "deflate");

			httpConn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);
			if (keepAlive) {
				httpConn.setRequestProperty("Connection", "Keep-Alive");
			} else {
				httpConn.setRequestProperty("Connection", "close");
			}

			httpConn.setRequestProperty("User-Agent", "Melsafen/Mobile FW");

			// Sets the general request property.
			// If a property with the key already exists, overwrite its value
			// with the new value.

			if (param.headers != null) {
				for (String key : param.headers.keySet()) {
					httpConn.setRequestProperty(key, param.headers.get(key));
				}
			}

			if (param.paramsMap != null) {
				// The body is the "param" entry, which must be a RESTParam. Its key, when not
				// null, is written directly before its value with no separator.
				RESTParam restParam = (RESTParam) param.paramsMap.get("param");
				if (restParam != null) {
					httpConn.setDoOutput(true);
					OutputStreamWriter wr = new OutputStreamWriter(httpConn.getOutputStream(),
							"UTF-8");

					if (restParam.getKey() != null) {
						wr.write(restParam.getKey());
					}

					wr.write(restParam.getValue());
					wr.flush();
				}
			}

			response = httpConn.getResponseCode();

			loadHeaders(httpConn);

			switch (response) {
			case HttpURLConnection.HTTP_OK:

				// getContentLength gives -1 when the length is unknown.
				param.lengthOfFile = httpConn.getContentLength();
				if ("gzip".equals(httpConn.getContentEncoding())) {
					is = new GZIPInputStream(httpConn.getInputStream());
				} else {
					// Clearing the flag makes Downloader apply its length checks to plain
					// responses.
					param.gzipped = false;
					is = httpConn.getInputStream();
				}
				break;
			default:
				// Any non-200 code leaves is null, and the error text is read as a best effort.
				param.errorCode = response;
				try {
					param.errorMsg = readStringStream(httpConn.getErrorStream());
				} catch (Exception e) {
				}
				break;
			}

		} catch (Exception ex) {

			// Any failure is rethrown as a RuntimeException carrying only the message, after the
			// text is stored on the Download.
			param.errorMsg = String.valueOf(ex);
			throw new RuntimeException(ex.getMessage());
		}

		return is;
	}


	@Override
	protected void abortRequest() {

	}

}
