/* A small working replacement for the OpenXES library: only the members that Xes2Csv calls. */
package org.deckfour.xes.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A log: its traces in order, and the attributes that it declares global for traces and events.
 */
public class XLog extends ArrayList<XTrace> {
	private final List<XAttribute> globalTraceAttributes = new ArrayList<>();
	private final List<XAttribute> globalEventAttributes = new ArrayList<>();

	public List<XAttribute> getGlobalTraceAttributes() {
		return globalTraceAttributes;
	}

	public List<XAttribute> getGlobalEventAttributes() {
		return globalEventAttributes;
	}
}
