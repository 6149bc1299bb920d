/*
 * Tests the text viewer and editor inside the emulator. Each editor test writes files under the
 * fixture root, points both panels at one folder and selects a file in each. It then calls the
 * commander's editText(1) and drives the editor it gets back by key presses and by calling its
 * command handlers directly. The tests check saving under a new name in UTF-16 LE, editing a
 * single page, the highlight after a failed search, refusal above the viewer size limit, and the
 * UTF-16 codecs of TextFont.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The text viewer and editor, opened from the panels as the encoding menu does. */
public class EditorTest {
    /**
     * Each line holds an é and a €, so its UTF-8 and UTF-16 byte lengths differ from its char
     * count, and an encoding mix-up shows in the byte checks.
     */
    private static String lines(int count) {
        StringBuffer text = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            text.append("line ").append(i).append(" caf\u00e9 \u20ac\n");
        }
        return text.toString();
    }

    /**
     * Both panels get the same folder so that a test can later check that the other panel's cursor
     * was left alone. The method returns whatever the phone shows once the screen changes asked
     * for by editText are done.
     */
    private static Displayable open(String folder, String name, String otherName) throws Exception {
        CommanderCanvas commander = EmulatorFixture.commander();
        Panel active = commander.panels[commander.activePanel];
        Panel other = commander.panels[commander.otherPanel];
        active.path = folder;
        other.path = folder;
        active.reload();
        other.reload();
        active.select(folder + name);
        other.select(folder + otherName);
        commander.editText(1);
        return EmulatorFixture.current();
    }

    /**
     * Key 7 opens the find form; the search is then confirmed by calling commandAction with an OK
     * command on findForm, not by a key.
     */
    private static void find(EditorCanvas editor, String text) throws Exception {
        EmulatorFixture.press(Canvas.KEY_NUM7);
        editor.findField.setString(text);
        editor.commandAction(new Command(Resources.okLabel, Command.OK, 1), editor.findForm);
    }

    @Test
    public void saveAsInUtf16LeWritesTheNewFileAndKeepsEditingIt() throws Exception {
        String text = lines(100);
        EmulatorFixture.file("c/edit/long.txt", text);
        EmulatorFixture.file("c/edit/other.txt", "other");
        EditorCanvas editor = (EditorCanvas) open("/c/edit/", "long.txt", "other.txt");
        editor.showSaveAs();
        editor.saveNameField.setString("/c/edit/copy.txt");
        editor.commandAction(new Command(Resources.okLabel, Command.OK, 1), editor.saveForm);
        // Encoding 3 is UTF-16 LE, which the byte comparison below expects for the new file.
        editor.save(3, false);
        find(editor, "line 50 ");
        assertSame("Find works after Save as", editor, EmulatorFixture.current());
        // lastSearchPos is a char index into the text, so it matches indexOf on the original
        // string.
        assertEquals(text.indexOf("line 50 "), editor.lastSearchPos);
        editor.goBack();
        assertEquals("/c/edit/copy.txt", editor.fileName);
        File copy = new File(EmulatorFixture.root(), "c/edit/copy.txt");
        assertArrayEquals(text.getBytes("UTF-16LE"), Files.readAllBytes(copy.toPath()));
        assertEquals("other", new String(Files.readAllBytes(new File(EmulatorFixture.root(), "c/edit/other.txt").toPath()), "UTF-8"));
        CommanderCanvas commander = EmulatorFixture.commander();
        // Save as must not move the other panel's cursor off other.txt.
        assertEquals("/c/edit/other.txt", commander.panels[commander.otherPanel].selectedPath());
    }

    @Test
    public void editOfOnePageChangesJustThatPage() throws Exception {
        // The first line is 6 + 300 × 3 = 906 chars long, so one page covers only part of the
        // text. The test needs a page of at least 450 chars that still ends before the whole text
        // does.
        String text = "line 0" + new String(new char[300]).replace("\0", " ab") + "\n" + lines(100);
        File file = EmulatorFixture.file("c/page/p.txt", text);
        EditorCanvas editor = (EditorCanvas) open("/c/page/", "p.txt", "p.txt");
        editor.paint(Image.createImage(176, 220).getGraphics());
        // 53 - 1 is 52, the key code of '4', which the editor help gives as editing the page
        // shown.
        editor.keyReleased(53 - 1);
        String page = editor.editBox.getString();
        assertTrue(page, page.startsWith("line 0 ") && page.length() >= 450 && page.length() < text.length());
        editor.editBox.setString("NEW\n" + page);
        editor.commandAction(new Command(Resources.okLabel, Command.OK, 1), editor.editBox);
        editor.save(1, false);
        editor.goBack();
        // Only the inserted line may differ, so the text beyond the edited page must come back
        // unchanged in UTF-8, which is encoding 1.
        assertEquals("NEW\n" + text, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void searchThatFindsNothingAfterAMatchLeavesNoHighlight() throws Exception {
        EmulatorFixture.file("c/apples/notes.txt", "First line with pears here\nSecond line has nothing\nThird line with apples again");
        EditorCanvas editor = (EditorCanvas) open("/c/apples/", "notes.txt", "notes.txt");
        editor.paint(Image.createImage(176, 220).getGraphics());
        find(editor, "again");
        // 74 is where "again" starts: the first line takes 26 chars and its newline 1 more, making
        // 27; the second takes 23 + 1 = 24, which brings the total to 51; and "again" sits 23
        // chars into the third line.
        assertEquals(74, editor.lastSearchPos);
        find(editor, "zzzzzzzzzzzz");
        // Key 2 makes the editor handle a key after the failed search; -1 means no match is kept
        // for highlighting.
        editor.keyPressed(Canvas.KEY_NUM2);
        assertEquals(-1, editor.lastSearchPos);
    }

    @Test
    public void fileOverTheViewerLimitIsRefused() throws Exception {
        EmulatorFixture.file("c/big/big.txt", lines(200));
        int limit = OptionsForm.viewerSizeLimit;
        // A limit of 1 is far below the 200-line file, so the open must be refused. The finally
        // block restores the limit so later tests see the normal value.
        OptionsForm.viewerSizeLimit = 1;
        try {
            open("/c/big/", "big.txt", "big.txt");
        } finally {
            OptionsForm.viewerSizeLimit = limit;
        }
        Alert alert = (Alert) EmulatorFixture.current();
        // The refusal shows as an alert holding the exception's toString, hence the
        // "java.lang.Exception: " before the message.
        assertTrue(alert.getString(), alert.getString().startsWith("java.lang.Exception: " + Resources.fileTooLarge));
        // The commander must not stay busy once an open is refused.
        assertTrue("not busy after the refusal", !EmulatorFixture.commander().busy);
    }

    @Test
    public void utf16CodecsSkipTheByteOrderMarkAndKeepTheByteOrder() throws Exception {
        String text = "a\u00e9\u20ac";
        assertArrayEquals(text.getBytes("UTF-16BE"), TextFont.encodeUtf16Be(text));
        assertArrayEquals(text.getBytes("UTF-16LE"), TextFont.encodeUtf16Le(text));
        // The leading U+FEFF is dropped by the decoder in both byte orders.
        assertEquals(text, TextFont.decodeUtf16Le(("\uFEFF" + text).getBytes("UTF-16LE")));
        assertEquals(text, TextFont.decodeUtf16Be(("\uFEFF" + text).getBytes("UTF-16BE")));
        // Only a mark at offset 0 is skipped: decodeUtf16 keeps U+FEFF whenever i > 0.
        assertEquals("a BOM inside the text stays", "a\uFEFF", TextFont.decodeUtf16Be("a\uFEFF".getBytes("UTF-16BE")));
    }
}
