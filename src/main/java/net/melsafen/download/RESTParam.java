package net.melsafen.download;

/**
 * The body of a REST call: the key, when not null, written directly before the value.
 */
public class RESTParam {

	private String key;
	private String value;

	public RESTParam(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

}
