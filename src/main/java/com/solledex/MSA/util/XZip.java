package com.solledex.MSA.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip files (the 360 view frames).
 */
public class XZip {

	/**
	 * Extracts every entry of zipFileString into outPathString, keeping the folders inside the
	 * zip. outPathString ends with a separator or not; missing folders are created.
	 */
	public static void UnZipFolder(String zipFileString, String outPathString) throws IOException {
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry zipEntry;
			while ((zipEntry = inZip.getNextEntry()) != null) {
				File file = new File(outPathString, zipEntry.getName());
				if (zipEntry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				File parent = file.getParentFile();
				if (parent != null)
					parent.mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					int len;
					while ((len = inZip.read(buffer)) != -1)
						out.write(buffer, 0, len);
				} finally {
					out.close();
				}
			}
		} finally {
			inZip.close();
		}
	}
}
