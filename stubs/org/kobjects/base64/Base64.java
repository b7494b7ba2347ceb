package org.kobjects.base64;

/**
 * Stand-in for kobjects' Base64 (shipped inside ksoap2, which no registry serves). Only decode is
 * used (ParserManager); it skips the line breaks and other whitespace that the answer text carries.
 */
public class Base64 {
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
