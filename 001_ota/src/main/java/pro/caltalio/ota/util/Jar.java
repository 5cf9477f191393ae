package pro.caltalio.ota.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Class-path resources for code that needs them as files.
 */
public class Jar {

	/**
	 * Copies the resource, e.g. "/prebuilt/sign/testkey.pk8", to a temporary file that is deleted
	 * on exit. A resource that does not exist throws.
	 */
	public static File getResourceAsFile(String path) throws IOException {
		InputStream in = Jar.class.getResourceAsStream(path);
		if (in == null)
			throw new FileNotFoundException("No resource " + path);
		File file = File.createTempFile("ota", "_" + new File(path).getName());
		file.deleteOnExit();
		FileUtils.copyInputStreamToFile(in, file);
		return file;
	}

}
