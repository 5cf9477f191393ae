/*
 * Runs OTAUtils.makeOTA end to end on fixture ROMs and checks the package it writes: its name, the
 * removed work folder, the listener's start and end, the updater-script text, and which entries
 * are patched, copied whole or left out. A second test gives a file pair that cannot be patched
 * and checks that the call throws, still reports end, and leaves no output folder.
 */
package pro.caltalio.ota.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class OTAUtilsTest {

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void makeOTAPatchesChangedFilesAndAddsNewOnes(boolean setMetadata, @TempDir File dir) throws Exception {
		// Both script styles are run; with true, the fixture scripts use set_metadata lines
		// instead of set_perm.
		Fixtures.roms(dir, setMetadata);
		final Fixtures.Calls listener = new Fixtures.Calls();
		final File out = new File(dir, "out");
		OTAUtils.makeOTA(new File(dir, "old.zip").getPath(), new File(dir, "new.zip").getPath(),
				new File(dir, "work").getAbsolutePath(), out.getPath(), listener);

		// The name is built from the fixture build.prop: release 4.4.4, device hammer and
		// incrementals 100 and 101.
		assertArrayEquals(new String[] { "ota_v4.4.4_hammer_100_101.zip" }, out.list());
		// The work folder is given as an absolute path and must be gone after a successful run.
		assertFalse(new File(dir, "work").exists());
		assertEquals("start", listener.calls.get(0));
		assertTrue(listener.calls.contains("system/app/New.apk"));
		assertEquals("end", listener.calls.get(listener.calls.size() - 1));
		try (ZipFile zip = new ZipFile(new File(out, out.list()[0]))) {
			final String script = new String(zip.getInputStream(zip.getEntry("META-INF/com/google/android/updater-script"))
					.readAllBytes(), StandardCharsets.UTF_8);
			// The package's script must keep the ROM script's mount line first and its unmount
			// line last.
			assertTrue(script.startsWith("mount(\"ext4\""));
			assertTrue(script.contains(setMetadata ? "\nset_metadata(\"/system/app/Same.apk\"" : "\nset_perm(0, 0, 0644"));
			assertTrue(script.endsWith("\nunmount(\"/system\");\n"));
			// The expected device check depends on the style: a getprop … || abort( form with
			// set_metadata, and otherwise one assert over ro.product.device or ro.build.product.
			assertTrue(script.contains(setMetadata ? "getprop(\"ro.product.device\") == \"hammer\" || abort("
					: "assert(getprop(\"ro.product.device\") == \"hammer\" || getprop(\"ro.build.product\") == \"hammer\");"));
			// apply_patch_check stands alone on its own line in the set_metadata style and sits
			// inside assert( in the other.
			assertTrue(script.contains((setMetadata ? "\n" : "assert(") + "apply_patch_check(\"/system/app/Changed.apk\""));
			assertTrue(script.contains("\napply_patch(\"/system/app/Changed.apk\", \"-\", "));
			for (final String file : List.of("Same.apk", "New.apk"))
				assertFalse(script.contains("apply_patch(\"/system/app/" + file) || script.contains("apply_patch_check(\"/system/app/" + file));
			// The changed file ships only as a .p patch under patch/. New.apk and boot.img ship
			// whole, and the unchanged Same.apk does not ship at all.
			assertNotNull(zip.getEntry("patch/system/app/Changed.apk.p"));
			assertNotNull(zip.getEntry("system/app/New.apk"));
			assertNotNull(zip.getEntry("boot.img"));
			assertNull(zip.getEntry("system/app/Same.apk"));
			assertNull(zip.getEntry("patch/system/app/Same.apk.p"));
		}
	}

	@Test
	void makeOTAFailsAndTellsTheListenerOfTheEndWhenAPatchCannotBeMade(@TempDir File dir) throws Exception {
		// bsdiff cannot read an empty file.
		Fixtures.rom(new File(dir, "old.zip"), "100", false, Map.of("system/etc/empty.conf", new byte[0]));
		Fixtures.rom(new File(dir, "new.zip"), "101", false, Map.of("system/etc/empty.conf", new byte[] { 1 }));
		final Fixtures.Calls listener = new Fixtures.Calls();
		final File out = new File(dir, "out");
		// The failure has to reach the caller as an IOException.
		assertThrows(IOException.class, () -> OTAUtils.makeOTA(new File(dir, "old.zip").getPath(),
				new File(dir, "new.zip").getPath(), new File(dir, "work").getAbsolutePath(), out.getPath(), listener));
		assertEquals("start", listener.calls.get(0));
		// The listener still gets end after the failure.
		assertEquals("end", listener.calls.get(listener.calls.size() - 1));
		// A failed job must not create the output folder.
		assertFalse(out.exists());
	}

}
