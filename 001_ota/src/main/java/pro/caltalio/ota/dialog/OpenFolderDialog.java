/*
 * Opens a modal Swing file chooser as soon as an instance is built and keeps the result: the
 * absolute path of the approved selection, plus a flag telling whether one was made. The
 * no-argument form lets only directories be picked, and subclasses can pass another selection
 * mode.
 */
package pro.caltalio.ota.dialog;

import java.io.File;

import javax.swing.JFileChooser;

public class OpenFolderDialog {

	private static JFileChooser jfcChooser = null;
	private String sDirectory;
	private boolean bIsFile = false;

	public OpenFolderDialog() {
		this(JFileChooser.DIRECTORIES_ONLY);
	}

	/**
	 * Shows the chooser in the given JFileChooser selection mode.
	 */
	protected OpenFolderDialog(int selectionMode) {

		jfcChooser = new JFileChooser();
		jfcChooser.setCurrentDirectory(new File("."));
		jfcChooser.setFileSelectionMode(selectionMode);
		jfcChooser.setAcceptAllFileFilterUsed(false);

		int fileState = jfcChooser.showOpenDialog(null);

		File dir = jfcChooser.getSelectedFile();
		// Cancel, an error, or approval with nothing selected leaves the path null and
		// isFileSelected false.
		if ((dir != null) && (fileState == JFileChooser.APPROVE_OPTION)) {
			setFilePath(dir.getAbsolutePath());
			
		} else if (fileState == JFileChooser.CANCEL_OPTION) {
			bIsFile = false;
		}

	}

	public String getFilePath() {
		return sDirectory;
	}

	public boolean isFileSelected() {
		return bIsFile;
	}

	private void setFilePath(String fpath) {
		sDirectory = fpath;
		bIsFile = true;
	}

}
