/*
 * Builds and drives one Swing window that collects an old ROM file, a new ROM file and an output
 * folder, then runs OTAUtils.makeOTA on a background SwingWorker. Paths chosen in the dialogs are
 * stored both in the text fields and in static fields. The create handler derives a work directory
 * under HOME_DIR from the two file names, removes leftover subfolders and starts Worker. The
 * window itself is the ProgressListener passed to makeOTA, so its callbacks toggle the inputs,
 * drive the progress bar and send text into the root logger. At construction, logging is rewired
 * so that records reach the console, the on-screen log area and a file.
 */
package pro.caltalio.ota;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import pro.caltalio.ota.dialog.OpenFileDialog;
import pro.caltalio.ota.dialog.OpenFolderDialog;
import pro.caltalio.ota.ui.BButtonUI;
import pro.caltalio.ota.util.OS;
import pro.caltalio.ota.util.OTAException;
import pro.caltalio.ota.util.OTAUtils;
import pro.caltalio.ota.util.ProgressListener;

public class Main extends javax.swing.JFrame implements ProgressListener {

    /**
     * Height of the packed window, captured in the constructor before any Log toggle;
     * btnLOGActionPerformed treats it as the collapsed height.
     */
    private Integer formHeight;
    /**
     * The root logger (empty name), so records from any logger in the process pass through the
     * handlers that initLogging installs.
     */
    private static final Logger LOGGER = Logger.getLogger("");
    /**
     * Base directory for work folders and the default output folder; the constructor sets it to
     * the folder holding the running code.
     */
    private static String HOME_DIR;
    private static String OUT_DIR;
    /**
     * Name of the per-pair work folder under HOME_DIR, rebuilt on each Create OTA click and read
     * by Worker when it runs.
     */
    private static String WORK_DIR_NAME = "";
    /**
     * Absolute paths set only by the file dialogs; Worker reads these static values when it runs
     * rather than copying them at construction.
     */
    private static String oldROM;
    private static String newROM;

    public static Image getIcon() {
        final URL url = ClassLoader.getSystemResource("pro/caltalio/ota/resources/icon.png");
        Toolkit kit = Toolkit.getDefaultToolkit();
        return kit.createImage(url);
    }

    private static String getVersion() {
        return "1.0.1";
    }

    public Main() {
        // initComponents ends with pack(), so the getHeight() call below records the packed
        // height.
        setIconImage(getIcon());
        initComponents();
        setResizable(false);
        setTitle("OTA Creator GUI v" + getVersion());
        formHeight = getHeight();

// Logger
        jLog.append(System.getProperty("line.separator"));

// Init Components
        edtOldROM.setMaximumSize(edtOldROM.getSize());
        // These run after pack(), so each path field's current packed size becomes its maximum and
        // the field cannot grow wider than it was laid out.
        edtNewROM.setMaximumSize(edtNewROM.getSize());
        edtOutFolder.setMaximumSize(edtOutFolder.getSize());

        btnExit.setUI(new BButtonUI());
        btnLOG.setUI(new BButtonUI());
        btnOutFolder.setUI(new BButtonUI());
        btnOldROM.setUI(new BButtonUI());
        btnNewROM.setUI(new BButtonUI());
        btnOTA.setUI(new BButtonUI());

        // These minimum sizes of 100x30 replace the 80x30 minimums that initComponents set on
        // btnOTA, btnExit and btnLOG.
        btnExit.setMinimumSize(new Dimension(100, 30));
        btnLOG.setMinimumSize(new Dimension(100, 30));
        btnOutFolder.setMinimumSize(new Dimension(100, 30));
        btnOTA.setMinimumSize(new Dimension(100, 30));

        try {
            // If the file handler cannot be created, the IOException is ignored. By then the old
            // root handlers are already removed and the console/jLog handler is attached, so
            // logging continues without ota.log.
            initLogging();
        } catch (IOException ex) {
        }

        // Location of the jar or class folder this class was loaded from, as a URL path that may
        // contain escapes such as %20.
        String codeSourcePath = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        HOME_DIR = System.getProperty("user.dir");
        try {
            // The path is taken from a URL, so it is URL-decoded. Literal '+' is first turned into
            // %2B because URLDecoder would otherwise read it as a space. Example:
            // /opt/my%20tools+x/ota.jar gives parent /opt/my%20tools+x, which becomes /opt/my
            // tools+x. If decoding throws, HOME_DIR stays the working directory.
            HOME_DIR = URLDecoder.decode(new File(codeSourcePath).getParentFile().getPath().replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        // These lines are logged after initLogging, so they appear in jLog, on the console and in
        // ota.log.
        LOGGER.info(" Copyright: 2014, Sample Dev (sampledev@forum)");
        LOGGER.info(" WWW: <http://ota-creator.example>");
        LOGGER.info(" Email: <author@ota-creator.example>");
        LOGGER.info(" All Rights Reserved");
        LOGGER.info(" ****************************************************");
        LOGGER.info(" Welcome to \"Android ROM Delta Update Creator\" v" + getVersion());
        LOGGER.info(" ****************************************************");
        LOGGER.info(" ");
    }

    private void initLogging() throws IOException {
        // Removing every existing root handler first means each record is written once by the
        // handlers added below and not also by the default console handler.
        Logger logger = Logger.getLogger("");
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }

// Create handler for output logger to JTextArea.
        Handler handler = new ConsoleHandler();
        logger.addHandler(handler);
        // This formatter also feeds the window. Each time the console handler formats a record,
        // the same text is queued onto the event thread, appended to jLog, and the caret is moved
        // to the end so the area scrolls to the newest line.
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                Date now = new Date();
                java.text.DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                // Layout is "[dd.MM.yyyy HH:mm:ss] L: message" plus a newline, where L is the
                // first letter of the level name, e.g. 'I' for INFO and 'W' for WARNING. The
                // timestamp is the time of formatting, not the record's own time.
                String logMessage = "[" + dateFormat.format(now) + "] " + record.getLevel().toString().charAt(0) + ": " + record.getMessage() + System.getProperty("line.separator");
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        jLog.append(logMessage);
                        jLog.setCaretPosition(jLog.getDocument().getLength());
                    }
                });
                return logMessage;
            }
        });

// Add filehandler
        FileHandler txtfh = new FileHandler("ota.log");
        logger.addHandler(txtfh);
        // Gives the file handler the console handler's level, so both sinks keep the same set of
        // records.
        txtfh.setLevel(handler.getLevel());
        txtfh.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                Date now = new Date();
                java.text.DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                // Produces the same line as the console formatter but does not touch jLog.
                return "[" + dateFormat.format(now) + "] " + record.getLevel().toString().charAt(0) + ": " + record.getMessage() + System.getProperty("line.separator");
            }
        });
    }

    /**
     * Toggles the path fields, their browse buttons and btnOTA. btnLOG and btnExit keep their state.
     */
    private void changeInterfaceState(Boolean enable) {
        // Called with false from onStartJob and true from onEndJob, so inputs are locked only
        // while a job reports itself as running.
        btnOTA.setEnabled(enable);
        edtNewROM.setEnabled(enable);
        edtOldROM.setEnabled(enable);
        edtOutFolder.setEnabled(enable);
        btnNewROM.setEnabled(enable);
        btnOldROM.setEnabled(enable);
        btnOutFolder.setEnabled(enable);
    }

    private void initComponents() {

        lbOldROM = new javax.swing.JLabel();
        lbNewROM = new javax.swing.JLabel();
        lbOutFolder = new javax.swing.JLabel();
        edtOldROM = new javax.swing.JTextField();
        edtNewROM = new javax.swing.JTextField();
        edtOutFolder = new javax.swing.JTextField();
        btnOldROM = new javax.swing.JButton();
        btnNewROM = new javax.swing.JButton();
        btnOutFolder = new javax.swing.JButton();
        btnOTA = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jLog = new javax.swing.JTextArea();
        ProgressBar = new javax.swing.JProgressBar();
        btnExit = new javax.swing.JButton();
        btnLOG = new javax.swing.JButton();
        lbCopyright = new javax.swing.JLabel();

        // Closing the window ends the JVM; main sets the same operation again.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        lbOldROM.setText("Old ROM");

        lbNewROM.setText("New ROM");

        lbOutFolder.setText("Out folder");

        // The path fields start disabled, so they are filled only by the browse dialogs, which
        // also set the matching static fields.
        edtOldROM.setEnabled(false);

        edtNewROM.setEnabled(false);

        edtOutFolder.setEnabled(false);

        btnOldROM.setText("...");
        btnOldROM.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOldROMActionPerformed(evt);
            }
        });

        btnNewROM.setText("...");
        btnNewROM.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNewROMActionPerformed(evt);
            }
        });

        btnOutFolder.setText("...");
        btnOutFolder.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOutFolderActionPerformed(evt);
            }
        });

        btnOTA.setText("Create OTA");
        btnOTA.setMargin(new java.awt.Insets(2, 2, 2, 2));
        btnOTA.setMaximumSize(new java.awt.Dimension(80, 30));
        btnOTA.setMinimumSize(new java.awt.Dimension(80, 30));
        btnOTA.setPreferredSize(new java.awt.Dimension(80, 30));
        btnOTA.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOTAActionPerformed(evt);
            }
        });

        jLog.setEditable(false);
        jLog.setBackground(new java.awt.Color(240, 240, 240));
        jLog.setColumns(20);
        jLog.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 10)); // NOI18N
        jLog.setLineWrap(true);
        jLog.setRows(10);
        jLog.setText("Program Log:");
        jScrollPane1.setViewportView(jLog);

        btnExit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/pro/caltalio/ota/resources/exit.png"))); // NOI18N
        btnExit.setText("Exit");
        btnExit.setMargin(new java.awt.Insets(2, 5, 2, 5));
        btnExit.setMaximumSize(new java.awt.Dimension(80, 30));
        btnExit.setMinimumSize(new java.awt.Dimension(80, 30));
        btnExit.setPreferredSize(new java.awt.Dimension(80, 30));
        btnExit.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExitActionPerformed(evt);
            }
        });

        btnLOG.setIcon(new javax.swing.ImageIcon(getClass().getResource("/pro/caltalio/ota/resources/show_hide.png"))); // NOI18N
        btnLOG.setText("Log");
        btnLOG.setMargin(new java.awt.Insets(2, 5, 2, 5));
        btnLOG.setMaximumSize(new java.awt.Dimension(80, 30));
        btnLOG.setMinimumSize(new java.awt.Dimension(80, 30));
        btnLOG.setPreferredSize(new java.awt.Dimension(80, 30));
        btnLOG.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLOGActionPerformed(evt);
            }
        });

        lbCopyright.setText("Copyright © 2014 Sample Dev (sampledev@forum)");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(lbCopyright)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 149, Short.MAX_VALUE)
                .addComponent(btnLOG, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnExit, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addComponent(ProgressBar, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(lbNewROM, javax.swing.GroupLayout.Alignment.TRAILING)
                .addComponent(lbOldROM, javax.swing.GroupLayout.Alignment.TRAILING)
                .addComponent(lbOutFolder, javax.swing.GroupLayout.Alignment.TRAILING)).addGap(18, 18, 18).addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                .addComponent(edtOldROM, javax.swing.GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                .addComponent(edtNewROM)
                .addComponent(edtOutFolder))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                .addComponent(btnNewROM, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 30, Short.MAX_VALUE)
                .addComponent(btnOutFolder, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
                .addComponent(btnOldROM, javax.swing.GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)))
                .addComponent(btnOTA, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Vertically, only the log scroll pane has a maximum of Short.MAX_VALUE, so any extra
        // height from the Log toggle goes to the log area.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(edtOldROM, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnOldROM, javax.swing.GroupLayout.PREFERRED_SIZE, 21, Short.MAX_VALUE)
                .addComponent(lbOldROM))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(btnNewROM, javax.swing.GroupLayout.PREFERRED_SIZE, 21, Short.MAX_VALUE)
                .addComponent(edtNewROM, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(lbNewROM))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(edtOutFolder, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnOutFolder, javax.swing.GroupLayout.PREFERRED_SIZE, 21, Short.MAX_VALUE)
                .addComponent(lbOutFolder))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnOTA, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 30, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(ProgressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(btnExit, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnLOG, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(lbCopyright))
                .addContainerGap())
        );

        pack();
    }

    private void btnExitActionPerformed(java.awt.event.ActionEvent evt) {
        System.exit(0);
    }

    private void btnLOGActionPerformed(java.awt.event.ActionEvent evt) {
        // Toggles between the packed height and 200 pixels more. With formHeight 300, a click at
        // height 300 resizes to 500, and the next click returns to 300. The <= test means any
        // height at or below the packed one expands.
        int orig_height = formHeight;
        int log_height = orig_height + 200;
        if (getHeight() <= orig_height) {
            setSize(getWidth(), log_height);
        } else {
            setSize(getWidth(), orig_height);
        }
    }

    private void btnOutFolderActionPerformed(java.awt.event.ActionEvent evt) {
        OpenFolderDialog dialog = new OpenFolderDialog();
        // Cancelling the dialog leaves both the field and OUT_DIR unchanged.
        if (dialog.isFileSelected()) {
            edtOutFolder.setText(dialog.getFilePath());
            OUT_DIR = dialog.getFilePath();
        }

    }

    private void btnOTAActionPerformed(java.awt.event.ActionEvent evt) {
        // Does nothing unless all three path fields hold text. The fields are disabled and filled
        // only by the dialogs, so non-empty text implies oldROM, newROM and OUT_DIR were set.
        if (!edtOldROM.getText().isEmpty() && !edtNewROM.getText().isEmpty() && !edtOutFolder.getText().isEmpty()) {
            // Work folder name joins the two file names. Example: /roms/a.zip and /roms/b.zip give
            // a.zip_b.zip.otaprj, so the same pair reuses the same folder.
            WORK_DIR_NAME = new File(oldROM).getName() + "_" + new File(newROM).getName() + ".otaprj";
            LOGGER.info("Work dir: " + WORK_DIR_NAME);

            // Falls back to HOME_DIR/output when no output folder was chosen.
            if ((OUT_DIR == null) || (OUT_DIR.isEmpty())) {
                OUT_DIR = HOME_DIR + File.separatorChar + "output";
            }

            LOGGER.info("Work dir: " + WORK_DIR_NAME);
            // mkdirs creates missing parents and returns false instead of throwing, so an existing
            // work or output folder is not an error here.
            new File(HOME_DIR + File.separatorChar + WORK_DIR_NAME).mkdirs();
            new File(OUT_DIR).mkdirs();

            String oldROMDir = HOME_DIR + File.separatorChar + WORK_DIR_NAME + File.separatorChar + "oldROM";
            String newROMDir = HOME_DIR + File.separatorChar + WORK_DIR_NAME + File.separatorChar + "newROM";

            // Folders left under the work folder by an earlier run for the same pair are removed
            // before a new run. A failure is only logged as a warning and the job still starts.
            if (new File(oldROMDir).exists() || new File(newROMDir).exists()) {
                try {
                    LOGGER.info("Preparing directories. Please, wait...");
                    OS.rmdir(oldROMDir);
                    OS.rmdir(newROMDir);
                } catch (OTAException e) {
                    LOGGER.warning(e.getMessage());
                }
            }

            try {
                // execute() returns at once and the job runs on a SwingWorker thread, so this
                // handler returns before generation finishes; errors from the job surface in
                // Worker.done.
                new Worker(OUT_DIR).execute();
            } catch (Exception e) {
                LOGGER.warning(e.getMessage());
            }

        }

    }

    private void btnNewROMActionPerformed(java.awt.event.ActionEvent evt) {
        OpenFileDialog OpenFileD = new OpenFileDialog();
        if (OpenFileD.isFileSelected()) {
            edtNewROM.setText(OpenFileD.getFilePath());
            // The static copy is what Worker passes on; the text field only displays it.
            newROM = OpenFileD.getFilePath();
        }
    }

    private void btnOldROMActionPerformed(java.awt.event.ActionEvent evt) {
        OpenFileDialog OpenFileD = new OpenFileDialog();
        if (OpenFileD.isFileSelected()) {
            edtOldROM.setText(OpenFileD.getFilePath());
            oldROM = OpenFileD.getFilePath();
        }
    }

    public static void main(String args[]) {
        try {
            // Runs before any component is built, so the whole window uses the system look and
            // feel. A failure is logged through the default root handlers, since initLogging has
            // not yet run.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            LOGGER.info(ex.getMessage());
        }
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                Main mForm = new Main();
                mForm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                mForm.setVisible(true);
                // A null argument centres the window on the screen.
                mForm.setLocationRelativeTo(null);
            }
        });
    }

    @Override
    public void onStartJob() {
        changeInterfaceState(false);
    }

    @Override
    public void onEndJob() {
        changeInterfaceState(true);
    }

    @Override
    public void onTextProgress(String text) {
        // Empty strings are dropped so they add no blank timestamped lines to the log.
        if (!text.isEmpty()) {
            LOGGER.info(text);
        }
    }

    @Override
    public void onPercentProgress(int percent) {
        ProgressBar.setValue(percent);
    }

    /**
     * Sets the indeterminate flag, maximum and current value together. The value is set after the
     * maximum so it is checked against the new range.
     */
    @Override
    public void initProgressBar(int max, int percent, boolean indeterminate) {
        ProgressBar.setIndeterminate(indeterminate);
        ProgressBar.setMaximum(max);
        ProgressBar.setValue(percent);
    }

    @Override
    public void onTextProgress(String label, String log) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Runs the generation off the event thread. doInBackground calls makeOTA with Main.this as
     * listener, and done() runs on the event thread after it finishes or fails.
     */
    class Worker extends SwingWorker<Integer, String> {

        /**
         * Output folder fixed when the worker is built, unlike the ROM paths and work folder,
         * which are read from the statics when the job runs.
         */
        private String out;

        public Worker(String s) {
            out = s;
        }

        @Override
        protected Integer doInBackground() throws Exception {
            // The work folder argument is HOME_DIR joined with the WORK_DIR_NAME built by the
            // click handler.
            OTAUtils.makeOTA(oldROM, newROM, HOME_DIR + File.separatorChar + WORK_DIR_NAME, out, Main.this);
            return 1;
        }

        @Override
        protected void done() {
            try {
                get();
            } catch (Exception e) {
                LOGGER.warning(e.getMessage());
            }
        }
    }

    /**
     * Created in initComponents; the listener callbacks update it directly.
     */
    private javax.swing.JProgressBar ProgressBar;
    private javax.swing.JButton btnExit;
    private javax.swing.JButton btnLOG;
    private javax.swing.JButton btnNewROM;
    private javax.swing.JButton btnOTA;
    private javax.swing.JButton btnOldROM;
    private javax.swing.JButton btnOutFolder;
    private javax.swing.JTextField edtNewROM;
    private javax.swing.JTextField edtOldROM;
    private javax.swing.JTextField edtOutFolder;
    private javax.swing.JLabel lbCopyright;
    /**
     * Filled only by the console formatter in initLogging, which appends on the event thread.
     */
    private javax.swing.JTextArea jLog;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lbNewROM;
    private javax.swing.JLabel lbOldROM;
    private javax.swing.JLabel lbOutFolder;
}
