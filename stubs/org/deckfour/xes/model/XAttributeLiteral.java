/* A small working replacement for the OpenXES library: only the members that Xes2Csv calls. */
package org.deckfour.xes.model;

/**
 * An attribute of XES type string.
 */
public class XAttributeLiteral extends XAttribute {
	public XAttributeLiteral(String key, String value) {
		super(key, value);
	}
}
