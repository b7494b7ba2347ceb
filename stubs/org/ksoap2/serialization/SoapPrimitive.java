package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2's SoapPrimitive (ksoap2 is served by no registry): the text of one leaf
 * element of a SOAP answer. toString gives that text.
 */
public class SoapPrimitive {
	private final String value;

	/** ksoap2's constructor; only the text is kept, as nothing reads the namespace or name. */
	public SoapPrimitive(String namespace, String name, String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
