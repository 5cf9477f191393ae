/*
 * Builds a fixed-size Swing window that collects an old ROM file, a new ROM file and an output
 * folder, then runs OTAUtils.makeOTA on a SwingWorker thread. The constructor lays out the form,
 * restyles the buttons, and replaces the root logger's handlers. After that, every log record goes
 * to the console, to ota.log and into the on-screen log area. The picker buttons write their paths
 * into static fields, which the Create OTA handler and the Worker then read. The frame is passed
 * to makeOTA as its ProgressListener, and those callbacks disable or re-enable the inputs, log
 * progress text and drive the progress bar.
 */
package pro.caltalio.ota;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;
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
     * Window height right after pack(), captured once in the constructor. The Log button toggles
     * between this height and this height plus 200.
     */
    private Integer formHeight;

    /**
     * The empty name selects the root logger, which is the same logger initLogging reconfigures.
     * Records from this class and from any logger that propagates to the root therefore pass
     * through the handlers installed there.
     */
    private static final Logger LOGGER = Logger.getLogger("");
    /**
     * HOME_DIR is the folder the code was loaded from, or user.dir as a fallback, and serves as
     * the base for project folders and the default output. OUT_DIR stays null until a folder is
     * picked or the first OTA run assigns the default.
     */
    private static String HOME_DIR, OUT_DIR;
    /**
     * Rebuilt on every Create OTA click from the two ROM file names and read again by the Worker
     * when its job starts.
     */
    private static String WORK_DIR_NAME = "";
    /**
     * Set only by the picker buttons and read by the Worker on its background thread, not by the
     * text fields.
     */
    private static String oldROM, newROM;

    /**
     * Order matters here: components must exist before they are styled or sized, and formHeight
     * must be read after initComponents has packed the window.
     */
    public Main() {
        /* Set window icon */
        this.setIconImage(Main.getIcon());

        initComponents();
        this.setResizable(false);
        this.setTitle("OTA Creator GUI v" + getVersion());

        /* Remember original form height */
        formHeight = this.getHeight();

        /* Some dirty GUI hack */
        jLog.append(System.getProperty("line.separator"));

        /* Some dirty GUI hack 2 */
        edtOldROM.setMaximumSize(edtOldROM.getSize());
        // Caps each path field's maximum size at the size it received from pack().
        edtNewROM.setMaximumSize(edtNewROM.getSize());
        edtOutFolder.setMaximumSize(edtOutFolder.getSize());

        /* Set new look for buttons */
        btnExit.setUI(new BButtonUI());
        // Replaces each button's UI delegate after the look and feel has been set in main, so the
        // custom rendering is not overwritten by the system one.
        btnLOG.setUI(new BButtonUI());
        btnOTA.setUI(new BButtonUI());
        btnOldROM.setUI(new BButtonUI());
        btnNewROM.setUI(new BButtonUI());
        btnOutFolder.setUI(new BButtonUI());

        // Raises the minimum width of these three buttons from the 80x30 set in initComponents to
        // 100x30.
        btnExit.setMinimumSize(new Dimension(100, 30));
        btnLOG.setMinimumSize(new Dimension(100, 30));
        btnOTA.setMinimumSize(new Dimension(100, 30));

        /* Initialize Logging stuff */
        try {
            // The IOException can only come from creating the FileHandler, which happens after the
            // console handler is added. On failure, output still reaches the console and the log
            // area but not the file.
            initLogging();
        } catch (IOException ex) {
        }

        /* Get program home dir */
        String codeSourcePath = Main.class.getProtectionDomain()
                .getCodeSource().getLocation().getPath();
        // Fallback used when decoding below fails.
        HOME_DIR = System.getProperty("user.dir");
        try {
            // The code-source path is URL-encoded, and URLDecoder would turn a literal '+' into a
            // space, so '+' is first escaped to %2B. Example: /a/my+rom%20dir/app.jar has parent
            // /a/my+rom%20dir, which becomes /a/my%2Brom%20dir and decodes to /a/my+rom dir.
            HOME_DIR = URLDecoder
                .decode(new File(codeSourcePath).getParentFile().getPath().replace("+", "%2B"),
                        "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        /* Write some program info */
        LOGGER.info(" Copyright: 2014, Example Author (exampleuser)");
        // These lines are logged after initLogging, so they appear in the log area, on the console
        // and in ota.log.
        LOGGER.info(" WWW: <http://author.example>");
        LOGGER.info(" Email: <author@mail.example>");
        LOGGER.info(" All Rights Reserved");
        LOGGER.info(" ****************************************************");
        // The version text comes from getVersion, the same value shown in the window title.
        LOGGER.info(" Welcome to \"Android ROM Delta Update Creator\" v" +
                    getVersion());
        LOGGER.info(" ****************************************************");
        LOGGER.info(" ");
    }

    /**
     * Initialize Logging System
     */
    private void initLogging() throws IOException {
        /* Get global logger */
        Logger logger = Logger.getLogger("");

        /* Remove primary console output handler */
        for (Handler handler : logger.getHandlers()) {
            // Dropping the default handlers prevents each record from also being printed a second
            // time in the standard format.
            logger.removeHandler(handler);
        }

        /* Log to console */
        Handler handler = new ConsoleHandler();
        // The console handler keeps its default level. The file handler copies that level, so both
        // outputs receive the same records.
        logger.addHandler(handler);
        // Produces lines like "[05.03.2014 14:02:11] I: text", using the first letter of the level
        // (INFO gives I, WARNING gives W). The time is taken when formatting runs, not from the
        // record, and getMessage is used raw, so no parameter substitution happens.
        handler.setFormatter(new Formatter() {
            @Override
            public String format(final LogRecord record) {
                Date now = new Date();
                DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                String logMessage = "[" +
                                    dateFormat.format(now) +
                                    "] " +
                                    record.getLevel().toString().charAt(0) +
                                    ": " +
                                    record.getMessage() +
                                    System.getProperty("line.separator");

                // format can run on the Worker thread, so the append is posted to the event
                // dispatch thread. Moving the caret to the end keeps the newest line in view.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        jLog.append(logMessage);
                        jLog.setCaretPosition(jLog.getDocument().getLength());
                    }
                });
                // The same text that was queued for the text area is returned for the console.
                return logMessage;
            }
        });

        /* Log to file */
        FileHandler txtfh = new FileHandler("ota.log");
        // The relative name places ota.log in the process's working directory, not in HOME_DIR.
        logger.addHandler(txtfh);
        txtfh.setLevel(handler.getLevel());
        // Same line format but without the text-area mirroring, so each record appears in the log
        // area only once, through the console formatter.
        txtfh.setFormatter(new Formatter() {
            @Override
            public String format(final LogRecord record) {
                Date now = new Date();
                DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                return "[" +
                       dateFormat.format(now) +
                       "] " +
                       record.getLevel().toString().charAt(0) +
                       ": " +
                       record.getMessage() +
                       System.getProperty("line.separator");
            }
        });
    }

    /* Enable or disable interface components */
    private void changeInterfaceState(Boolean enable) {
        // Log and Exit are left untouched, so the log can still be toggled and the program closed
        // while a job runs.
        btnOTA.setEnabled(enable);
        edtNewROM.setEnabled(enable);
        edtOldROM.setEnabled(enable);
        edtOutFolder.setEnabled(enable);
        btnNewROM.setEnabled(enable);
        btnOldROM.setEnabled(enable);
        btnOutFolder.setEnabled(enable);
    }

    /* This method is called from within the constructor to initialize the
     * form.
     */
    private void initComponents() {
        // Assigns every component field before the constructor touches any of them, then
        // configures the components, wires their listeners and lays them out.
        lbOldROM = new javax.swing.JLabel();
        lbNewROM = new javax.swing.JLabel();
        edtOldROM = new javax.swing.JTextField();
        edtNewROM = new javax.swing.JTextField();
        btnOldROM = new javax.swing.JButton();
        btnNewROM = new javax.swing.JButton();
        btnOTA = new javax.swing.JButton();
        btnLOG = new javax.swing.JButton();
        btnExit = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jLog = new javax.swing.JTextArea();
        ProgressBar = new javax.swing.JProgressBar();
        lbOutFolder = new javax.swing.JLabel();
        edtOutFolder = new javax.swing.JTextField();
        btnOutFolder = new javax.swing.JButton();
        lbCopyright = new javax.swing.JLabel();

        // Closing the window ends the JVM, including a Worker that may still be running.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        lbOldROM.setText("Old ROM");

        lbNewROM.setText("New ROM");
        lbNewROM.setFocusable(false);

        // The path fields are read-only and unfocusable, so they can only be filled through the
        // picker dialogs.
        edtOldROM.setEditable(false);
        edtOldROM.setFocusable(false);

        edtNewROM.setEditable(false);
        edtNewROM.setFocusable(false);

        btnOldROM.setText("...");
        btnOldROM.setFocusable(false);
        btnOldROM.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOldROMActionPerformed(evt);
            }
        });

        btnNewROM.setText("...");
        btnNewROM.setFocusable(false);
        btnNewROM.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNewROMActionPerformed(evt);
            }
        });

        btnOTA.setText("Create OTA");
        btnOTA.setFocusable(false);
        btnOTA.setMaximumSize(new java.awt.Dimension(80, 30));
        btnOTA.setMinimumSize(new java.awt.Dimension(80, 30));
        btnOTA.setPreferredSize(new java.awt.Dimension(80, 30));
        btnOTA.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOTAActionPerformed(evt);
            }
        });

        // Both button icons are loaded from the classpath, so the images must be packaged under
        // that resource path.
        btnLOG.setIcon(new javax.swing.ImageIcon(getClass().getResource("/pro/caltalio/ota/resources/show_hide.png")));
        btnLOG.setText("Log");
        btnLOG.setFocusable(false);
        btnLOG.setIconTextGap(2);
        btnLOG.setMargin(new java.awt.Insets(2, 5, 2, 5));
        btnLOG.setMaximumSize(new java.awt.Dimension(80, 30));
        btnLOG.setMinimumSize(new java.awt.Dimension(80, 30));
        btnLOG.setPreferredSize(new java.awt.Dimension(80, 30));
        btnLOG.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLOGActionPerformed(evt);
            }
        });

        btnExit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/pro/caltalio/ota/resources/exit.png")));
        btnExit.setText("Exit");
        btnExit.setFocusable(false);
        btnExit.setMargin(new java.awt.Insets(2, 5, 2, 5));
        btnExit.setMaximumSize(new java.awt.Dimension(80, 30));
        btnExit.setMinimumSize(new java.awt.Dimension(80, 30));
        btnExit.setPreferredSize(new java.awt.Dimension(80, 30));
        btnExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExitActionPerformed(evt);
            }
        });

        // Starts with "Program Log:". The constructor then appends a line separator, so the first
        // record begins on its own line.
        jLog.setEditable(false);
        jLog.setBackground(new java.awt.Color(240, 240, 240));
        jLog.setColumns(80);
        jLog.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 10));
        jLog.setLineWrap(true);
        jLog.setRows(10);
        jLog.setText("Program Log:");
        jLog.setWrapStyleWord(true);
        jScrollPane1.setViewportView(jLog);

        ProgressBar.setStringPainted(true);

        lbOutFolder.setText("Out folder");
        lbOutFolder.setFocusable(false);

        edtOutFolder.setEditable(false);
        edtOutFolder.setFocusable(false);

        btnOutFolder.setText("...");
        btnOutFolder.setFocusable(false);
        btnOutFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOutFolderActionPerformed(evt);
            }
        });

        lbCopyright.setText("Copyright © 2014 Example Author (exampleuser)");

        // With GroupLayout, every component must appear in both the horizontal and the vertical
        // group, or layout fails.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, three label/field/"..." rows share columns, with the path fields 440 wide.
        // They are followed by full-width log and progress rows and right-aligned button rows.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(lbOldROM, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lbNewROM, GroupLayout.DEFAULT_SIZE, 59, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(edtOldROM, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
                            .addComponent(edtNewROM))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(btnOldROM, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                            .addComponent(btnNewROM, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 548, Short.MAX_VALUE)
                    .addComponent(ProgressBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lbOutFolder, GroupLayout.DEFAULT_SIZE, 64, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(edtOutFolder, GroupLayout.PREFERRED_SIZE, 440, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnOutFolder, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnOTA, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(lbCopyright)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btnLOG, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnExit, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Vertically, the log scroll pane is the only component with an unbounded maximum. The
        // extra 200 pixels added by the Log button therefore go to the log pane.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(edtOldROM, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lbOldROM)
                    .addComponent(btnOldROM))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnNewROM)
                    .addComponent(edtNewROM, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lbNewROM))
                .addGap(4, 4, 4)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnOutFolder)
                    .addComponent(edtOutFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lbOutFolder))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnOTA, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
                .addGap(5, 5, 5)
                .addComponent(ProgressBar, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnExit, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnLOG, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lbCopyright))
                .addContainerGap())
        );
        // pack applies preferred sizes, and the constructor reads formHeight right after this.
        pack();
    }

    /**
     * The chosen path is stored both in the visible field and in oldROM. Create OTA checks the
     * field but builds paths from oldROM.
     */
    private void btnOldROMActionPerformed(ActionEvent evt) {
        OpenFileDialog OpenFileD = new OpenFileDialog();
        if (OpenFileD.isFileSelected()) {
            edtOldROM.setText(OpenFileD.getFilePath());
            oldROM = OpenFileD.getFilePath();
        }
    }

    /**
     * Same as the old-ROM picker, but fills edtNewROM and newROM.
     */
    private void btnNewROMActionPerformed(ActionEvent evt) {
        OpenFileDialog OpenFileD = new OpenFileDialog();
        if (OpenFileD.isFileSelected()) {
            edtNewROM.setText(OpenFileD.getFilePath());
            newROM = OpenFileD.getFilePath();
        }
    }

    /**
     * Validates the three fields, derives the project folder, clears leftover extraction folders,
     * then starts a Worker.
     */
    private void btnOTAActionPerformed(ActionEvent evt) {
        /* Check is fields are not empty */
        if (edtOldROM.getText().isEmpty() ||
            edtNewROM.getText().isEmpty() ||
            edtOutFolder.getText().isEmpty()) {
            // Returns silently, with nothing logged, when any path is missing.
            return;
        }

        /* Work directory for current ota project */
        WORK_DIR_NAME = new File(oldROM).getName() + "_" +
                        new File(newROM).getName() + ".otaprj";
        // Example: old ROM rom_a.zip and new ROM rom_b.zip give rom_a.zip_rom_b.zip.otaprj,
        // created under HOME_DIR.
        LOGGER.info("Work dir: " + WORK_DIR_NAME);

        /* Set default output folder */
        if (OUT_DIR == null || OUT_DIR.isEmpty()) {
            // Because OUT_DIR is static, this default stays in place for later runs until a folder
            // is picked.
            OUT_DIR = HOME_DIR + File.separatorChar + "output";
        }

        LOGGER.info("Work dir: " + WORK_DIR_NAME);

        /* Create dirs if they not exists */
        new File(HOME_DIR + File.separatorChar + WORK_DIR_NAME).mkdirs();
        // The boolean results of mkdirs are ignored, so a folder that cannot be created only shows
        // up once the job uses it.
        new File(OUT_DIR).mkdirs();


        /* Paths of working directories */
        String oldROMDir = HOME_DIR + File.separatorChar + WORK_DIR_NAME +
                           File.separatorChar + "oldROM";
        // The project folder's oldROM and newROM subfolders are removed before a run, so a rerun
        // of the same ROM pair starts without their earlier contents.
        String newROMDir = HOME_DIR + File.separatorChar + WORK_DIR_NAME +
                           File.separatorChar + "newROM";

        /* Prepare directories */
        if (new File(oldROMDir).exists() ||
            new File(newROMDir).exists()) {
            // A removal failure is only logged as a warning, and the job is still started.
            try {
                LOGGER.info("Preparing directories. Please, wait...");
                OS.rmdir(oldROMDir);
                OS.rmdir(newROMDir);
            } catch (OTAException e) {
                LOGGER.warning(e.getMessage());
            }
        }

        /* Run OTA Creation in background thread */
        try {
            // execute returns at once, so this handler ends before the job does. This catch sees
            // only failures to schedule; exceptions thrown inside doInBackground are logged by
            // Worker.done.
            new Worker(OUT_DIR).execute();
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
        }
    }

    private void btnLOGActionPerformed(ActionEvent evt) {
        // Example: with a formHeight of 400, a height of 400 or less grows to 600, and anything
        // taller shrinks back to 400.
        int orig_height = formHeight;
        int log_height = orig_height + 200;
        if (this.getHeight() <= orig_height) {
            this.setSize(this.getWidth(), log_height);
        } else {
            this.setSize(this.getWidth(), orig_height);
        }
    }

    private void btnExitActionPerformed(ActionEvent evt) {
        System.exit(0);
    }

    private void btnOutFolderActionPerformed(ActionEvent evt) {
        // Whatever folder is chosen replaces the default output path for this and later runs.
        OpenFolderDialog dialog = new OpenFolderDialog();
        if (dialog.isFileSelected()) {
            edtOutFolder.setText(dialog.getFilePath());
            OUT_DIR = dialog.getFilePath();
        }
    }

    @Override
    public void onStartJob(){
        // Disables the inputs and Create OTA while a job runs, so the static paths cannot be
        // changed mid-job or a second job started.
        changeInterfaceState(false);
    }

    @Override
    public void onEndJob() {
        changeInterfaceState(true);
    }

    @Override
    public void onTextProgress(final String log) {
        // Empty strings are dropped so blank entries do not reach the log.
        if(!log.isEmpty()){
            LOGGER.info(log);
        }
    }

    @Override
    public void onPercentProgress(int percent) {
        // The value is measured against the maximum last given to initProgressBar.
        ProgressBar.setValue(percent);
    }

    @Override
    public void initProgressBar(int max, int percent, boolean indeterminate){
        // In indeterminate mode the bar animates and ignores the value, until this is called again
        // with false.
        ProgressBar.setIndeterminate(indeterminate);
        ProgressBar.setMaximum(max);
        ProgressBar.setValue(percent);
    }

    /**
     * The Integer result is only fetched in done to surface exceptions, and the String chunk type
     * is not used by publish here.
     */
    class Worker extends SwingWorker<Integer, String>
    {
        /**
         * The output folder is fixed when the Worker is built. The ROM paths and WORK_DIR_NAME are
         * read from the statics when doInBackground runs.
         */
        private String out;

        public Worker(final String s){
            out = s;
        }

        protected Integer doInBackground() throws Exception {
            OTAUtils.makeOTA(oldROM, newROM,
                             HOME_DIR + File.separatorChar + WORK_DIR_NAME,
                             out, Main.this);
            // A constant result, ignored by done.
            return 1;
        }

        @Override
        protected void done() {
            // done runs on the event dispatch thread. get() rethrows a failure from doInBackground
            // as an ExecutionException whose message is the cause's toString, and that message is
            // logged as a warning.
            try {
                get();
            } catch (Exception e) {
                LOGGER.warning(e.getMessage());
            }
        }
    }

    public static void main(String args[]) {
        try {
            // The look and feel is set before any component is created so the whole frame uses it.
            // A failure here is logged through the root logger's default handlers, because
            // initLogging has not run yet.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            LOGGER.info(ex.getMessage());
        }

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // The frame is built and shown on the event dispatch thread.
            public void run() {
                Main mForm = new Main();
                mForm.setDefaultCloseOperation(EXIT_ON_CLOSE);
                mForm.setVisible(true);
                // Passing null centers the window on the screen.
                mForm.setLocationRelativeTo(null);
            }
        });
    }

    private static String getVersion(){
        return "1.0.0";
    }

    public static Image getIcon() {
        // Resolved through the system class loader. A missing resource yields a null URL.
        URL url = ClassLoader.getSystemResource("pro/caltalio/ota/resources/icon.png");
        Toolkit kit = Toolkit.getDefaultToolkit();
        return kit.createImage(url);
    }

    // Variables declaration
    private javax.swing.JProgressBar ProgressBar;
    /**
     * All assigned in initComponents and accessed only after it has run.
     */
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
    private javax.swing.JTextArea jLog;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lbOldROM;
    private javax.swing.JLabel lbNewROM;
    private javax.swing.JLabel lbOutFolder;

}
