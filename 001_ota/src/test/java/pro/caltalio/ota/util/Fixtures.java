/*
 * Builds ROM zips for the tests. roms writes old.zip and new.zip through rom, which adds shared
 * entries to the files given: Same.apk, a build.prop, an updater-script and META-INF/CERT.SF.
 * Calls is a listener that records a job's start, end and text lines in the order they arrive.
 */
package pro.caltalio.ota.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Two small ROM zips, old.zip and new.zip: a changed, an unchanged and (new only) a new file under
 * system/, and boot.img in the new one. The package they give is ota_v4.4.4_hammer_100_101.zip.
 */
public class Fixtures {

	public static void roms(File dir, boolean setMetadata) throws IOException {
		final byte[] changed = new byte[20000];
		// The seed 1 gives the same 20000 bytes on every run. The old ROM gets a clone because the
		// array is changed afterwards.
		new Random(1).nextBytes(changed);
		rom(new File(dir, "old.zip"), "100", setMetadata, Map.of("system/app/Changed.apk", changed.clone()));
		// Flipping the low bit of byte 100 makes the new Changed.apk differ from the old one in a
		// single byte.
		changed[100] ^= 1;
		rom(new File(dir, "new.zip"), "101", setMetadata, Map.of("system/app/Changed.apk", changed,
				"system/app/New.apk", bytes("new"), "boot.img", bytes("boot")));
	}

	static void rom(File file, String incremental, boolean setMetadata, Map<String, byte[]> files)
			throws IOException {
		// The TreeMap writes entries sorted by name, so the zip order is the same on every run.
		// The puts below replace any caller entry with the same name.
		final Map<String, byte[]> entries = new TreeMap<>(files);
		entries.put("system/app/Same.apk", bytes("same"));
		// The incremental appears both as ro.build.version.incremental and inside the fingerprint,
		// for example 100 for old.zip and 101 for new.zip.
		entries.put("system/build.prop", bytes("# test ROM\nro.product.device=hammer\nro.build.product=hammer\n"
				+ "ro.build.version.release=4.4.4\nro.build.version.incremental=" + incremental
				+ "\nro.build.fingerprint=acme/hammer/hammer:4.4.4/KTU84P/" + incremental + ":user/release-keys\n"));
		// setMetadata chooses between a set_metadata line and a set_perm line for Same.apk,
		// between the mount line and the unmount line.
		entries.put("META-INF/com/google/android/updater-script", bytes("mount(\"ext4\", \"EMMC\", \"/dev/block/system\", \"/system\");\n"
				+ (setMetadata ? "set_metadata(\"/system/app/Same.apk\", \"uid\", 0, \"gid\", 0, \"mode\", 0644);\n"
						: "set_perm(0, 0, 0644, \"/system/app/Same.apk\");\n")
				+ "unmount(\"/system\");\n"));
		// An existing signature file, of the kind Sign.signFile drops before signing.
		entries.put("META-INF/CERT.SF", bytes("Signature-Version: 1.0\n"));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (final Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
			}
		}
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Records "start", "end" and each text. */
	public static class Calls implements ProgressListener {
		/**
		 * Copy-on-write, so a test can read the list while another thread adds to it.
		 */
		public final List<String> calls = new CopyOnWriteArrayList<>();

		public void onStartJob() {
			calls.add("start");
		}

		public void onEndJob() {
			calls.add("end");
		}

		public void onTextProgress(String text) {
			calls.add(text);
		}

		/**
		 * Bar values are ignored; only start, end and text are recorded.
		 */
		public void onPercentProgress(int percent) {
		}

		public void initProgressBar(int max, int percent, boolean isIndeterminate) {
		}
	}

}
