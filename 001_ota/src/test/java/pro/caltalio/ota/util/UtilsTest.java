/*
 * Each test checks one helper's edge cases: missing paths and failing commands for OS and Jar, a
 * comment line and an absent key for build.prop parsing, and a zip round trip that keeps names and
 * bytes.
 */
package pro.caltalio.ota.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OS, BuildPropUtils, Jar and ZipUtils, on which Create OTA rests. */
class UtilsTest {

	@Test
	void osAndJarErrorPaths(@TempDir File dir) throws Exception {
		// Deleting a folder that does not exist must not throw.
		OS.rmdir(new File(dir, "missing"));
		OTAException e = assertThrows(OTAException.class,
				() -> OS.cpdir(new File(dir, "missing").getPath(), new File(dir, "copy").getPath()));
		assertTrue(e.getMessage().contains("missing"));
		// exec captures the command's output, so the message carries what the command printed. The
		// command needs sh on the host.
		e = assertThrows(OTAException.class, () -> OS.exec(new String[] { "sh", "-c", "echo broken; exit 3" }));
		assertTrue(e.getMessage().contains("broken"));
		// A command that cannot start comes back as OTAException, not as IOException.
		assertThrows(OTAException.class, () -> OS.exec(new String[] { new File(dir, "no-such-command").getPath() }));
		// The test expects no resource at this path, so the lookup throws.
		assertThrows(IOException.class, () -> Jar.getResourceAsFile("/prebuilt/nix/bsdiff"));
	}

	@Test
	void buildPropValuesStayWholeAndAbsentKeysAreNull(@TempDir File dir) throws Exception {
		final File prop = new File(dir, "build.prop");
		// The fingerprint value contains ':' and '/' but no '=', so it is kept whole. The
		// commented line must not define ro.product.device.
		Files.writeString(prop.toPath(), "# ro.product.device=comment\n\nro.build.fingerprint=brand/dev/dev:4.4/KTU84P/123:user/release-keys\n");
		final BuildPropUtils props = new BuildPropUtils(prop.getPath());
		assertEquals("brand/dev/dev:4.4/KTU84P/123:user/release-keys", props.readProp("ro.build.fingerprint"));
		assertNull(props.readProp("ro.product.device"));
		// A missing file fails in the constructor, before any key is read.
		assertThrows(IOException.class, () -> new BuildPropUtils(new File(dir, "missing").getPath()));
	}

	@Test
	void zipAndUnzipKeepNamesAndBytes(@TempDir File dir) throws Exception {
		final List<String> names = List.of("META-INF/com/google/android/updater-script", "boot.img", "patch/system/app/X.apk.p");
		for (final String name : names) {
			new File(dir, "ota/" + name).getParentFile().mkdirs();
			Files.writeString(new File(dir, "ota/" + name).toPath(), name);
		}
		final File zip = new File(dir, "ota.zip"), folder = new File(dir, "unpacked");
		// With a null listener, zip and unzip report no progress.
		ZipUtils.zip(new File(dir, "ota"), zip, null);
		try (ZipFile zipFile = new ZipFile(zip)) {
			// The names are sorted because listFiles gives them in no defined order.
			assertEquals(names, Collections.list(zipFile.entries()).stream().map(ZipEntry::getName).sorted().toList());
		}
		// unzip returns the target folder's absolute path.
		assertEquals(folder.getAbsolutePath(), ZipUtils.unzip(zip, folder, null));
		for (final String name : names)
			assertArrayEquals(name.getBytes(), Files.readAllBytes(new File(folder, name).toPath()));
	}

}
