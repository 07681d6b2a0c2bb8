/*
 * Holds both the request and the result of one download. The caller sets the URL, method,
 * parameters, headers and an optional output stream. The downloader then writes back the content
 * length, the expected CRC, the response headers and any error.
 */
package net.melsafen.download;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class Download {
	public enum Method {
		POST, GET
	}

	public Context context;
	public String url;
	public OutputStream outputStream;

	public boolean gzipped;

	/**
	 * POST unless a constructor is given another method.
	 */
	public Method method = Method.POST;
	/**
	 * -1 means no range; otherwise progress totals start from this offset.
	 */
	public long beginRange = -1;
	public Throwable error;
	public Map<String, Object> paramsMap;
	public Map<String, String> headers;
	public SSLSocketFactory socketFactory;

	/**
	 * -1 when the server gave no length.
	 */
	public long lengthOfFile;
	/**
	 * 0 means no CRC check is made.
	 */
	public long crc32;
	public File file;
	public int errorCode;
	public String errorMsg;

	public Download(String url) {
		this.url = url;
		paramsMap = new HashMap<>();
	}

	public Download(String url, Method method) {
		this.url = url;
		paramsMap = new HashMap<>();
		this.method = method;
	}

	public Download(String url, Map<String, Object> paramsMap, Method method) {
		this.url = url;
		this.paramsMap = paramsMap;
		this.method = method;
	}

	public Download(String url, Map<String, Object> paramsMap) {
		this.url = url;
		this.paramsMap = paramsMap;
		this.method = Method.POST;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	/**
	 * Returns null unless the output is a ByteArrayOutputStream; Downloader creates one when no
	 * stream was set.
	 */
	public byte[] getData() {
		if (outputStream instanceof ByteArrayOutputStream) {
			ByteArrayOutputStream baos = (ByteArrayOutputStream) outputStream;
			return baos.toByteArray();
		}
		return null;
	}

	public void addParam(String paramName, String paramValue) {
		paramsMap.put(paramName, paramValue);
	}

	public void setFileForCRCValidation(File file) {
		this.file = file;
	}

	@Override
	public boolean equals(Object o) {
		// Two downloads are equal when their URL, parameter map and method match; headers, output
		// and results are ignored.
		return (o instanceof Download && ((Download) o).url.equals(this.url)
				&& ((Download) o).paramsMap.equals(paramsMap) && ((Download) o).method
					.equals(this.method));
	}

}
