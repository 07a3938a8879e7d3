/* A small working replacement for the OpenXES library: only the members that Xes2Csv calls. */
package org.deckfour.xes.model;

import java.util.HashMap;
import java.util.Map;

public class XEvent {
	private final Map<String, XAttribute> attributes = new HashMap<>();

	public Map<String, XAttribute> getAttributes() {
		return attributes;
	}
}
