/* A small working replacement for the OpenXES library: only the members that Xes2Csv calls. */
package org.deckfour.xes.model;

import java.util.Date;

import javax.xml.datatype.DatatypeFactory;

/**
 * An attribute of XES type date, whose value is an xs:dateTime.
 */
public class XAttributeTimestamp extends XAttribute {
	private static final DatatypeFactory DATES = DatatypeFactory.newDefaultInstance();

	private final Date date;

	public XAttributeTimestamp(String key, String value) {
		super(key, value);
		date = DATES.newXMLGregorianCalendar(value.trim()).toGregorianCalendar().getTime();
	}

	public Date getValue() {
		return date;
	}
}
