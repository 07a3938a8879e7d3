/* A small working replacement for the OpenXES library: only the members that Xes2Csv calls. */
package org.deckfour.xes.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A trace: its events in order, and its own attributes.
 */
public class XTrace extends ArrayList<XEvent> {
	private final Map<String, XAttribute> attributes = new HashMap<>();

	public Map<String, XAttribute> getAttributes() {
		return attributes;
	}
}
