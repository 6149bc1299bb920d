/*
 * Shows one text file on a full-screen canvas with word-wrapped paging, and lets the user edit it
 * through a TextBox, search it, and write it back as UTF-8 or either UTF-16 byte order. open loads
 * the file into refText. The first paint sizes the rows, and from then on every change is drawn by
 * redraw into an off-screen buffer that paint only copies, rotated when the option asks for it.
 * scrollPos, lastSearchPos and lastEditEnd are char indices into refText, and layoutFrom,
 * layoutLines, moveDown and readWord share one wrapping rule that turns them into screen rows.
 * Held keys start a worker thread that repeats movement until the next press or release sets its
 * StopFlag, while commandAction serves the edit box, the Save As form and the find form.
 */
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * Full-screen text viewer and editor for a single file.
 */
public final class EditorCanvas extends Canvas implements CommandListener {

    /**
     * Same TextFont object as the commander's static font; open loads and colours it, and goBack
     * and the save-and-exit path unload it.
     */
    public TextFont font = CommanderCanvas.font;
    /**
     * Stays false until the first paint computes the screen metrics; until then redraw returns at
     * once, so refresh calls made earlier draw nothing.
     */
    public boolean initialized = false;

    public EditorCanvas(CommanderCanvas owner, Displayable parent) {
        commander = owner;
        // A null parent makes the commander itself the screen goBack returns to; parentViewer
        // stays null in this constructor.
        returnScreen = (parent == null) ? commander : parent;
        setFullScreenMode(true);
        setCommandListener(this);
    }

    /**
     * Target of all header, text and scroll-bar drawing; the first paint takes it from
     * CommanderCanvas.screenBuffer, so it is the same image the commander uses.
     */
    public Image bufferImage = null;
    public Graphics bufferGraphics = null;
    public String fileName = null;
    /**
     * When non-null, redraw shows this in the header instead of the file name, modified mark and
     * encoding label.
     */
    public String statusText = null;
    /**
     * Set by any accepted edit and cleared by a successful save; while true, goBack opens the save
     * prompt and the header shows " *".
     */
    public boolean modified = false;
    public byte editMode = 0; // 0=normal, 1=page edit, 2=full edit
    public TextBox editBox = null;
    /**
     * Keys 4 and 5 open the editors only when this is true, and the help text then adds the editor
     * part.
     */
    public boolean editable = false;
    public boolean findFormOpen = false;
    public Form findForm = null;
    public TextField findField = null;
    public static String lastSearchText = "";
    public static boolean caseSensitive = false;
    /**
     * Index in refText of the highlighted match, or -1; every movement resets it, and findNext
     * searches from just after it.
     */
    public int lastSearchPos = -1;
    public ChoiceGroup caseCheck = null;
    public int screenWidth, screenHeight;
    public int rowCount;
    public int rowHeight;
    public int textTop;
    public int textAreaWidth;
    public int textAreaHeight;
    /**
     * Whole file as one String; every position this class keeps is a char index into it, not a
     * byte offset.
     */
    public String refText = null;
    /**
     * Index of the first char shown on the top text row.
     */
    public int scrollPos = 0;
    /**
     * Text of each visible row as laid out by layoutFrom; lineOffsets holds the start index of
     * each row, or -1 for a row holding no text.
     */
    public String[] lines;
    public int[] lineOffsets;
    public int encoding = 1; // 2 and 3 select the alternative encodings
    /**
     * End index (exclusive) of the page handed to the page editor; commandAction splices the
     * edited text between scrollPos and this.
     */
    public int lastEditEnd;
    public int popupState = 0; // 0=none, 1=save prompt, 3=search result
    public MessagePopup popup = null;
    /**
     * Key or game action that runLoop repeats; 0 ends the loop.
     */
    public int pendingKey = 0;
    public Thread worker = null;
    /**
     * Stop flag of the current repeat thread; each startRepeat makes a new one.
     */
    public StopFlag workerStop = null;
    /**
     * Header text last drawn; redraw repaints the header only when the title differs, so setting
     * this to null forces it.
     */
    public String lastPaintedTitle = null;
    public CommanderCanvas commander;
    public Displayable returnScreen; // screen shown when leaving
    /**
     * Set only by the second constructor; goBack refreshes this viewer before showing it again.
     */
    public EditorCanvas parentViewer;

    /**
     * One wrapped row built by layoutLines: its text and the index in refText where it begins.
     */
    private static class Line {
        String text;
        int byteStart;
        Line() { text = new String(); byteStart = 0; }
    }

    // ==================== Constructors ====================

    public EditorCanvas(EditorCanvas parent) {
        // Nested viewer: leaving returns to the parent viewer, and commander stays null, so an
        // unmodified goBack takes the parentViewer branch.
        parentViewer = parent;
        returnScreen = parent;
        setFullScreenMode(true);
        setCommandListener(this);
    }

    // ==================== Core lifecycle ====================

    private void loadText() throws Exception {
        // With no file name, refText is left as it is. Otherwise the whole file is read into
        // memory before the size check, and encoding picks the decoder: 2 is UTF-16 big-endian, 3
        // little-endian, anything else UTF-8.
        if (fileName != null) {
            byte[] rawData = AlertHelper.readFile(fileName);
            // Files over viewerSizeLimit KB are refused, e.g. viewerSizeLimit 64 allows up to 65536
            // bytes; a viewerSizeLimit of 0 turns the limit off.
            if (OptionsForm.viewerSizeLimit != 0 && rawData.length > OptionsForm.viewerSizeLimit * 1024) {
                throw new Exception(Resources.fileTooLarge);
            }
            if (encoding == 2) {
                refText = TextFont.decodeUtf16Be(rawData);
                return;
            }
            if (encoding == 3) {
                refText = TextFont.decodeUtf16Le(rawData);
                return;
            }
            refText = new String(rawData, "UTF-8");
        }
    }

    public final void open() {
        try {
            // A read, size or decoding failure skips showing the canvas and alerts with the
            // exception and file name, returning to returnScreen.
            loadText();
            // A font that fails to load or take its colour is unloaded, but the viewer is still
            // shown.
            try { font.load(); font.applyColor(OptionsForm.colorFocus); } catch (Exception | Error e) { font.unload(); }
            Display.getDisplay(MiniCommander.instance).setCurrent(this);
        } catch (Exception e) {
            AlertHelper.setBusy(false);
            AlertHelper.showAlert(Resources.errorTitle, e.toString() + " : " + Resources.filePrefix + fileName, returnScreen);
        } catch (Error e) {
            AlertHelper.setBusy(false);
            AlertHelper.showAlert(Resources.errorTitle, e.toString() + " : " + Resources.filePrefix + fileName, returnScreen);
        }
    }

    // ==================== Paint & key handling ====================

    public final void paint(Graphics g) {
        // Metrics are taken on the first paint, when the canvas is on screen, and the first page
        // is laid out then.
        if (!initialized) {
            initialized = true;
            screenWidth = AlertHelper.screenWidth(this);
            screenHeight = AlertHelper.screenHeight(this);
            bufferImage = CommanderCanvas.screenBuffer;
            bufferGraphics = bufferImage.getGraphics();
            rowHeight = font.height;
            textTop = rowHeight;
            // The top row is kept for the title; e.g. height 320 with 16-pixel rows gives textTop
            // 16 and rowCount (320 - 16) / 16 = 19, and leftover pixels below the last row stay
            // unused.
            rowCount = (screenHeight - textTop) / rowHeight;
            // Five pixels on the right are left free for the 3-pixel scroll bar drawn in redraw.
            textAreaWidth = screenWidth - 5;
            textAreaHeight = rowCount * rowHeight;
            // Page arrays are sized once, here, to rowCount.
            lines = new String[rowCount];
            lineOffsets = new int[rowCount];
            refresh();
        }
        if (OptionsForm.screenTurn == 0) {
            // screenTurn 1 rotates the buffer by TRANS_ROT90 against the right edge, any other
            // value by TRANS_ROT270 against the bottom edge.
            g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (OptionsForm.screenTurn == 1) {
            Sprite s = new Sprite(bufferImage);
            s.setPosition(getWidth() - 1, 0);
            s.setTransform(Sprite.TRANS_ROT90);
            s.paint(g);
        } else {
            Sprite s = new Sprite(bufferImage);
            s.setPosition(0, getHeight() - 1);
            s.setTransform(Sprite.TRANS_ROT270);
            s.paint(g);
        }
    }

    public final void keyReleased(int keyCode) {
        String keyName;
        // BACK acts on release: with no popup it leaves the viewer, otherwise it only closes the
        // popup and redraws the page.
        if ((keyName = AlertHelper.normalizeKeyName(AlertHelper.keyName(this, keyCode))).equals("BACK")) {
            if (popupState == 0) {
                goBack();
            } else {
                popupState = 0;
                refresh();
                repaint();
            }
        } else if (!keyName.equals("SOFT2") && (!keyName.equals("SOFT3") || popupState != 0)) {
            // Keys 4, 5 and 7 act on release and only with no popup; keyPressed ignores them.
            if (keyCode == KEY_NUM4 && popupState == 0) {
                if (editable) openEditSelection();
            } else if (keyCode == KEY_NUM5 && popupState == 0) {
                if (editable) {
                    // Whole-text editing is refused above editorSizeLimit KB of characters; a
                    // editorSizeLimit of 0 turns the limit off.
                    if (OptionsForm.editorSizeLimit != 0 && refText.length() > OptionsForm.editorSizeLimit * 1024) {
                        AlertHelper.showAlert(Resources.errorTitle, Resources.textTooLarge, this);
                    } else {
                        editWholeText();
                    }
                }
            } else if (keyCode == KEY_NUM7 && popupState == 0) {
                // The find form is built once per viewer and reused; its field starts with the
                // static last search text, so a query carries over to later viewers.
                if (findForm == null) {
                    findForm = new Form(Resources.find);
                    findField = new TextField(Resources.findText, lastSearchText, 256, TextField.ANY);
                    findForm.append(findField);
                    // A MULTIPLE group with one entry serves as a checkbox; findNext reads entry
                    // 0.
                    caseCheck = new ChoiceGroup(null, Choice.MULTIPLE);
                    caseCheck.append(Resources.caseSensitive, null);
                    findForm.append(caseCheck);
                    findForm.addCommand(new Command(Resources.okLabel, Command.OK, 1));
                    findForm.addCommand(new Command(Resources.cancelLabel, Command.BACK, 1));
                }
                findFormOpen = true;
                // commandAction tells this form's commands apart from the others by findFormOpen.
                findForm.setCommandListener(this);
                Display.getDisplay(MiniCommander.instance).setCurrent(findForm);
            } else {
                // Releasing any other key stops a running repeat: the worker sees its stop flag,
                // or pendingKey 0, and exits.
                pendingKey = 0;
                if (workerStop != null) workerStop.stopped = true;
                worker = null;
                System.gc();
            }
        } else {
            // SOFT2, or SOFT3 with no popup open, shows the buffer in a PreviewScreen, which also
            // gets the editable flag.
            Display.getDisplay(MiniCommander.instance).setCurrent(new PreviewScreen(this, bufferImage, editable));
        }
    }

    /**
     * Runs on the worker thread: the held action is done once straight away, then repeated with
     * shrinking delays while pendingKey stays non-zero and stop is unset. An interrupted sleep or
     * any other exception ends it quietly.
     */
    public final void runLoop(StopFlag stop) {
        int loopCount = 0;
        try {
            boolean first = false;
            while (pendingKey != 0) {
                if (stop.stopped) return;
                // Each movement drops the search highlight before moving.
                if (pendingKey == LEFT) {
                    lastSearchPos = -1;
                    pageUp();
                } else if (pendingKey == RIGHT) {
                    lastSearchPos = -1;
                    pageDown();
                } else if (pendingKey == UP) {
                    lastSearchPos = -1;
                    moveUp(true);
                } else if (pendingKey == DOWN) {
                    lastSearchPos = -1;
                    moveDown(true);
                } else if (pendingKey == KEY_NUM8) {
                    // Key 8 repeats find-next and stops when there is no search text or nothing
                    // further is found; findNext has already shown the not-found popup by then.
                    if (lastSearchText.length() <= 0 || !findNext()) return;
                }
                // repaint only copies the buffer, because the movement methods have already drawn
                // into it.
                repaint();
                // After the first pass waits firstRepeatDelay ms, the counter is bumped more than once
                // per pass: 10 passes wait nextRepeatDelay, 10 wait half of it, 6 wait a quarter, then
                // every pass waits 1 ms.
                if (first) {
                    // key repeat speeds up the longer the key is held
                    Thread.sleep(loopCount++ < 10
                        ? OptionsForm.nextRepeatDelay
                        : (loopCount++ < 30
                            ? OptionsForm.nextRepeatDelay / 2
                            : (loopCount++ < 50 ? OptionsForm.nextRepeatDelay / 4 : 1)));
                } else {
                    Thread.sleep(OptionsForm.firstRepeatDelay);
                    first = true;
                }
            }
            return;
        } catch (Exception e) {}
    }

    private void startRepeat(int key) {
        pendingKey = key;
        // The thread captures its own StopFlag, so a thread still asleep from an earlier press
        // exits at its next check even when pendingKey has been set again.
        final StopFlag stop = workerStop = new StopFlag();
        worker = new Thread() {
            public final void run() {
                try {
                    runLoop(stop);
                    return;
                } catch (Exception e) {}
            }
        };
        worker.start();
        Thread.yield();
    }

    private void askSave() {
        // The popup gets the buffer's Graphics; popupState 1 sends the next key presses to the
        // save-prompt branch of keyPressed.
        popup = new MessagePopup(bufferGraphics, font);
        popup.show(Resources.saveTitle, Resources.saveQuestion, Resources.saveKeys, 0);
        popupState = 1;
        repaint();
    }

    public final void keyPressed(int keyCode) {
        // Any press first stops a running repeat, so only the newest held key repeats.
        pendingKey = 0;
        if (workerStop != null) workerStop.stopped = true;
        worker = null;
        System.gc();
        // The game action and the key code both pass through AlertHelper's mappings, and the key
        // name is read from the mapped code.
        int state = AlertHelper.mapGameAction(getGameAction(keyCode));
        int translatedKey = AlertHelper.mapKeyCode(keyCode);
        String keyName = AlertHelper.normalizeKeyName(AlertHelper.keyName(this, translatedKey));
        if (popupState == 0) {
            // With no popup, SOFT1 leaves like BACK, and SOFT2 and SOFT3 are left to keyReleased.
            if (keyName.equals("SOFT1")) {
                goBack();
            } else if (!keyName.equals("SOFT2")) {
                if (keyName.equals("SOFT3")) {
                    return;
                }
                if (translatedKey == KEY_NUM0) {
                    return;
                }
                if (translatedKey == KEY_NUM1) {
                    // Help is shown only in a top-level viewer; a nested one ignores key 1.
                    if (parentViewer == null) {
                        AlertHelper.showAlert(Resources.help, Resources.viewerHelp + (editable ? Resources.editorHelp : ""), this);
                    }
                    return;
                }
                // Key 9 jumps to the last page: pageUp steps back rowCount rows from the end of
                // the text. When that lands before the old position, because the view already sits
                // nearer the end than a full last page, the old position is kept.
                if (translatedKey == KEY_NUM9) {
                    lastSearchPos = -1;
                    int prev = scrollPos;
                    scrollPos = refText.length();
                    pageUp();
                    if (scrollPos < prev) {
                        scrollPos = prev;
                        refresh();
                        return;
                    }
                    refresh();
                    repaint();
                    return;
                }
                // Key 3 jumps to the top and draws only when the view is not there already.
                if (translatedKey == KEY_NUM3) {
                    lastSearchPos = -1;
                    if (scrollPos > 0) {
                        scrollPos = 0;
                        refresh();
                        repaint();
                        return;
                    }
                    return;
                }
                // Key 6, and keys 2, 4, 5 and 7, do nothing on press; 4, 5 and 7 are handled in
                // keyReleased.
                if (translatedKey != KEY_NUM6) {
                    if (translatedKey == KEY_NUM2 || translatedKey == KEY_NUM4) {
                        return;
                    }
                    // Key 8 repeats find-next while held; the mapped game actions UP, LEFT, RIGHT and
                    // DOWN repeat row and page movement.
                    if (translatedKey == KEY_NUM8) {
                        startRepeat(translatedKey);
                        return;
                    }
                    if (translatedKey == KEY_NUM5 || translatedKey == KEY_NUM7) {
                        return;
                    }
                    // Arrow game actions repeat, and runLoop compares against the mapped action,
                    // not the key code.
                    if (state == LEFT || state == RIGHT || state == UP || state == DOWN) {
                        startRepeat(state);
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (popupState == 1) {
            // Save prompt: SOFT1 closes the popup, saves in the current encoding and, if that
            // succeeds, returns to the commander. SOFT2 or SOFT3 returns without saving, key 0
            // closes the prompt and stays in the viewer, and other keys are ignored.
            if (keyName.equals("SOFT1")) {
                popupState = 0;
                refresh();
                repaint();
                save(encoding, true);
                return;
            }
            if (!keyName.equals("SOFT2") && !keyName.equals("SOFT3")) {
                if (translatedKey == KEY_NUM0) {
                    popupState = 0;
                    refresh();
                    repaint();
                }
                return;
            }
            AlertHelper.returnToCommander();
            return;
        } else if (popupState == 2 || popupState == 3) {
            // Other popups close on any key but BACK, whose release closes them in keyReleased
            // instead.
            if (!keyName.equals("BACK")) {
                popupState = 0;
                refresh();
                repaint();
            }
            return;
        }
        return;
    }

    private void moveUp(boolean redraw) {
        // Moves the view up one wrapped row. It walks back over the break that ends the previous
        // logical line, taking \r\n or \n\r as one break, to that line's start, then wraps from
        // there up to scrollPos with layoutLines and takes the start of the last row.
        int cursorCount = scrollPos;
        if (scrollPos == 0) return;
        int textLength = scrollPos;
        boolean found = false;
        // With no earlier break, the scan stops at index 0. When the view is inside a wrapped
        // line, the first char read is plain text and the scan only finds that line's own start.
        while (textLength > 0 && !found) {
            char ch = refText.charAt(--textLength);
            if (ch == '\n') {
                if (--textLength > 0 && refText.charAt(textLength) == '\r') textLength--;
            } else if (ch == '\r') {
                if (--textLength > 0 && refText.charAt(textLength) == '\n') textLength--;
            }
            while (textLength > 0) {
                ch = refText.charAt(textLength);
                // Landing on a break means the logical line starts just after it, so an empty line
                // starts at its own break.
                if (ch == '\r' || ch == '\n') {
                    textLength++;
                    found = true;
                    break;
                }
                textLength--;
            }
        }
        Vector rows;
        // Example: a logical line starts at 100, wraps into rows at 100, 140 and 180, and ends
        // with a break at 219. From scrollPos 220 the scan returns to 100, and the last row of
        // layoutLines(100, 220) gives 180. layoutLines also blanks the page arrays, so a
        // layoutFrom must follow before rows are drawn.
        if ((rows = layoutLines(textLength, scrollPos)).size() > 0) {
            textLength = ((Line)rows.elementAt(rows.size() - 1)).byteStart;
        }
        scrollPos = textLength;
        // Only when asked and the position changed; pageUp passes false and refreshes once at the
        // end.
        if (redraw && cursorCount != scrollPos) {
            // If anything in this block throws, failed stays true and the whole page is rebuilt
            // with refresh instead.
            boolean failed = true;
            try {
                Image.createImage(bufferImage, 0, textTop, textAreaWidth, textAreaHeight - rowHeight, 0);
                bufferGraphics.drawImage(bufferImage, 0, textTop + rowHeight, Graphics.TOP | Graphics.LEFT);
                redraw();
                failed = false;
            } catch (Exception | Error e) {}
            if (failed) refresh();
        }
    }

    private void moveDown(boolean redraw) {
        // Moves the view down one wrapped row by applying the wrapping rule to a single row. It
        // stops after a line break, taking a \r\n or \n\r pair whole; before a word that does not
        // fit after other text; or inside a word only part of which fits.
        int scrollPosCount = scrollPos;
        int[] token = new int[4];
        int[] cursor = new int[1];
        int currentRow = scrollPos;
        int lineOffset = 0;
        int screenLines = 0;

        // screenLines stays 0, so the loop covers one row; at the end of the text scrollPos is
        // left unchanged.
        for (int textLength = refText.length(); screenLines < rowCount && currentRow < textLength; currentRow += cursor[0]) {
            char ch = refText.charAt(currentRow);
            if (ch == '\r') {
                currentRow++;
                if (currentRow < textLength && refText.charAt(currentRow) == '\n') currentRow++;
                break;
            } else if (ch == '\n') {
                currentRow++;
                if (currentRow < textLength && refText.charAt(currentRow) == '\r') currentRow++;
                break;
            } else {
                String v = readWord(currentRow, token);
                if (token[0] > textAreaWidth - lineOffset && lineOffset > 0) {
                    break;
                }
                // drawText serves as a measure here: its return value is taken as the width used
                // and cursor[0] as the number of chars that fit. Its pixels land on the top row
                // and are covered by the next redraw.
                int item = font.drawText(bufferGraphics, v, lineOffset, textTop + screenLines * rowHeight, textAreaWidth - lineOffset, OptionsForm.colorFocus, cursor);
                lineOffset += item;
                // A word cut short advances by the part that fit, so the rest starts the next row;
                // a word that fits whole is added by the loop step.
                if (cursor[0] < v.length()) {
                    currentRow += cursor[0];
                    break;
                }
            }
        }
        scrollPos = currentRow;
        if (redraw && scrollPosCount != scrollPos) {
            boolean failed = true;
            try {
                Image.createImage(bufferImage, 0, textTop + rowHeight, textAreaWidth, textAreaHeight - rowHeight, 0);
                bufferGraphics.drawImage(bufferImage, 0, textTop, Graphics.TOP | Graphics.LEFT);
                redraw();
                failed = false;
            } catch (Exception | Error e) {}
            if (failed) refresh();
        }
    }

    private void pageUp() {
        // pageUp pages backwards by rowCount rows; at the top of the text it does nothing, not
        // even a refresh.
        if (scrollPos == 0) return;
        for (int limit = 0; limit < rowCount; limit++) {
            moveUp(false);
        }
        refresh();
    }

    /**
     * pageDown steps rowCount rows, stalling at the end of the text where moveDown no longer
     * advances, and always refreshes.
     */
    private void pageDown() {
        for (int limit = 0; limit < rowCount; limit++) {
            moveDown(false);
        }
        refresh();
    }

    // ==================== Layout & rendering ====================

    private int layoutFrom(int start) {
        // Lays out one page from start. Every row is cleared first, then lines gets each row's
        // text and lineOffsets each row's start, or -1 where no text was placed; row 0 always gets
        // start. Returns the index just past the last char placed, which openEditSelection uses as
        // the page end.
        for (int i = 0; i < rowCount; i++) {
            lines[i] = "";
            lineOffsets[i] = -1;
        }
        int[] token = new int[4];
        int currentRow = 0;
        int lineOffset = 0;
        int[] cursor = new int[1];
        int textLength = refText.length();
        lineOffsets[currentRow] = start;
        int pos = start;
        // Stops after rowCount rows or at the end of the text; a break ends the row even when the
        // row is empty, so each blank line takes a row.
        while (currentRow < rowCount && pos < textLength) {
            char ch = refText.charAt(pos);
            if (ch == '\r') {
                pos++;
                if (pos < textLength && refText.charAt(pos) == '\n') pos++;
                currentRow++;
                lineOffset = 0;
            } else if (ch == '\n') {
                pos++;
                if (pos < textLength && refText.charAt(pos) == '\r') pos++;
                currentRow++;
                lineOffset = 0;
            } else {
                if (lineOffsets[currentRow] == -1) {
                    lineOffsets[currentRow] = pos;
                }
                String word = readWord(pos, token);
                // A word wider than the space left starts a new row without being consumed, unless
                // it is already at the row start, where fitText cuts it; so a word wider than the
                // whole area is split over rows. Example: area 235, 200 used, 50-pixel word: 50 >
                // 35, so it wraps.
                if (token[0] > textAreaWidth - lineOffset && lineOffset > 0) {
                    currentRow++;
                    lineOffset = 0;
                } else {
                    // fitText gets the word with its trailing spaces, while the wrap test above
                    // used only the width of the non-space part.
                    lineOffset += font.fitText(word, textAreaWidth - lineOffset, cursor);
                    lines[currentRow] = lines[currentRow] + word.substring(0, cursor[0]);
                    if (cursor[0] < word.length()) {
                        pos += cursor[0];
                        currentRow++;
                        lineOffset = 0;
                    } else {
                        pos += cursor[0];
                    }
                }
            }
        }
        return pos;
    }

    /**
     * Wraps from start until end, or to the end of the text when end is negative, with the same
     * rule as layoutFrom but no row limit, and returns one Line per row that received text. It
     * also blanks lines and lineOffsets.
     */
    private Vector layoutLines(int start, int end) {
        Vector result = new Vector();
        for (int i = 0; i < rowCount; i++) {
            lines[i] = "";
            lineOffsets[i] = -1;
        }
        int[] token = new int[4];
        int currentRow = 0;
        int lineOffset = 0;
        int[] cursor = new int[1];
        Line current = new Line();
        current.byteStart = start;
        int prevRow = 0;
        int textLength = refText.length();
        int pos = start;
        while (pos < textLength && (end < 0 || pos < end)) {
            char ch = refText.charAt(pos);
            if (ch == '\r') {
                pos++;
                if (pos < textLength && refText.charAt(pos) == '\n') pos++;
                currentRow++;
                lineOffset = 0;
            } else if (ch == '\n') {
                pos++;
                if (pos < textLength && refText.charAt(pos) == '\r') pos++;
                currentRow++;
                lineOffset = 0;
            } else {
                String word = readWord(pos, token);
                if (token[0] > textAreaWidth - lineOffset && lineOffset > 0) {
                    currentRow++;
                    lineOffset = 0;
                } else {
                    // A row is appended only once the next row gets its first word, so rows
                    // holding only a break never become entries; the new entry starts at that
                    // word.
                    if (prevRow != currentRow) {
                        prevRow = currentRow;
                        result.addElement(current);
                        Line newLine = new Line();
                        newLine.byteStart = pos;
                        current = newLine;
                    }
                    lineOffset += font.fitText(word, textAreaWidth - lineOffset, cursor);
                    current.text = current.text + word.substring(0, cursor[0]);
                    if (cursor[0] < word.length()) {
                        pos += cursor[0];
                        currentRow++;
                        lineOffset = 0;
                    } else {
                        pos += cursor[0];
                    }
                }
            }
        }
        // The row still being built is appended last.
        if (prevRow != ++currentRow) {
            result.addElement(current);
        }
        return result;
    }

    private void refresh() {
        redraw();
    }

    private void redraw() {
        // Before the first paint, or before any text is loaded, nothing is drawn.
        if (!initialized || refText == null) return;
        layoutFrom(scrollPos);
        String encodingLabel = Resources.encodingUtf8;
        if (encoding == 2) {
            encodingLabel = Resources.encodingUtf16Be;
        } else if (encoding == 3) {
            encodingLabel = Resources.encodingUtf16Le;
        }
        String title;
        // The header is drawn only when its text differs from the one last painted; e.g. an
        // unmodified file shows its name and encoding label, and an edited one adds " *".
        if (!(title = statusText != null ? statusText : AlertHelper.fileName(fileName)
                + (modified ? " *" : "") + " " + encodingLabel).equals(lastPaintedTitle)) {
            bufferGraphics.setColor(OptionsForm.colorDim);
            bufferGraphics.fillRect(0, 0, screenWidth, font.height);
            font.drawHighlighted(bufferGraphics, title, 0, 0, screenWidth - 5, OptionsForm.colorAccent, null);
            lastPaintedTitle = title;
        }
        // The text area below the header is cleared every time, then each row is drawn from the
        // lines filled by layoutFrom.
        bufferGraphics.setColor(OptionsForm.colorSeparator);
        bufferGraphics.fillRect(0, font.height, screenWidth, screenHeight - font.height);
        for (int i = 0; i < rowCount; i++) {
            font.drawText(bufferGraphics, lines[i], 0, textTop + i * rowHeight, 0, OptionsForm.colorFocus, null);
            // The match is highlighted only on row 0, because findNext scrolls so that the match's
            // row is the top one; its x offset is the width of the text from scrollPos to the
            // match.
            if (i == 0 && lastSearchPos >= 0) {
                String matched = refText.substring(lastSearchPos, lastSearchPos + lastSearchText.length());
                int startX = font.stringWidth(refText.substring(scrollPos, lastSearchPos));
                bufferGraphics.setColor(OptionsForm.colorDim);
                bufferGraphics.fillRect(startX, textTop, font.highlightedWidth(matched), rowHeight);
                font.drawHighlighted(bufferGraphics, matched, startX, textTop, textAreaWidth - startX, OptionsForm.colorAccent, null);
            }
        }
        // Scroll bar in the right 3-pixel strip: the first part has height (screenHeight -
        // textTop) * scrollPos / length, e.g. 304 * 500 / 2000 = 76 pixels, and the rest of the
        // strip takes the second colour. An empty text divides by 1 instead of 0.
        bufferGraphics.setColor(12303291);
        int textLen = refText.length();
        bufferGraphics.fillRect(screenWidth - 3, textTop,
            3, (screenHeight - textTop) * scrollPos / (textLen == 0 ? 1 : textLen));
        bufferGraphics.setColor(3158064);
        bufferGraphics.fillRect(screenWidth - 3, textTop + (screenHeight - textTop) * scrollPos / (textLen == 0 ? 1 : textLen), 3, screenHeight);
    }

    // ==================== Word reading ====================

    private String readWord(int start, int[] out) {
        // Reads the run of non-space chars at start plus the spaces after it. out[0] and out[1]
        // get the width and count of the non-space part, out[2] and out[3] those of the spaces,
        // and the returned string holds both. Example: "ab  c" from 0 gives counts 2 and 2 and
        // returns "ab  ". A \r or \n ends the word and is left for the caller.
        out[2] = (out[3] = (out[1] = (out[0] = 0)));
        int pos = start;
        while (pos < refText.length()) {
            char ch;
            if ((ch = refText.charAt(pos)) == ' ' || ch == '\r' || ch == '\n') break;
            out[0] += font.charWidth(ch);
            pos++;
        }
        out[1] = pos - start;
        int spaceCount = 0;
        while (pos < refText.length() && refText.charAt(pos) == ' ') {
            spaceCount++;
            pos++;
        }
        out[2] = spaceCount * font.charWidth(' ');
        out[3] = spaceCount;
        return refText.substring(start, pos);
    }

    // ==================== Editing ====================

    private void openEditSelection() {
        // Edits just the visible page: the text from scrollPos to the end of the laid-out page
        // goes into a TextBox with room for at least 450 chars or the page length plus 256, e.g.
        // 1256 for a 1000-char page.
        lastEditEnd = layoutFrom(scrollPos);
        String text = refText.substring(scrollPos, lastEditEnd);
        editBox = new TextBox(AlertHelper.fileName(fileName), text,
            text.length() < 450 ? 450 : text.length() + 256, TextField.ANY);
        editBox.setCommandListener(this);
        editBox.addCommand(new Command(Resources.okLabel, Command.OK, 1));
        editBox.addCommand(new Command(Resources.cancelLabel, Command.BACK, 1));
        Display.getDisplay(MiniCommander.instance).setCurrent(editBox);
        editMode = 1;
    }

    /**
     * The whole text goes into the box under the same capacity rule as the page editor.
     */
    private void editWholeText() {
        editBox = new TextBox(AlertHelper.fileName(fileName), refText,
            refText.length() < 450 ? 450 : refText.length() + 256, TextField.ANY);
        editBox.setCommandListener(this);
        editBox.addCommand(new Command(Resources.okLabel, Command.OK, 1));
        editBox.addCommand(new Command(Resources.cancelLabel, Command.BACK, 1));
        Display.getDisplay(MiniCommander.instance).setCurrent(editBox);
        editMode = 2;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Dialogs are checked in a fixed order: the edit box, then Save As, then the find form.
        if (editMode > 0) {
            if (command.getCommandType() == Command.OK) {
                lastSearchPos = -1;
                if (editMode == 1) {
                    // A page edit replaces only the chars between scrollPos and lastEditEnd; e.g.
                    // a page 100..400 edited down to 250 chars leaves the text 50 chars shorter
                    // and keeps everything after the page.
                    refText = refText.substring(0, scrollPos)
                        + editBox.getString()
                        + refText.substring(lastEditEnd, refText.length());
                } else {
                    refText = editBox.getString();
                }
                // An edit can leave the text shorter than scrollPos, so the position is clamped to
                // the new length.
                if (scrollPos > refText.length()) scrollPos = refText.length();
                editBox = null;
                modified = true;
                refresh();
                repaint();
                Display.getDisplay(MiniCommander.instance).setCurrent(this);
            } else if (command.getCommandType() == Command.BACK) {
                editBox = null;
                Display.getDisplay(MiniCommander.instance).setCurrent(this);
            }
            // editMode is reset whatever the command, so the next command reaches the other
            // dialogs.
            editMode = 0;
        } else if (saveAsOpen) {
            if (command.getCommandType() == Command.OK) {
                String name;
                // A blank or all-space name keeps the form open behind an alert.
                if ((name = saveNameField.getString().trim()).length() == 0) {
                    AlertHelper.showAlert(Resources.errorTitle, Resources.emptyNameMessage, saveForm);
                    return;
                }
                fileName = name;
                // On success, save clears the Save As fields and shows the viewer again.
                save(encoding, false);
            } else {
                saveForm = null;
                saveNameField = null;
                saveAsOpen = false;
                Display.getDisplay(MiniCommander.instance).setCurrent(this);
            }
        } else if (findFormOpen) {
            // OK with an empty field just closes the form; BACK puts the previous search text back
            // into the field.
            if (command.getCommandType() == Command.OK && findField.getString().length() > 0) {
                findNext();
            } else if (command.getCommandType() == Command.BACK) {
                findField.setString(lastSearchText);
            }
            findFormOpen = false;
            Display.getDisplay(MiniCommander.instance).setCurrent(this);
        }
    }

    private boolean findNext() {
        try {
            // Searches forward and scrolls so that the match's wrapped row becomes the top row,
            // returning true on a hit. With no find form built, key 8 reuses the static
            // lastSearchText and caseSensitive.
            String query = findField != null ? findField.getString() : lastSearchText;
            lastSearchText = query;
            caseSensitive = (caseCheck != null)
                ? caseCheck.isSelected(0) : caseSensitive;
            if (!caseSensitive) query = query.toLowerCase();
            int pos;
            if (caseSensitive) {
                // After a highlighted match, the search starts one char after it, so repeated
                // finds step through the matches; otherwise it starts at the top of the view.
                pos = refText.indexOf(query, lastSearchPos >= 0 ? lastSearchPos + 1 : scrollPos);
            } else {
                pos = refText.toLowerCase().indexOf(query, lastSearchPos >= 0 ? lastSearchPos + 1 : scrollPos);
            }
            if (pos >= 0) {
                scrollPos = pos;
                // A match at index 0 or just after a break already begins a row. Otherwise moveUp
                // from the match gives the start of the row holding it, except when the match is
                // itself the first char of a wrapped row, where it gives the row before; then the
                // match equals lineOffsets[1] and moveDown steps forward one row.
                if (pos > 0) {
                    char prev = refText.charAt(pos - 1);
                    if (prev != '\r' && prev != '\n') {
                        // align the view to the start of the wrapped row holding the match
                        moveUp(false);
                        layoutFrom(scrollPos);
                        if (pos == lineOffsets[1]) {
                            moveDown(false);
                        }
                    }
                }
                lastSearchPos = pos;
                refresh();
                repaint();
                return true;
            }
            lastSearchPos = -1;
            popup = new MessagePopup(bufferGraphics, font);
            // Not found: the highlight is cleared and a popup names the query; popupState 3 lets
            // the next key close it, and returning false stops a key-8 repeat.
            popup.showMessage("\"" + lastSearchText + "\"", Resources.notFound, 0);
            popupState = 3;
            repaint();
        } catch (Exception e) {
            AlertHelper.showAlert(Resources.errorTitle, e.toString(), this);
        } catch (Error e) {
            AlertHelper.showAlert(Resources.errorTitle, e.toString(), this);
        }
        return false;
    }

    // ==================== File operations ====================

    // Save-As dialog fields
    public boolean saveAsOpen = false;
    public Form saveForm = null;
    public TextField saveNameField = null;

    public final void showSaveAs() {
        // saveAsOpen routes this form's commands in commandAction, and a non-null saveForm makes
        // save refresh the panels and send error alerts back to the form.
        saveAsOpen = true;
        saveForm = new Form(Resources.saveAs);
        saveNameField = new TextField(null, fileName, 256, TextField.ANY);
        saveForm.append(saveNameField);
        saveForm.setCommandListener(this);
        saveForm.addCommand(new Command(Resources.okLabel, Command.OK, 1));
        saveForm.addCommand(new Command(Resources.cancelLabel, Command.BACK, 1));
        Display.getDisplay(MiniCommander.instance).setCurrent(saveForm);
    }

    public final void save(int fmt, boolean flag) {
        // Encodes refText with the same codes as loading, 2 for UTF-16 big-endian, 3 for
        // little-endian, anything else UTF-8; flag true means leave to the commander after a
        // successful save.
        ColorFile cf = null;
        DataOutputStream out = null;
        try {
            byte[] data;
            if (fmt == 2) data = TextFont.encodeUtf16Be(refText);
            else if (fmt == 3) data = TextFont.encodeUtf16Le(refText);
            else data = refText.getBytes("UTF-8");

            boolean newFile = false;
            cf = new ColorFile();
            cf.open(fileName);
            // An existing file is deleted and the handle reopened, so create runs on a fresh file
            // in both cases.
            if (cf.exists()) {
                cf.delete();
                cf.close();
                cf.open(fileName);
            } else {
                newFile = true;
            }
            cf.create();
            cf.setReadable(true);
            cf.setWritable(true);
            cf.setHidden(false);
            out = cf.openDataOutputStream();
            out.write(data, 0, data.length);
            out.close();
            cf.close();

            // Panels are refreshed only for a new file or a Save As: the active panel reloads and
            // selects the saved name, and the other panel reloads too when it shows the same path,
            // keeping its own selection.
            if (newFile || saveForm != null) {
                commander.panels[commander.activePanel].reload();
                commander.panels[commander.activePanel].select(fileName);
                commander.panels[commander.activePanel].redraw();
                if (commander.panels[commander.activePanel].path.equals(commander.panels[commander.otherPanel].path)) {
                    String otherSelected = commander.panels[commander.otherPanel].selectedPath();
                    commander.panels[commander.otherPanel].reload();
                    commander.panels[commander.otherPanel].select(otherSelected);
                    commander.panels[commander.otherPanel].redraw();
                }
            }
            saveForm = null;
            saveNameField = null;
            saveAsOpen = false;
            // The header is forced to redraw so the star disappears, and encoding becomes fmt so
            // the label and later saves match what was written.
            modified = false;
            lastPaintedTitle = null;
            encoding = fmt;
            // flag true comes from the save prompt: the font is unloaded and the commander shown;
            // otherwise the viewer stays open.
            if (flag) {
                font.unload();
                AlertHelper.returnToCommander();
            } else {
                refresh();
                Display.getDisplay(MiniCommander.instance).setCurrent(this);
            }
        } catch (Exception e) {
            // Streams are closed quietly and the alert returns to the Save As form when one is
            // open, else to the viewer; modified stays set.
            try { if (out != null) out.close(); } catch (Exception ignored) {}
            try { if (cf != null) cf.close(); } catch (Exception ignored) {}
            AlertHelper.showAlert(Resources.errorTitle, e.getMessage(),
                saveForm != null ? saveForm : this);
        }
    }

    // ==================== Navigation ====================

    public final void goBack() {
        // With unsaved changes the save prompt opens instead of leaving. Otherwise a viewer opened
        // from the commander unloads the font and returns straight to it, and a nested viewer
        // forces its parent's header and page to redraw before the parent is shown. Any other case
        // unloads the font, clears the busy state and shows returnScreen.
        if (!modified) {
            if (commander != null) {
                font.unload();
                AlertHelper.returnToCommander();
                return;
            } else if (parentViewer != null) {
                parentViewer.lastPaintedTitle = null;
                parentViewer.refresh();
            } else {
                font.unload();
                AlertHelper.setBusy(false);
            }
            Display.getDisplay(MiniCommander.instance).setCurrent(returnScreen);
        } else {
            askSave();
        }
    }
}
