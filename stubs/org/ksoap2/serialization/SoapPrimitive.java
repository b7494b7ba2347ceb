package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2's SoapPrimitive (ksoap2 is served by no registry): the text of one leaf
 * element of a SOAP answer. toString gives that text.
 */
public class SoapPrimitive {
	private final String namespace;
	private final String name;
	private final String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
