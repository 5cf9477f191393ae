/*
 * Builds a signed incremental update package from two full ROM zips. makeOTA stores the work
 * folder, output folder and listener in static fields, then runs make on a new instance. That
 * instance's lists collect lines from the new ROM's updater-script. make unpacks both zips and
 * compares the SHA-1 of each file under the new system folder with its old counterpart. It then
 * writes checks and bsdiff patches for changed files and copies files the old ROM lacks. Last, it
 * writes the script section by section from the lists, zips and signs the staging tree, and
 * removes the temporary folders.
 */
package pro.caltalio.ota.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class OTAUtils{

	/**
	 * Logger.getLogger("") is the root logger, so messages go to whatever handlers the application
	 * installs there.
	 */
	private static final Logger LOGGER = Logger.getLogger("");
	/**
	 * These static fields are set by makeOTA before make runs, and make reads them instead of
	 * taking parameters, so makeOTA must be the entry point.
	 */
	private static ProgressListener mListener;
	
	private static String workingFolder = null;
	private static String OUT_DIR = null;
	
	/**
	 * Each list keeps matching updater-script lines in first-seen order, and the add methods below
	 * skip exact duplicates.
	 */
	private final List<String> mountCmds = new ArrayList<>();
	private final List<String> unMountCmds = new ArrayList<>();
	private final List<String> codeCmds = new ArrayList<>();
	private final List<String> bootCmds = new ArrayList<>();
	private final List<String> permCmds = new ArrayList<>();
	private final List<String> relinkCmds = new ArrayList<>();
	private final List<String> deletePreinstallCmds = new ArrayList<>();
	/**
	 * The key is the file path with the new ROM folder prefix removed. left is the new file's
	 * SHA-1 and right is the old file's SHA-1, which is null when the old ROM lacks that file.
	 */
	private final HashMap<String, Duo<String, String>> filemap = new HashMap<>();
	/**
	 * Uses the same keys as filemap and holds the new file's byte length, which is written into
	 * apply_patch.
	 */
	private final HashMap<String, Long> sizemap = new HashMap<>();

	private void addMountCommand(String cmd) {
		if (!mountCmds.contains(cmd))
			mountCmds.add(cmd);
	}

	private void addBootCommand(String cmd) {
		if (!bootCmds.contains(cmd))
			bootCmds.add(cmd);
	}

	private void addPermCommand(String cmd) {
		if (!permCmds.contains(cmd))
			permCmds.add(cmd);
	}

	private void addUnmountCommand(String cmd) {
		if (!unMountCmds.contains(cmd))
			unMountCmds.add(cmd);
	}

	private void addRelinkCommand(String cmd) {
		if (!relinkCmds.contains(cmd))
			relinkCmds.add(cmd);
	}

	private void addDeletePreinstallCommand(String cmd) {
		if (!deletePreinstallCmds.contains(cmd))
			deletePreinstallCmds.add(cmd);
	}

	/**
	 * Unlike the other add methods, this keeps duplicates and appends the statement terminator,
	 * and codeCmds holds the generated steps in script order.
	 */
	private void addAssertCmds(String cmd){
		codeCmds.add(cmd+";");
	}

	/**
	 * Returns the lowercase hex SHA-1 of the file, or null if the file can't be read, so an old
	 * file that doesn't exist yields null.
	 */
	private String getSHA1(String datafile) {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA1");
			FileInputStream fis = new FileInputStream(datafile);
			byte[] dataBytes = new byte[1024];
			int nread = 0;
			try {
				while ((nread = fis.read(dataBytes)) != -1)
					md.update(dataBytes, 0, nread);
			} finally {
				fis.close();
			}
			final byte[] mdbytes = md.digest();
			// convert the byte to hex format
			final StringBuilder sb = new StringBuilder("");
			for (final byte mdbyte : mdbytes)
				sb.append(Integer.toString((mdbyte & 0xff) + 0x100, 16).substring(1));
			return sb.toString();
		} catch (final IOException e) {
		} catch (final NoSuchAlgorithmException e) {
		}
		return null;
	}

	/**
	 * file1 is the old ROM zip and file2 is the new one, and workingFolder and OUT_DIR must
	 * already be set.
	 */
	private void make(final String file1, final String file2) throws IOException {
		final String oldROMDir = workingFolder + File.separatorChar +"oldROM";
		final String newROMDir = workingFolder + File.separatorChar +"newROM";

		LOGGER.info("Unpacking " + file1 + "...");
		final String folder1 = ZipUtils.unzip(new File(file1), new File(oldROMDir),mListener);

		LOGGER.info("Unpacking " + file2 + "...");
		final String folder2 = ZipUtils.unzip(new File(file2), new File(newROMDir),mListener);

		LOGGER.info("Reading mount data...");
		// Both ROMs need system/build.prop, whose properties feed the device checks and the output
		// file name.
		final BuildPropUtils bldPrp1 = new BuildPropUtils(fixSeparator(folder1+ File.separatorChar + "system/build.prop"));
		final BuildPropUtils bldPrp2 = new BuildPropUtils(fixSeparator(folder2+ File.separatorChar + "system/build.prop"));
		// newScript chooses bare "check || abort(...)" lines over assert(...). It is set when the
		// new script uses set_metadata or a getprop device check with abort.
		boolean newScript = false;
		FileReader fr = new FileReader(fixSeparator(folder2+ File.separatorChar + "META-INF/com/google/android/updater-script"));
		BufferedReader br = new BufferedReader(fr);
		String s;
		// One line can land in several lists; for example, a set_perm line mentioning /relink goes
		// to both permCmds and relinkCmds.
		while ((s = br.readLine()) != null) {
			if (s.startsWith("mount"))
				addMountCommand(s);
			if (s.startsWith("unmount"))
				addUnmountCommand(s);
			if (s.contains("boot.img"))
				addBootCommand(s);
			if (s.startsWith("set_perm") || s.startsWith("set_metadata")) {
				addPermCommand(s);
				if (s.startsWith("set_metadata"))
					newScript = true;
			}
			if (s.contains("/relink"))
				addRelinkCommand(s);
			if (s.contains("delete") && s.contains("preinstall_apps"))
				addDeletePreinstallCommand(s);

			if (s.startsWith("getprop(") && s.contains("abort(")
					&& (s.contains("ro.product.device") || s.contains("ro.build.product")))
				newScript = true;

		}
		fr.close();

		LOGGER.info("Creating OTA folders...");
		final File otaFolder = new File(workingFolder+ File.separatorChar + "ota_" + bldPrp2.readProp("ro.product.device"));
		final File metainfoFolder = new File(otaFolder, fixSeparator("META-INF/"));
		final File scriptFolder = new File(otaFolder, fixSeparator("META-INF/com/google/android/"));
		try {
			// Copies the new ROM's META-INF into the package, and the updater-script in it is then
			// overwritten below; a failed copy is only logged.
			OS.cpdir(fixSeparator(folder2+ File.separatorChar + "META-INF/"), metainfoFolder.getAbsolutePath());
		} catch (final OTAException e) {
			LOGGER.warning(e.getMessage());
		}
		final File patchFolder = new File(otaFolder, "patch");
		scriptFolder.mkdirs();
		patchFolder.mkdirs();
		LOGGER.info("Creating edify script...");
		// println is overridden so the script always uses \n line endings, whatever the host
		// platform.
		final PrintWriter script = new PrintWriter(new File(scriptFolder, "updater-script")) {
			@Override
			public void println(final String x) {
				print(x + "\n");
			}
		};

		// Mount commands go out first, while the checks and patch steps are buffered in codeCmds
		// until all are built.
		for (final String k : mountCmds)
			script.println(k);
		if (newScript) {
			// Accepts a device already on the new fingerprint as well as one on the old
			// fingerprint.
			addAssertCmds("file_getprop(\"/system/build.prop\", \"ro.build.fingerprint\") == \""
					+ bldPrp1.readProp("ro.build.fingerprint") + "\" || " + "file_getprop(\"/system/build.prop\", \"ro.build.fingerprint\") == \""
					+ bldPrp2.readProp("ro.build.fingerprint") + "\" || " + "abort(\"Package expects build fingerprint of "
					+ bldPrp1.readProp("ro.build.fingerprint") + " or " + bldPrp2.readProp("ro.build.fingerprint")
					+ "; this device has \" + getprop(\"ro.build.fingerprint\") + \".\")");
			addAssertCmds("getprop(\"ro.product.device\") == \"" + bldPrp2.readProp("ro.product.device")
					+ "\" || abort(\"This package is for \\\"" + bldPrp2.readProp("ro.product.device")
					+ "\\\" devices; this is a \\\"\" + getprop(\"ro.product.device\") + \"\\\".\")");

		} else {
			addAssertCmds("assert(getprop(\"ro.product.device\") == \"" + bldPrp2.readProp("ro.product.device")
					+ "\" || getprop(\"ro.build.product\") == \"" + bldPrp2.readProp("ro.build.product") + "\")");
		}
		addAssertCmds("ui_print(\"Verifying current system...\")");
				
		LOGGER.info("Searching files...");
		// Only files under system are hashed and patched, while boot.img and data are copied whole
		// later.
		final Collection<File> found = FileUtils.listFiles(new File(folder2+ File.separatorChar + "system"), null, true);
		int i = 0;
		if (mListener != null)
			mListener.initProgressBar(found.size(), 0, false);
		
		LOGGER.info("Adding files to update list...");
		for (final File f : found) {
			i++;
					
			if (mListener != null)
				mListener.onPercentProgress(i);
			
			sizemap.put(f.getAbsolutePath().replace(folder2, ""), f.length());
			filemap.put(f.getAbsolutePath().replace(folder2, ""), new Duo<String, String>(
							getSHA1(f.getAbsolutePath()), getSHA1(f.getAbsolutePath().replace(folder2, folder1))));
		}
		LOGGER.info("Sorting list...");
		final ArrayList<String> sortedKeys = new ArrayList<>(filemap.keySet());
		// Sorting gives the checks and patches a fixed order, which HashMap iteration doesn't.
		Collections.sort(sortedKeys);
		
		if (mListener != null)
			mListener.initProgressBar(sortedKeys.size(), 0, false);
				
		i = 0;
		LOGGER.info("Adding file check commands to script...");
		for (final String file : sortedKeys){
	
			i++;
			if (mListener != null)				
				mListener.onPercentProgress(i);
			
			// Writes a check only for files present in both ROMs with different contents, because
			// identical files need nothing and new files are extracted whole.
			if (!filemap.get(file).left.equals(filemap.get(file).right) && filemap.get(file).right!=null){
				if (newScript) {
				
					addAssertCmds("apply_patch_check(\"" + fixSep(file) + "\", \"" + filemap.get(file).left + "\", \""
								+ filemap.get(file).right + "\") || abort(\"\\\"" + fixSep(file)
								+ "\\\" has unexpected contents.\")");
					
				} else {
					addAssertCmds("assert(apply_patch_check(\"" + fixSep(file) + "\", \"" + filemap.get(file).left
							+ "\", \"" + filemap.get(file).right + "\"))");
				}
			}
		}	
		addAssertCmds("ui_print(\"Patching system files...\")");
		
		i = 0;
		LOGGER.info("Creating patches...");
		for (final String file : sortedKeys) {
			i++;
			
			if (mListener != null)
				mListener.onPercentProgress(i);
			
			if (!filemap.get(file).left.equals(filemap.get(file).right) && filemap.get(file).right!=null) {
				// The arguments are target, "-" for patching in place, new SHA-1, new size, old
				// SHA-1 and the patch blob. The .p path here must match where bsdiff writes below.
				addAssertCmds("apply_patch(\"" + fixSep(file) + "\", \"-\", " + filemap.get(file).left + ", "
							+ sizemap.get(file) + ", " + filemap.get(file).right + ", package_extract_file(\"patch" + fixSep(file)
							+ ".p\"))");
					new File(patchFolder, file).getParentFile().mkdirs();
					final List<String> cmd = new ArrayList<>();
					try {
						// Any failure falls back to a bsdiff on the PATH, including getBinaryFile
						// returning null on an unknown OS.
						cmd.add(getBinaryFile("bsdiff").getAbsolutePath());
					} catch (Exception e) {
						cmd.add("bsdiff");
					}
					// The bsdiff arguments are old file, new file, then output patch.
					cmd.add(folder1 + file);
					cmd.add(folder2 + file);
					cmd.add(patchFolder + file + ".p");
					try {
						OS.exec(cmd.toArray(new String[cmd.size()]));
					} catch (final OTAException e) {
						// A failed diff aborts the whole build, since the script already names
						// this patch.
						throw new IOException(e.getMessage(), e);
					}
			} else if (filemap.get(file).right==null) {
				// New files keep their relative path in the staging tree, so
				// package_extract_dir("system") installs them.
				new File(otaFolder, file).getParentFile().mkdirs();
				OS.cp(folder2 + file, otaFolder + file);
			}
		}
					
		if (mListener != null)				
			mListener.onPercentProgress(0);
		LOGGER.info("Copy boot.img...");
		try {
			// A missing boot.img is silently ignored.
			OS.cp(folder2+ File.separatorChar + "boot.img",otaFolder.getAbsolutePath() + File.separatorChar + "boot.img");
		} catch (final IOException e) {
		}
		try {
			OS.cpdir(folder2+ File.separatorChar + "data",otaFolder.getAbsolutePath() + File.separatorChar + "data");
		} catch (final OTAException e) {
			LOGGER.warning(e.getMessage());
		}
		addAssertCmds("ui_print(\"Unpacking new files...\")");
		addAssertCmds("package_extract_dir(\"system\", \"/system\")");
		addAssertCmds("package_extract_dir(\"data\", \"/data\")");
		addAssertCmds("ui_print(\"Symlinks and permissions...\")");
		LOGGER.info("Adding code to script...");
		// fixSep turns backslashes in generated lines into forward slashes for device paths.
		for (final String k : codeCmds)
			script.println(fixSep(k));

		LOGGER.info("Adding permissions to script...");
		for (final String k : permCmds) {
			// Permission lines mentioning /relink are written in the relink section instead.
			if (!k.contains("/relink"))
				script.println(k);
		}
		LOGGER.info("Adding boot.img to script...");
		for (final String k : bootCmds)
			script.println(k);

		if (!relinkCmds.isEmpty())
			LOGGER.info("Adding miui relink to script...");
		for (final String k : relinkCmds)
			script.println(k);

		for (final String k : deletePreinstallCmds)
			script.println(k);

		LOGGER.info("Adding unmount commands to script...");
		for (final String k : unMountCmds)
			script.println(k);
		script.flush();
		script.close();
		LOGGER.info("Making ZIP file...");
		final File buildFolder = new File(OUT_DIR);
		buildFolder.mkdirs();
		// For example, release 4.4, device d, and incrementals 100 then 200 give
		// ota_v4.4_d_100_200.zip.
		final File zipFile = new File(buildFolder, "ota_v"
				+ bldPrp2.readProp("ro.build.version.release") + "_" + bldPrp2.readProp("ro.product.device") + "_"
				+ bldPrp1.readProp("ro.build.version.incremental") + "_"
				+ bldPrp2.readProp("ro.build.version.incremental") + ".zip");
				
		// The unsigned archive is written as rom.zip, signed into zipFile, then deleted.
		ZipUtils.zip(otaFolder, new File(buildFolder, "rom.zip"),mListener);
		LOGGER.info("Signing ZIP file...");
				
		try {
			// Uses the certificate and key bundled under /prebuilt/sign.
			Sign.signFile(true, getSignFile("testkey.x509.pem").getAbsolutePath(),
					getSignFile("testkey.pk8").getAbsolutePath(),
					fixSeparator(OUT_DIR+ File.separatorChar + "rom.zip"),
					zipFile.getAbsolutePath());
			new File(buildFolder, "rom.zip").delete();
		} catch (final Exception e) {
			throw new IOException(e.getMessage(), e);
		}		
		try {
			LOGGER.info("Deleting directories...");
			OS.rmdir(folder1);
			OS.rmdir(folder2);
			OS.rmdir(otaFolder);
			// Cleanup failures only log a warning, because the signed zip already exists by then.
			OS.rmdir(workingFolder);
		} catch (final OTAException e) {
			LOGGER.warning(e.getMessage());
		}
		LOGGER.info("Done!");
	}
	/**
	 *
	 * @param before - path to old rom.zip
	 * @param after - path to new rom.zip
	 * @param workFolder - workfolder path
	 * @param outdir - output folder for ota.zip
	 * @param listener - progress listener, may be null
	 */
	public static void makeOTA(String before, String after, String workFolder, String outdir, ProgressListener listener) throws IOException {
		// The fields are static so make and its helpers can read them, and each call overwrites
		// the previous settings.
		workingFolder = workFolder;
		OUT_DIR = outdir;
		mListener = listener;
		if (mListener != null)
			mListener.onStartJob();
		try {
			// A new instance gives each run empty command lists and maps.
			new OTAUtils().make(before, after);
		} finally {
			// onEndJob runs even when make throws.
			if (mListener != null)
				mListener.onEndJob();
		}
	}
	
	private File getSignFile(String file) throws Exception {
		return Jar.getResourceAsFile("/prebuilt/sign/"+file);
	}
	
	private String fixSep(final String path) {
		// Lines holding an escaped quote (backslash then quote), such as the device-check abort
		// messages, are returned unchanged so their escaping stays intact.
		if (path.contains("\\\""))
			return path;
		return path.replace("\\", "/");
	}

	/**
	 * Turns either separator into the host separator so Unix-style ROM paths open on any platform,
	 * and null in gives null out.
	 */
	private String fixSeparator(String filename) {
		if (filename == null) {
			return null;
		}
		switch (File.separatorChar) {
		case '/': {
			return filename.replace('\\', File.separatorChar);
		}
		case '\\': {
			return filename.replace('/', File.separatorChar);
		}
		default:
			filename = filename.replace('/', File.separatorChar);
			filename = filename.replace('\\', File.separatorChar);
			return filename;
		}
	}
	
	/**
	 * Picks the bundled binary for the host OS, adds .exe on Windows, and marks the binary
	 * executable. It returns null on an unrecognised OS.
	 */
	private File getBinaryFile(final String file) throws Exception {
		File mBinary;
		if (OSDetection.isMacOSX()) {
			mBinary = Jar.getResourceAsFile("/prebuilt/osx/" + file);
		} else if (OSDetection.isUnix()) {
			mBinary = Jar.getResourceAsFile("/prebuilt/nix/" + file);
		} else if (OSDetection.isWindows()) {
			mBinary = Jar.getResourceAsFile("/prebuilt/win/" + file + ".exe");
		} else {
			LOGGER.info("Unknown Operating System: " + OSDetection.returnOS());
			return null;
		}
		
		mBinary.setExecutable(true);
		return mBinary;
	}

}
