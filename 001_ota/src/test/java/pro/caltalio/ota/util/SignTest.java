/*
 * Signs a small zip with the bundled test key and checks both signatures: the JAR signature
 * through a verifying JarFile, and the whole-file CMS signature by reading the zip comment footer
 * that Sign writes. Flipping one byte of the output must then make the whole-file check fail.
 */
package pro.caltalio.ota.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignTest {

	@Test
	void signsTheJarAndTheWholeFileWithTheTestKey(@TempDir File dir) throws Exception {
		final File input = new File(dir, "rom.zip"), output = new File(dir, "ota.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(input))) {
			// Includes a CERT.SF, which signFile drops before it signs.
			for (final String name : new String[] { "META-INF/CERT.SF", "system/app/X.apk" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes());
			}
		}
		final File certFile = Jar.getResourceAsFile("/prebuilt/sign/testkey.x509.pem");
		final X509Certificate cert;
		try (InputStream in = new FileInputStream(certFile)) {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		Sign.signFile(true, certFile.getPath(), Jar.getResourceAsFile("/prebuilt/sign/testkey.pk8").getPath(),
				input.getPath(), output.getPath());

		try (JarFile jar = new JarFile(output, true)) {
			final JarEntry entry = jar.getJarEntry("system/app/X.apk");
			// JarFile checks an entry's digest only when the entry is read to its end, and
			// getCodeSigners is filled in only after that.
			jar.getInputStream(entry).readAllBytes();
			assertEquals(cert, entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0));
		}
		final byte[] bytes = Files.readAllBytes(output.toPath());
		assertTrue(wholeFileSignatureVerifies(bytes, cert));
		// Byte 100 lies in the signed bytes near the start of the file, so the check must now
		// fail.
		bytes[100] ^= 1;
		assertFalse(wholeFileSignatureVerifies(bytes, cert));
	}

	/** Reads the footer, then checks the signature over all bytes before the comment length. */
	private static boolean wholeFileSignatureVerifies(byte[] file, X509Certificate cert) throws Exception {
		final int n = file.length;
		// 0xFF is read back as -1 because Java bytes are signed.
		assertEquals(-1, file[n - 4]);
		assertEquals(-1, file[n - 3]);
		// Both values are little-endian. start is the signature's distance from the end and
		// comment is the comment length. For example, a 1000-byte signature gives 1006 for both,
		// so the signature spans n-1006 up to n-6.
		final int start = (file[n - 6] & 0xff) | (file[n - 5] & 0xff) << 8;
		final int comment = (file[n - 2] & 0xff) | (file[n - 1] & 0xff) << 8;
		// The signature is detached, so the signed content is passed in: every byte before the
		// 2-byte comment length, that is n - comment - 2 bytes.
		final CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(Arrays.copyOf(file, n - comment - 2)),
				Arrays.copyOfRange(file, n - start, n - 6));
		return signed.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
	}

}
