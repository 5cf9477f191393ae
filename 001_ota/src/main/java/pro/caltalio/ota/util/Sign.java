package pro.caltalio.ota.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs an update package as a JAR (SHA-256) and, if asked, over the whole file in the zip comment,
 * in the layout that Android recovery checks.
 */
public class Sign {

	/**
	 * @param signWholeFile - also put the whole-file signature into the zip comment
	 * @param certificate - X.509 certificate, PEM
	 * @param privateKey - RSA private key, unencrypted PKCS#8 DER
	 */
	public static void signFile(boolean signWholeFile, String certificate, String privateKey, String input,
			String output) throws Exception {
		final X509Certificate cert;
		try (InputStream in = new FileInputStream(certificate)) {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		final PrivateKey key = KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(privateKey))));

		// The input's own manifest and signature files, e.g. a ROM's CERT.SF, are dropped.
		final File unsigned = File.createTempFile("ota", ".zip");
		try {
			try (ZipFile in = new ZipFile(input);
					ZipOutputStream out = new ZipOutputStream(new FileOutputStream(unsigned))) {
				for (final ZipEntry entry : Collections.list(in.entries())) {
					if (entry.getName().toUpperCase().matches("META-INF/(MANIFEST\\.MF|[^/]*\\.(SF|RSA|DSA|EC))"))
						continue;
					out.putNextEntry(new ZipEntry(entry.getName()));
					try (InputStream data = in.getInputStream(entry)) {
						data.transferTo(out);
					}
				}
			}
			final ByteArrayOutputStream jar = new ByteArrayOutputStream();
			try (ZipFile in = new ZipFile(unsigned)) {
				new JarSigner.Builder(key, CertificateFactory.getInstance("X.509").generateCertPath(List.of(cert)))
						.digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").signerName("CERT")
						.build().sign(in, jar);
			}
			final byte[] bytes = jar.toByteArray();
			Files.write(Paths.get(output), signWholeFile ? signWholeFile(bytes, cert, key) : bytes);
		} finally {
			unsigned.delete();
		}
	}

	/**
	 * The zip has no comment yet. Everything before its 2-byte comment length is signed, and the
	 * comment becomes the DER PKCS#7 signature and a 6-byte footer: the distance from the end of the
	 * file to the signature, 0xFF 0xFF, and the comment length, each 2 bytes little-endian.
	 */
	private static byte[] signWholeFile(byte[] zip, X509Certificate cert, PrivateKey key) throws Exception {
		final int signedLength = zip.length - 2;
		final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setDirectSignature(true).build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
		generator.addCertificates(new JcaCertStore(List.of(cert)));
		final byte[] signature = generator.generate(new CMSProcessableByteArray(Arrays.copyOf(zip, signedLength)), false)
				.getEncoded(ASN1Encoding.DER);
		final int commentLength = signature.length + 6;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(zip, 0, signedLength);
		out.write(new byte[] { (byte) commentLength, (byte) (commentLength >> 8) });
		out.write(signature);
		out.write(new byte[] { (byte) commentLength, (byte) (commentLength >> 8), (byte) 0xff, (byte) 0xff,
				(byte) commentLength, (byte) (commentLength >> 8) });
		return out.toByteArray();
	}

}
