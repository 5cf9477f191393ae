/*
 * Converts between a zip file and a folder tree: unzip writes each entry under a folder, and zip
 * packs every file under a folder. Both first size the listener's bar to the entry count, then
 * pass each entry's 1-based position and name through progress.
 */
package pro.caltalio.ota.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Unpacks and packs zips. Both report each entry to the listener, which may be null.
 */
public class ZipUtils {

	/**
	 * Extracts every entry into the folder and returns the folder's absolute path.
	 */
	public static String unzip(File zip, File folder, ProgressListener listener) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			// The entries are listed up front so that their count can size the progress bar before
			// anything is extracted.
			final List<? extends ZipEntry> entries = Collections.list(zipFile.entries());
			int i = 0;
			if (listener != null)
				listener.initProgressBar(entries.size(), 0, false);
			for (final ZipEntry entry : entries) {
				progress(listener, ++i, entry.getName());
				// The entry name is joined onto the folder as it stands, so an entry "patch/x.p"
				// lands in folder/patch/x.p.
				final File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				try (InputStream in = zipFile.getInputStream(entry)) {
					// copyInputStreamToFile creates missing parent folders, so a file entry is
					// written even when no directory entry comes before it.
					FileUtils.copyInputStreamToFile(in, target);
				}
			}
		}
		return folder.getAbsolutePath();
	}

	/**
	 * Packs every file under the folder, named relative to it with "/".
	 */
	public static void zip(File folder, File zipFile, ProgressListener listener) throws IOException {
		// listFiles with null extensions and recursion on returns only files, so no directory
		// entries are written.
		final Collection<File> files = FileUtils.listFiles(folder, null, true);
		int i = 0;
		if (listener != null)
			listener.initProgressBar(files.size(), 0, false);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (final File file : files) {
				// For example, folder/patch/x.p becomes "patch/x.p", with "/" as the separator on
				// any host.
				final String name = folder.toPath().relativize(file.toPath()).toString()
						.replace(File.separatorChar, '/');
				progress(listener, ++i, name);
				out.putNextEntry(new ZipEntry(name));
				FileUtils.copyFile(file, out);
				out.closeEntry();
			}
		}
	}

	/**
	 * Passes the entry's position, not a percentage, as the bar value, because the bar's maximum
	 * is the entry count. Then it passes the name. A null listener gets nothing.
	 */
	private static void progress(ProgressListener listener, int i, String name) {
		if (listener != null) {
			listener.onPercentProgress(i);
			listener.onTextProgress(name);
		}
	}

}
