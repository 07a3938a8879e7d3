/* A small working replacement for the OpenXES library: only the members that Xes2Csv calls. */
package org.deckfour.xes.in;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XAttributeTimestamp;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads XES (.xes, gzipped .xes.gz, zipped .xez) and MXML (.mxml) files with the JDK's XML parser.
 * An XES file holds one log; each Process of an MXML file is a log of its own.
 */
public class XUniversalParser {
	private static final Map<String, String> MXML_KEYS = Map.of("WorkflowModelElement", "concept:name",
		"EventType", "lifecycle:transition", "Timestamp", "time:timestamp", "Originator", "org:resource");

	public Collection<XLog> parse(File file) throws Exception {
		String name = file.getName();
		Element root;
		try (InputStream in = open(file, name)) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		List<XLog> logs = new ArrayList<>();
		if (name.endsWith(".mxml")) {
			for (Element process : children(root, "Process")) {
				XLog log = new XLog();
				for (Element instance : children(process, "ProcessInstance")) {
					XTrace trace = new XTrace();
					trace.getAttributes().put("concept:name", new XAttributeLiteral("concept:name", instance.getAttribute("id")));
					putData(instance, trace.getAttributes());
					for (Element entry : children(instance, "AuditTrailEntry")) {
						XEvent event = new XEvent();
						putData(entry, event.getAttributes());
						for (Element e : children(entry, null)) {
							String key = MXML_KEYS.get(e.getTagName());
							if (key != null) {
								String value = e.getTextContent().trim();
								event.getAttributes().put(key, key.equals("time:timestamp") ? new XAttributeTimestamp(key, value) : new XAttributeLiteral(key, value));
							}
						}
						trace.add(event);
					}
					log.add(trace);
				}
				logs.add(log);
			}
		} else if (root.getTagName().equals("log")) {
			// Attributes placed directly under log, such as its concept:name, are dropped here,
			// while OpenXES keeps them on the log.
			XLog log = new XLog();
			for (Element global : children(root, "global")) {
				if (global.getAttribute("scope").equals("trace")) {
					log.getGlobalTraceAttributes().addAll(attributes(global));
				} else {
					log.getGlobalEventAttributes().addAll(attributes(global));
				}
			}
			for (Element t : children(root, "trace")) {
				XTrace trace = new XTrace();
				put(attributes(t), trace.getAttributes());
				for (Element e : children(t, "event")) {
					XEvent event = new XEvent();
					put(attributes(e), event.getAttributes());
					trace.add(event);
				}
				log.add(trace);
			}
			logs.add(log);
		}
		return logs;
	}

	private static InputStream open(File file, String name) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		if (name.endsWith(".gz")) {
			return new GZIPInputStream(in);
		}
		if (name.endsWith(".xez")) {
			ZipInputStream zip = new ZipInputStream(in);
			zip.getNextEntry();
			return zip;
		}
		return in;
	}

	/**
	 * The child elements of parent with the given tag name, or all of them when tag is null.
	 */
	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * The XES attributes among the children of parent: those with a key, typed by their tag name.
	 */
	private static List<XAttribute> attributes(Element parent) {
		List<XAttribute> list = new ArrayList<>();
		// Attributes nested inside an attribute element are skipped, while OpenXES keeps them as
		// child attributes.
		for (Element e : children(parent, null)) {
			if (e.hasAttribute("key")) {
				String key = e.getAttribute("key");
				String value = e.getAttribute("value");
				// An int, float or boolean attribute becomes a plain XAttribute here, where
				// OpenXES creates a typed discrete, continuous or boolean one.
				list.add(e.getTagName().equals("string") ? new XAttributeLiteral(key, value)
					: e.getTagName().equals("date") ? new XAttributeTimestamp(key, value) : new XAttribute(key, value));
			}
		}
		return list;
	}

	private static void put(List<XAttribute> attributes, Map<String, XAttribute> map) {
		for (XAttribute a : attributes) {
			map.put(a.getKey(), a);
		}
	}

	/**
	 * Puts the MXML Data/Attribute elements of parent into map as literals.
	 */
	private static void putData(Element parent, Map<String, XAttribute> map) {
		for (Element data : children(parent, "Data")) {
			for (Element a : children(data, "Attribute")) {
				map.put(a.getAttribute("name"), new XAttributeLiteral(a.getAttribute("name"), a.getTextContent().trim()));
			}
		}
	}
}
