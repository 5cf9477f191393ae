package pro.caltalio.ota.dialog;

import javax.swing.JFileChooser;

/**
 * Shows a modal file chooser from the constructor. Afterwards isFileSelected is true only if a
 * file was approved, and getFilePath then returns its absolute path. Otherwise the path is null.
 */
public class OpenFileDialog extends OpenFolderDialog {

	public OpenFileDialog() {
		super(JFileChooser.FILES_ONLY);
	}

}
