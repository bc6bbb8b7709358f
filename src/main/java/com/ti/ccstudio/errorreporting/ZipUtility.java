/*
 * Writes the given files into one zip on the caller's stream, one entry per file, named by the
 * bare file name. Two files with the same name make putNextEntry throw a ZipException for the
 * duplicate entry.
 */
package com.ti.ccstudio.errorreporting;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtility {

	public static void createZIP(List<File> files, OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		for (File f : files) {
			zip.putNextEntry(new ZipEntry(f.getName()));
			Files.copy(f.toPath(), zip);
			zip.closeEntry();
		}
		// finish writes the zip's closing directory but does not close out, so the caller still
		// owns the stream and must close it.
		zip.finish();
	}
}
