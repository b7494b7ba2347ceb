package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * Stand-in for ksoap2's SoapObject (ksoap2 is served by no registry). It keeps only what this app
 * uses: a named row of properties, built by WebServiceUtil from an answer's XML with addProperty and
 * read by the beans' loadFromSoapObject through getPropertySafely.
 */
public class SoapObject {
	/** Returned for an absent property: neither null nor a SoapPrimitive, so the beans keep their defaults. */
	private static final Object ABSENT = new Object();

	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<Object> values = new ArrayList<Object>();

	/** ksoap2's constructor; the row's namespace and name are not kept, as nothing reads them. */
	public SoapObject(String namespace, String name) {
	}

	/** Adds a property (a SoapPrimitive or a nested SoapObject) and returns this for chaining. */
	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	/** The first property of that name, or a non-null placeholder when there is none. */
	public Object getPropertySafely(String name) {
		int i = names.indexOf(name);
		if (i < 0 || values.get(i) == null) {
			return ABSENT;
		}
		return values.get(i);
	}
}
