/* A small working replacement for the OpenXES library: only the members that Xes2Csv calls. */
package org.deckfour.xes.model;

/**
 * An attribute of a log, trace or event. Types other than string and date keep their value as text.
 */
public class XAttribute {
	private final String key;
	private final String value;

	/**
	 * XAttribute is a class here, while in OpenXES it is an interface.
	 */
	public XAttribute(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return value;
	}
}
