/*
 * Keeps the application's options as public static fields that other code reads directly, and lets
 * the user edit some of them on a form. buildForm copies the static values into choice groups and
 * text fields and takes snapshots of the settings that affect the listing. On OK, commandAction
 * copies the widget state back, compares it with those snapshots to decide whether both panels of
 * the shared canvas must be reloaded, then parses the numeric fields and saves. Settings and
 * colors are persisted as one serialized record in each of two record stores, written and read in
 * a fixed field order. Colors can also be exported to or imported from a file in the active
 * panel's directory. A caller must construct the form, call load, and call buildForm before the
 * form can handle commands, because the widgets stay null until buildForm runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Settings form
public final class OptionsForm extends Form implements CommandListener {

    // Settings
    public static String searchPath = "";
    public static String searchName = "";
    /**
     * Stored as an int but used as a flag: buildForm shows the box checked for any nonzero value,
     * and OK writes back exactly 1 or 0, so a loaded 2 becomes 1 after the next OK.
     */
    public static int showHeader = 1;
    /**
     * One entry per panel, indexed 0 and 1. The constructor sets both to 1, and they are persisted
     * but not edited on this form.
     */
    public static int[] panelModes = new int[2];
    /**
     * Index into sortChoice's six entries (0 to 5), so the default of 5 selects the last item. A
     * loaded value outside 0 to 5 makes setSelectedIndex in buildForm throw
     * IndexOutOfBoundsException.
     */
    public static int sortMode = 5;
    /**
     * Snapshot taken in buildForm, so on OK only a change made on this form triggers resetSort.
     */
    private int savedSortMode;
    /**
     * Index into viewChoice's three entries (0 to 2). The same range rule applies as for sortMode.
     */
    public static int viewMode = 0;
    private int savedViewMode;
    /**
     * Index into themeChoice's two entries. Resources.applyTheme is called only when it differs
     * from savedThemeIndex.
     */
    public static int themeIndex = 0;
    private int savedThemeIndex;
    public static int pictureLabels = 0;
    /**
     * Edited through 4-character decimal fields, so a value must fit in four characters (at most
     * 9999) to be shown by buildForm.
     */
    public static int firstRepeatDelay = 200;
    public static int nextRepeatDelay = 120;
    public static int previewWidth = 300;
    public static int threshold = 50;
    public static int iconStyle = 1;
    private int savedIconStyle;
    public static int screenTurn = 0;
    private int savedScreenTurn;
    public static int listStyle = 1;
    /**
     * Both size limits are shown with Resources.unitLabel appended to their field labels. The unit
     * itself is not applied here.
     */
    public static int viewerSizeLimit = 50;
    public static int editorSizeLimit = 4;
    public static boolean shrinkPictures = true;
    public static boolean enlargePictures = false;
    public static boolean animateGifs = true;
    public static boolean jpegThumbnails = true;
    public static int cursorStyle = 1;
    public static String homeDir = "";
    public static String tempDir = "";
    public static int retries = 0;
    public static boolean debugMode = false;
    public static int compressionLevel = 9;
    public static int colorScheme = 0;
    public static int searchScope = 2;
    /**
     * Persisted in the settings record, but no form item edits it. The same holds for the search
     * fields, threshold, homeDir, tempDir and the other values not set in commandAction.
     */
    public static String fileFilter = "*.*";
    public static boolean showDirs = true;
    /**
     * Snapshot of showDirs, like savedShowSizes below. Both are compared on OK to decide whether
     * the panels must be reloaded.
     */
    private static boolean savedShowDirs = true;
    public static boolean showSizes = true;
    private static boolean savedShowSizes = true;
    /**
     * Written to the settings record as a UTF string. The form edits it through a masked numeric
     * field of at most 8 characters, so a stored value that is longer or non-numeric makes
     * setString in buildForm throw IllegalArgumentException.
     */
    public static String password = "";
    public static int timeout = 1;
    public static boolean autoRefresh = true;
    public static boolean unzipOnOpen = false;

    // Theme colors (individual)
    public static int colorBackground, colorShadow, colorText, colorHighlight;
    public static int colorCursor, colorBorder, colorSelection, colorDir;
    public static int colorFile, colorMark, colorError, colorHeader;
    public static int colorFooter, colorTitle, colorStatus, colorLink;
    public static int colorHint, colorSeparator, colorFocus, colorDim, colorAccent;

    // UI components
    public ChoiceGroup displayOptions = null;
    public ChoiceGroup sortChoice = null;
    public ChoiceGroup viewChoice = null;
    public ChoiceGroup screenTurnChoice = null;
    public ChoiceGroup listChoice = null;
    public ChoiceGroup themeChoice = null;
    public TextField firstRepeatDelayField = null;
    public TextField nextRepeatDelayField = null;
    public TextField previewWidthField = null;
    public TextField viewerSizeLimitField = null;
    public TextField editorSizeLimitField = null;
    public ChoiceGroup picturesChoice = null;
    public ChoiceGroup schemeChoice = null;
    public TextField passwordField = null;
    public ChoiceGroup unzipChoice = null;
    public Command okCommand = null;
    public Command backCommand = null;

    // Parent canvas
    public static CommanderCanvas canvas;

    // Storage names
    private String settingsStoreName = "MiniCommander";
    private String colorStoreName = "MiniCommander_Colors";

    /**
     * Sets defaults but does not read the stores, so the caller must call load to apply persisted
     * values.
     */
    public OptionsForm(CommanderCanvas canvas) {
        super(Resources.optionsTitle);
        this.canvas = canvas;
        panelModes[0] = 1;
        panelModes[1] = 1;
        // Colors get values here so they stay defined when the color store is empty or cannot be
        // read.
        setDefaultColors();
        try {
            // Any exception from registering the listener is printed and swallowed, so
            // construction always completes.
            setupListener();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Save settings and colors
    public final void save() {
        saveAll();
    }

    // Load settings and colors
    public final void load() {
        loadAll();
    }

    // Setup command listener
    private void setupListener() throws Exception {
        setCommandListener(this);
    }

    // Build the form
    public final void buildForm() {
        setTitle(Resources.optionsTitle);
        // On later calls the old commands are removed before new ones are added, so the form never
        // shows duplicate OK and Back entries. okCommand is null only before the first build.
        if (okCommand != null) {
            removeCommand(okCommand);
            removeCommand(backCommand);
        }
        deleteAll();

        // OK and Back buttons
        backCommand = new Command(Resources.backLabel, Command.BACK, 1);
        addCommand(backCommand);
        okCommand = new Command(Resources.okLabel, Command.OK, 1);
        addCommand(okCommand);

        // Theme selection
        themeChoice = new ChoiceGroup(Resources.themeLabel, ChoiceGroup.EXCLUSIVE);
        themeChoice.append(Resources.themeItem0, null);
        themeChoice.append(Resources.themeItem1, null);
        append(themeChoice);

        // Display options checkboxes
        displayOptions = new ChoiceGroup(Resources.displayOptionsLabel, ChoiceGroup.MULTIPLE);
        displayOptions.append(Resources.showHeaderLabel, null);
        displayOptions.append(Resources.cursorStyleLabel, null);
        displayOptions.append(Resources.iconStyleLabel, null);
        displayOptions.append(Resources.showDirsLabel, null);
        displayOptions.append(Resources.showSizesLabel, null);
        displayOptions.append(Resources.autoRefreshLabel, null);
        append(displayOptions);

        // Sort mode
        sortChoice = new ChoiceGroup(Resources.sortLabel, ChoiceGroup.EXCLUSIVE);
        sortChoice.append(Resources.sortItem0, null);
        sortChoice.append(Resources.sortItem1, null);
        sortChoice.append(Resources.sortItem2, null);
        sortChoice.append(Resources.sortItem3, null);
        sortChoice.append(Resources.sortItem4, null);
        sortChoice.append(Resources.sortItem5, null);
        append(sortChoice);

        // View mode
        viewChoice = new ChoiceGroup(Resources.viewLabel, ChoiceGroup.EXCLUSIVE);
        viewChoice.append(Resources.viewItem0, null);
        viewChoice.append(Resources.viewItem1, null);
        viewChoice.append(Resources.viewItem2, null);
        append(viewChoice);

        // Font selection
        screenTurnChoice = new ChoiceGroup(Resources.screenTurnLabel, ChoiceGroup.EXCLUSIVE);
        screenTurnChoice.append(Resources.screenTurnItem0, null);
        screenTurnChoice.append(Resources.screenTurnItem1, null);
        screenTurnChoice.append(Resources.screenTurnItem2, null);
        append(screenTurnChoice);

        // List style
        listChoice = new ChoiceGroup(Resources.listStyleLabel, ChoiceGroup.EXCLUSIVE);
        listChoice.append(Resources.listStyleItem0, null);
        listChoice.append(Resources.listStyleItem1, null);
        append(listChoice);

        // Numeric fields
        firstRepeatDelayField = new TextField(Resources.firstRepeatDelayLabel, null, 4, TextField.DECIMAL);
        append(firstRepeatDelayField);
        nextRepeatDelayField = new TextField(Resources.nextRepeatDelayLabel, null, 4, TextField.DECIMAL);
        append(nextRepeatDelayField);
        previewWidthField = new TextField(Resources.previewWidthLabel, null, 4, TextField.DECIMAL);
        append(previewWidthField);

        // The label is built as the field label, a space, and the unit in parentheses.
        viewerSizeLimitField = new TextField(Resources.viewerSizeLimitLabel + " (" + Resources.unitLabel + ")", null, 4, TextField.DECIMAL);
        append(viewerSizeLimitField);
        editorSizeLimitField = new TextField(Resources.editorSizeLimitLabel + " (" + Resources.unitLabel + ")", null, 4, TextField.DECIMAL);
        append(editorSizeLimitField);

        // Confirmations
        picturesChoice = new ChoiceGroup(Resources.picturesLabel, ChoiceGroup.MULTIPLE);
        picturesChoice.append(Resources.animateGifsLabel, null);
        picturesChoice.append(Resources.jpegThumbnailsLabel, null);
        append(picturesChoice);

        // Color scheme
        schemeChoice = new ChoiceGroup(Resources.schemeLabel, ChoiceGroup.EXCLUSIVE);
        schemeChoice.append(Resources.schemeItem0, null);
        schemeChoice.append(Resources.schemeItem1, null);
        schemeChoice.append(Resources.schemeItem2, null);
        schemeChoice.append(Resources.schemeItem3, null);
        append(schemeChoice);

        // Password
        passwordField = new TextField("Password:", null, 8, TextField.DECIMAL | TextField.PASSWORD);
        append(passwordField);

        // Unzip on open
        unzipChoice = new ChoiceGroup("Unzip", ChoiceGroup.MULTIPLE);
        unzipChoice.append(Resources.unzipOnOpenLabel, null);
        append(unzipChoice);

        // Set initial values
        savedIconStyle = iconStyle;
        savedShowDirs = showDirs;
        savedShowSizes = showSizes;
        // For a MULTIPLE group, setSelectedIndex sets just that box without affecting the others.
        displayOptions.setSelectedIndex(0, showHeader != 0);
        displayOptions.setSelectedIndex(1, cursorStyle != 0);
        displayOptions.setSelectedIndex(2, iconStyle != 0);
        displayOptions.setSelectedIndex(3, showDirs);
        displayOptions.setSelectedIndex(4, showSizes);
        displayOptions.setSelectedIndex(5, autoRefresh);

        savedSortMode = sortMode;
        // For an EXCLUSIVE group, selecting one index deselects the rest. An index outside the
        // group's range throws IndexOutOfBoundsException.
        sortChoice.setSelectedIndex(sortMode, true);
        savedViewMode = viewMode;
        viewChoice.setSelectedIndex(viewMode, true);
        savedScreenTurn = screenTurn;
        screenTurnChoice.setSelectedIndex(screenTurn, true);
        savedThemeIndex = themeIndex;
        themeChoice.setSelectedIndex(themeIndex, true);
        listChoice.setSelectedIndex(listStyle, true);

        // Each int is shown as text, for example 200 becomes "200". A value longer than four
        // characters would exceed the field size and make setString throw
        // IllegalArgumentException.
        firstRepeatDelayField.setString(String.valueOf(firstRepeatDelay));
        nextRepeatDelayField.setString(String.valueOf(nextRepeatDelay));
        previewWidthField.setString(String.valueOf(previewWidth));
        viewerSizeLimitField.setString(String.valueOf(viewerSizeLimit));
        editorSizeLimitField.setString(String.valueOf(editorSizeLimit));

        picturesChoice.setSelectedIndex(0, animateGifs);
        picturesChoice.setSelectedIndex(1, jpegThumbnails);
        schemeChoice.setSelectedIndex(colorScheme, true);
        passwordField.setString(password);
        unzipChoice.setSelectedIndex(0, unzipOnOpen);
    }

    // Handle form commands
    public final void commandAction(Command cmd, Displayable d) {
        // Back leaves every static value unchanged, so the edits on the form are simply discarded.
        if (cmd.getCommandType() == Command.BACK) {
            Display.getDisplay(MiniCommander.instance).setCurrent(MiniCommander.mainDisplayable);
            return;
        }
        if (cmd.getCommandType() == Command.OK) {
            // Checkbox states are converted back to 1 or 0 for the int flags and kept as plain
            // booleans for the rest.
            showHeader = displayOptions.isSelected(0) ? 1 : 0;
            cursorStyle = displayOptions.isSelected(1) ? 1 : 0;
            iconStyle = displayOptions.isSelected(2) ? 1 : 0;
            showDirs = displayOptions.isSelected(3);
            showSizes = displayOptions.isSelected(4);
            autoRefresh = displayOptions.isSelected(5);
            sortMode = sortChoice.getSelectedIndex();
            viewMode = viewChoice.getSelectedIndex();
            screenTurn = screenTurnChoice.getSelectedIndex();
            listStyle = listChoice.getSelectedIndex();
            colorScheme = schemeChoice.getSelectedIndex();
            themeIndex = themeChoice.getSelectedIndex();
            // The theme is applied before the reload below, so the reloaded panels use the new
            // theme.
            if (themeIndex != savedThemeIndex) {
                Resources.applyTheme(themeIndex);
            }
            // The panels are reloaded and the selection cleared only when a setting that affects
            // the listing changed. Key repeat, size limit, picture and password changes need no reload.
            if (themeIndex != savedThemeIndex ||
                sortMode != savedSortMode ||
                viewMode != savedViewMode ||
                iconStyle != savedIconStyle ||
                screenTurn != savedScreenTurn ||
                showDirs != savedShowDirs ||
                showSizes != savedShowSizes) {
                // The sort is reset only when the sort mode itself changed. The view is reset
                // whenever any listed setting changed.
                if (sortMode != savedSortMode) {
                    canvas.resetSort();
                }
                canvas.resetView();
                canvas.panels[0].reload();
                canvas.panels[1].reload();
                canvas.setActiveSelection(-1);
                canvas.repaint();
            }
            // Parse numeric values; an empty or decimal entry is shown in an alert over this form,
            // which stays so that OK can be pressed again.
            try {
                // Fields are parsed in order, and a value that parsed before the failing one keeps
                // its new value. The choice settings above are already applied, but save is not
                // reached, so nothing is persisted until an OK succeeds.
                firstRepeatDelay = Integer.parseInt(firstRepeatDelayField.getString());
                nextRepeatDelay = Integer.parseInt(nextRepeatDelayField.getString());
                previewWidth = Integer.parseInt(previewWidthField.getString());
                viewerSizeLimit = Integer.parseInt(viewerSizeLimitField.getString());
                editorSizeLimit = Integer.parseInt(editorSizeLimitField.getString());
            } catch (NumberFormatException ex) {
                AlertHelper.showAlert(Resources.errorTitle, ex.toString(), this);
                return;
            }
            // Read only after every numeric field has parsed.
            animateGifs = picturesChoice.isSelected(0);
            jpegThumbnails = picturesChoice.isSelected(1);
            password = passwordField.getString();
            unzipOnOpen = unzipChoice.isSelected(0);

            // The main screen is shown first and the settings are then written to both stores.
            Display.getDisplay(MiniCommander.instance).setCurrent(MiniCommander.mainDisplayable);
            save();
        }
    }

    // Save all settings and colors
    private boolean saveAll() {
        saveSettings();
        saveColors();
        return true;
    }

    // Save general settings
    private boolean saveSettings() {
        boolean success = true;
        try {
            RecordStore.deleteRecordStore(settingsStoreName);
        } catch (RecordStoreException ex) {
            // Deletion error ignored
        }
        try {
            // Passing true creates the store if it is missing, which it normally is after the
            // deletion above.
            RecordStore store = RecordStore.openRecordStore(settingsStoreName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                // The sequence of writes defines the record format, and loadSettings must read the
                // same types in the same order. A new field belongs at the end of both methods.
                dos.writeInt(showHeader);
                // panelModes[0] and panelModes[1] are stored in different places, here and after
                // compressionLevel. Keep both positions when changing the format.
                dos.writeInt(panelModes[0]);
                dos.writeUTF(searchPath);
                dos.writeUTF(searchName);
                dos.writeInt(sortMode);
                dos.writeInt(viewMode);
                dos.writeInt(themeIndex);
                dos.writeInt(pictureLabels);
                dos.writeInt(firstRepeatDelay);
                dos.writeInt(nextRepeatDelay);
                dos.writeInt(threshold);
                dos.writeInt(iconStyle);
                dos.writeInt(screenTurn);
                dos.writeInt(listStyle);
                dos.writeInt(viewerSizeLimit);
                dos.writeInt(editorSizeLimit);
                dos.writeBoolean(shrinkPictures);
                dos.writeBoolean(enlargePictures);
                dos.writeBoolean(animateGifs);
                dos.writeBoolean(jpegThumbnails);
                dos.writeInt(cursorStyle);
                dos.writeUTF(homeDir);
                dos.writeUTF(tempDir);
                dos.writeInt(retries);
                dos.writeBoolean(debugMode);
                dos.writeInt(compressionLevel);
                dos.writeInt(panelModes[1]);
                dos.writeInt(colorScheme);
                dos.writeInt(searchScope);
                dos.writeUTF(fileFilter);
                dos.writeBoolean(showDirs);
                dos.writeBoolean(showSizes);
                dos.writeUTF(password);
                dos.writeInt(previewWidth);
                dos.writeInt(timeout);
                dos.writeBoolean(autoRefresh);
                dos.writeBoolean(unzipOnOpen);
                // Closing flushes the data stream into the byte buffer. An IOException is ignored,
                // and whatever bytes were produced are still stored.
                dos.close();
                baos.close();
            } catch (IOException ex) {
                // Write error
            }
            byte[] data = baos.toByteArray();
            try {
                // The finally block closes the store even when addRecord throws. That
                // RecordStoreException then reaches the outer catch and makes the method return
                // false.
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            success = false;
        }
        return success;
    }

    // Save colors
    public final boolean saveColors() {
        boolean success = true;
        try {
            RecordStore.deleteRecordStore(colorStoreName);
        } catch (RecordStoreException ex) {
            // ignore
        }
        try {
            RecordStore store = RecordStore.openRecordStore(colorStoreName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                // Twenty-one ints at 4 bytes each give an 84-byte record.
                writeColors(dos);
                dos.close();
                baos.close();
            } catch (IOException ex) {
            }
            byte[] data = baos.toByteArray();
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            success = false;
        }
        return success;
    }

    // Load all settings and colors
    private boolean loadAll() {
        loadSettings();
        loadColors();
        return true;
    }

    // Load general settings
    private boolean loadSettings() {
        boolean success = true;
        try {
            RecordStore store = RecordStore.openRecordStore(settingsStoreName, true);
            // No filter or comparator is given, so record order is unspecified. Only the first
            // record is read, which is enough because saving keeps just one.
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                byte[] data = enumeration.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // The reads mirror saveSettings field for field. A record that ends early raises
                // EOFException: fields read before that point keep the loaded values, the
                // remaining ones keep their prior values, and the error is ignored.
                try {
                    showHeader = dis.readInt();
                    panelModes[0] = dis.readInt();
                    searchPath = dis.readUTF();
                    searchName = dis.readUTF();
                    sortMode = dis.readInt();
                    viewMode = dis.readInt();
                    themeIndex = dis.readInt();
                    pictureLabels = dis.readInt();
                    firstRepeatDelay = dis.readInt();
                    nextRepeatDelay = dis.readInt();
                    threshold = dis.readInt();
                    iconStyle = dis.readInt();
                    screenTurn = dis.readInt();
                    listStyle = dis.readInt();
                    viewerSizeLimit = dis.readInt();
                    editorSizeLimit = dis.readInt();
                    shrinkPictures = dis.readBoolean();
                    enlargePictures = dis.readBoolean();
                    animateGifs = dis.readBoolean();
                    jpegThumbnails = dis.readBoolean();
                    cursorStyle = dis.readInt();
                    homeDir = dis.readUTF();
                    tempDir = dis.readUTF();
                    retries = dis.readInt();
                    debugMode = dis.readBoolean();
                    compressionLevel = dis.readInt();
                    panelModes[1] = dis.readInt();
                    colorScheme = dis.readInt();
                    searchScope = dis.readInt();
                    fileFilter = dis.readUTF();
                    showDirs = dis.readBoolean();
                    showSizes = dis.readBoolean();
                    password = dis.readUTF();
                    previewWidth = dis.readInt();
                    timeout = dis.readInt();
                    autoRefresh = dis.readBoolean();
                    unzipOnOpen = dis.readBoolean();
                    dis.close();
                    bais.close();
                } catch (IOException ex) {
                    // read error
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            // On a store error the store is deleted, so the next save starts from an empty store.
            // The statics keep whatever was assigned before the error.
            success = false;
            try {
                RecordStore.deleteRecordStore(settingsStoreName);
            } catch (RecordStoreException ignore) {}
        }
        return success;
    }

    // Load colors
    private boolean loadColors() {
        boolean success = true;
        try {
            RecordStore store = RecordStore.openRecordStore(colorStoreName, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                byte[] data = enumeration.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                try {
                    readColors(dis);
                    dis.close();
                    bais.close();
                } catch (IOException ex) {
                    // read error
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            success = false;
            try {
                RecordStore.deleteRecordStore(colorStoreName);
            } catch (RecordStoreException ignore) {}
        }
        return success;
    }

    // Set default color scheme
    public static void setDefaultColors() {
        colorBackground = 65535;
        colorShadow = 128;
        colorText = 16777215;
        colorHighlight = 16711935;
        colorCursor = 65535;
        colorBorder = 65535;
        colorSelection = 65535;
        colorDir = 65280;
        colorFile = 65535;
        colorMark = 16776960;
        colorError = 32896;
        colorHeader = 32896;
        colorFooter = 16777215;
        colorTitle = 16777215;
        colorStatus = 16776960;
        colorLink = 0;
        colorHint = 0;
        colorSeparator = 128;
        colorFocus = 65535;
        colorDim = 32896;
        colorAccent = 0;
    }

    // Set alternate color scheme
    public static void setAlternateColors() {
        colorBackground = 65535;
        colorShadow = 128;
        colorText = 16777215;
        colorHighlight = 65535;
        colorCursor = 65535;
        colorBorder = 65535;
        colorSelection = 65535;
        colorDir = 65535;
        colorFile = 65535;
        colorMark = 16776960;
        colorError = 32896;
        colorHeader = 32896;
        colorFooter = 16777215;
        colorTitle = 16777215;
        colorStatus = 16776960;
        colorLink = 0;
        colorHint = 0;
        colorSeparator = 128;
        colorFocus = 65535;
        colorDim = 32896;
        colorAccent = 0;
    }

    // Write color values
    private static void writeColors(DataOutputStream dos) throws IOException {
        dos.writeInt(colorBackground);
        dos.writeInt(colorShadow);
        dos.writeInt(colorText);
        dos.writeInt(colorHighlight);
        dos.writeInt(colorCursor);
        dos.writeInt(colorBorder);
        dos.writeInt(colorSelection);
        dos.writeInt(colorDir);
        dos.writeInt(colorFile);
        dos.writeInt(colorMark);
        dos.writeInt(colorError);
        dos.writeInt(colorHeader);
        dos.writeInt(colorFooter);
        dos.writeInt(colorTitle);
        dos.writeInt(colorStatus);
        dos.writeInt(colorLink);
        dos.writeInt(colorHint);
        dos.writeInt(colorSeparator);
        dos.writeInt(colorFocus);
        dos.writeInt(colorDim);
        dos.writeInt(colorAccent);
    }

    // Read color values
    private static void readColors(DataInputStream dis) throws IOException {
        colorBackground = dis.readInt();
        colorShadow = dis.readInt();
        colorText = dis.readInt();
        colorHighlight = dis.readInt();
        colorCursor = dis.readInt();
        colorBorder = dis.readInt();
        colorSelection = dis.readInt();
        colorDir = dis.readInt();
        colorFile = dis.readInt();
        colorMark = dis.readInt();
        colorError = dis.readInt();
        colorHeader = dis.readInt();
        colorFooter = dis.readInt();
        colorTitle = dis.readInt();
        colorStatus = dis.readInt();
        colorLink = dis.readInt();
        colorHint = dis.readInt();
        colorSeparator = dis.readInt();
        colorFocus = dis.readInt();
        colorDim = dis.readInt();
        colorAccent = dis.readInt();
    }

    // Export colors to file
    public static void exportColors(Displayable parent) {
        String cacheDir = canvas.panels[canvas.activePanel].path;
        if (cacheDir.length() <= 0) {
            if (parent != null) {
                AlertHelper.showAlert(Resources.errorTitle, Resources.noPathMessage, parent);
            }
            return;
        }
        String file = canvas.panels[canvas.activePanel].path + "mc_colors.bin";
        ColorFile cf = new ColorFile();
        DataOutputStream dos = null;
        try {
            cf.open(file);
            // An existing file is removed first and the connection is reopened before create is
            // called.
            if (cf.exists()) {
                cf.delete();
                cf.close();
                cf.open(file);
            }
            cf.create();
            dos = cf.openDataOutputStream();
            writeColors(dos);
            dos.close();
            cf.close();
        } catch (Exception ex) {
            try {
                if (dos != null) dos.close();
            } catch (Exception | Error ignore) {}
            try {
                cf.close();
            } catch (Exception | Error ignore) {}
            if (parent != null) {
                AlertHelper.showAlert(Resources.errorTitle, ex.getMessage(), parent);
            }
        } catch (Error err) {
            try {
                if (dos != null) dos.close();
            } catch (Exception | Error ignore) {}
            try {
                cf.close();
            } catch (Exception | Error ignore) {}
            if (parent != null) {
                AlertHelper.showAlert(Resources.errorTitle, err.getMessage(), parent);
            }
        }
    }

    // Import colors from file
    public static void importColors(Displayable parent) {
        String cacheDir = canvas.panels[canvas.activePanel].path;
        if (cacheDir.length() <= 0) {
            if (parent != null) {
                AlertHelper.showAlert(Resources.errorTitle, Resources.noPathMessage, parent);
            }
            return;
        }
        String file = canvas.panels[canvas.activePanel].path + "mc_colors.bin";
        ColorFile cf = new ColorFile();
        DataInputStream dis = null;
        try {
            // Opened read-only, because the file is only read.
            cf.open(file, Connector.READ);
            if (cf.exists()) {
                dis = cf.openDataInputStream();
                // A file shorter than 84 bytes makes readColors fail partway. The colors read so
                // far stay overwritten and the error message is shown in an alert.
                readColors(dis);
                dis.close();
                cf.close();
            } else {
                cf.close();
                if (parent != null) {
                    // The alert text is the full file path followed by
                    // Resources.fileNotFoundSuffix.
                    AlertHelper.showAlert(Resources.errorTitle, file + Resources.fileNotFoundSuffix, parent);
                }
            }
        } catch (Exception ex) {
            try {
                if (dis != null) dis.close();
            } catch (Exception | Error ignore) {}
            try {
                cf.close();
            } catch (Exception | Error ignore) {}
            if (parent != null) {
                AlertHelper.showAlert(Resources.errorTitle, ex.getMessage(), parent);
            }
        } catch (Error err) {
            try {
                if (dis != null) dis.close();
            } catch (Exception | Error ignore) {}
            try {
                cf.close();
            } catch (Exception | Error ignore) {}
            if (parent != null) {
                AlertHelper.showAlert(Resources.errorTitle, err.getMessage(), parent);
            }
        }
    }
}
