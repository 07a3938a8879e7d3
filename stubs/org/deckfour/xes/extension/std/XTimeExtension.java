/* A small working replacement for the OpenXES library: only the members that Xes2Csv calls. */
package org.deckfour.xes.extension.std;

import java.util.Date;

import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeTimestamp;
import org.deckfour.xes.model.XEvent;

public class XTimeExtension {
	private static final XTimeExtension INSTANCE = new XTimeExtension();

	public static XTimeExtension instance() {
		return INSTANCE;
	}

	/**
	 * Returns the date of the event's time:timestamp attribute, or null when it has none.
	 */
	public Date extractTimestamp(XEvent event) {
		XAttribute a = event.getAttributes().get("time:timestamp");
		return a instanceof XAttributeTimestamp ? ((XAttributeTimestamp) a).getValue() : null;
	}
}
