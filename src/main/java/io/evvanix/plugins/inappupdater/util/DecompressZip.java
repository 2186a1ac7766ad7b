/*
 * Extracts a zip archive into a directory entry by entry, refusing any entry whose path resolves
 * outside that directory, and calls the delegate after each entry is written.
 */
package io.evvanix.plugins.inappupdater.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts every entry of a zip file under the output directory, reporting each finished entry.
 */
public class DecompressZip {
	public interface DecompressZipDelegate {
		void process(int count, int total);
	}

	private final String zipFile;
	private final String outputDirectory;
	private final DecompressZipDelegate delegate;

	public DecompressZip(String zipFile, String outputDirectory, DecompressZipDelegate delegate) {
		this.zipFile = zipFile;
		this.outputDirectory = outputDirectory;
		this.delegate = delegate;
	}

	public void unzip() throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			// The canonical base ends with a separator so that a sibling folder such as out2 does
			// not pass the prefix test for out.
			String base = new File(outputDirectory).getCanonicalPath() + File.separator;
			byte[] buffer = new byte[8192];
			int count = 0;
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = entries.nextElement();
				File file = new File(base, entry.getName());
				// Canonicalizing resolves .. segments, so an entry named ../x throws here before
				// anything is written for it; entries extracted earlier stay on disk.
				if (!file.getCanonicalPath().startsWith(base)) {
					throw new IOException("Entry outside the output directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(file);
					try {
						int length;
						while ((length = in.read(buffer)) > 0) {
							out.write(buffer, 0, length);
						}
					} finally {
						out.close();
						in.close();
					}
				}
				// Directory entries count too: the three entries www/, www/index.html and
				// www/js/app.js report 1/3, 2/3 and 3/3.
				delegate.process(++count, zip.size());
			}
		} finally {
			zip.close();
		}
	}
}
