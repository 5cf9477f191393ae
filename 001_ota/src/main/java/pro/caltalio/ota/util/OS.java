package pro.caltalio.ota.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * File and process operations used while a package is built.
 */
public class OS {

	/**
	 * Deletes the folder with all it holds. A folder that does not exist is no error.
	 */
	public static void rmdir(String path) throws OTAException {
		rmdir(new File(path));
	}

	public static void rmdir(File dir) throws OTAException {
		try {
			FileUtils.deleteDirectory(dir);
		} catch (IOException e) {
			throw new OTAException("Cannot delete " + dir + ": " + e.getMessage(), e);
		}
	}

	public static void cp(String from, String to) throws IOException {
		FileUtils.copyFile(new File(from), new File(to));
	}

	public static void cpdir(String from, String to) throws OTAException {
		try {
			FileUtils.copyDirectory(new File(from), new File(to));
		} catch (IOException e) {
			throw new OTAException("Cannot copy " + from + " to " + to + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Runs the command and waits for it. Its output is read while it runs so that it cannot block.
	 * A command that cannot start or ends with a non-zero exit code throws.
	 */
	public static void exec(String[] cmd) throws OTAException {
		try {
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String output = IOUtils.toString(process.getInputStream(), "UTF-8");
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				throw new OTAException(Arrays.toString(cmd) + " exited with " + exitCode + ": " + output);
			}
		} catch (IOException e) {
			throw new OTAException("Cannot run " + Arrays.toString(cmd) + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new OTAException("Interrupted: " + Arrays.toString(cmd), e);
		}
	}

}
