/*
 * Drives a frame through its buttons. open builds the frame on the event thread before each test,
 * and close disposes of it afterwards. field reads the frame's private widgets by reflection.
 * choose answers the modal file chooser that a button opens by polling the open windows. The
 * create test waits on enabled-change listeners and on log text, because the job ends after the
 * click has returned.
 */
package pro.caltalio.ota;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.caltalio.ota.util.Fixtures;

/**
 * The window's jobs, run through the buttons of a Main as its main method builds it. Each program
 * has a MainTest that names its Main. Needs a display (xvfb-run).
 */
public abstract class WindowJobs {

	/**
	 * Called once per test, on the event thread.
	 */
	private final Supplier<JFrame> start;
	private JFrame frame;

	protected WindowJobs(Supplier<JFrame> start) {
		this.start = start;
	}

	@BeforeEach
	void open() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame = start.get());
		// The empty task lets any events that building the frame queued run before a test starts.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	void logButtonTogglesTheHeightBy200() throws Exception {
		final JButton log = field("btnLOG");
		final int height = frame.getHeight();
		// doClick runs its handlers before invokeAndWait returns, so the height can be read at
		// once: first 200 higher, then back where it was.
		SwingUtilities.invokeAndWait(log::doClick);
		assertEquals(height + 200, frame.getHeight());
		SwingUtilities.invokeAndWait(log::doClick);
		assertEquals(height, frame.getHeight());
	}

	@Test
	void createOtaBuildsThePackageFromTheChosenFiles(@TempDir File dir) throws Exception {
		Fixtures.roms(dir, false);
		final JTextArea log = field("jLog");
		final JButton create = field("btnOTA"), oldROM = field("btnOldROM");
		final String emptyLog = log.getText();
		SwingUtilities.invokeAndWait(create::doClick);
		// Create with no files chosen must leave the log unchanged.
		assertEquals(emptyLog, log.getText());

		choose(oldROM, new File(dir, "old.zip"));
		// A cancelled chooser must keep the earlier choice, so the field still shows old.zip's
		// absolute path.
		choose(oldROM, null);
		assertEquals(new File(dir, "old.zip").getAbsolutePath(), this.<JTextField>field("edtOldROM").getText());
		choose(field("btnNewROM"), new File(dir, "new.zip"));
		final File out = new File(dir, "out");
		out.mkdir();
		choose(field("btnOutFolder"), out);

		// Each list should record false and then true, as the job disables and then re-enables the
		// controls. Copy-on-write lists let this thread read while the listeners add.
		final List<Boolean> inputStates = new CopyOnWriteArrayList<>(), createStates = new CopyOnWriteArrayList<>();
		oldROM.addPropertyChangeListener("enabled", e -> inputStates.add((Boolean) e.getNewValue()));
		create.addPropertyChangeListener("enabled", e -> createStates.add((Boolean) e.getNewValue()));
		SwingUtilities.invokeAndWait(create::doClick);
		// Waits up to 600 × 100 ms, that is 60 s, for both the disable and the re-enable event.
		for (int i = 0; i < 600 && inputStates.size() < 2; i++)
			Thread.sleep(100);
		// Drains the event queue so that the log text and the output folder reflect the finished
		// job.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(List.of(false, true), inputStates);
		assertEquals(List.of(false, true), createStates);
		assertTrue(log.getText().contains("Done!"));
		assertArrayEquals(new String[] { "ota_v4.4.4_hammer_100_101.zip" }, out.list());

		// Overwriting new.zip makes the next build fail. The test expects a W: line naming the
		// ZipException in the log, and create enabled again.
		Files.writeString(new File(dir, "new.zip").toPath(), "not a zip");
		SwingUtilities.invokeAndWait(create::doClick);
		for (int i = 0; i < 600 && !log.getText().contains("W: java.util.zip.ZipException"); i++)
			Thread.sleep(100);
		assertTrue(log.getText().contains("W: java.util.zip.ZipException"));
		assertTrue(create.isEnabled());
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the frame's own class, so the widget has to be declared
		// there and not in a superclass.
		final Field field = frame.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(frame);
	}

	/** Clicks the button and answers its chooser: approves the file, or cancels for null. */
	private static void choose(JButton button, File file) throws Exception {
		// invokeLater, not invokeAndWait: the modal chooser blocks the click until it is answered,
		// so this thread has to stay free to find and answer it.
		SwingUtilities.invokeLater(button::doClick);
		JFileChooser chooser = null;
		// Polls up to 100 × 100 ms for a showing dialog whose first content component is a
		// JFileChooser. If none appears, shown is null and the step below throws.
		for (int i = 0; chooser == null && i < 100; i++) {
			Thread.sleep(100);
			for (final Window window : Window.getWindows())
				if (window.isShowing() && window instanceof JDialog
						&& ((JDialog) window).getContentPane().getComponent(0) instanceof JFileChooser)
					chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
		}
		final JFileChooser shown = chooser;
		SwingUtilities.invokeAndWait(() -> {
			if (file == null) {
				shown.cancelSelection();
			} else {
				shown.setSelectedFile(file);
				shown.approveSelection();
			}
		});
		// Lets the click's remaining handlers finish after the chooser closes, before the caller
		// reads any fields.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

}
