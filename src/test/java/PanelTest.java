/*
 * Checks how Panel lists entries and handles keys on a commander from EmulatorFixture, using
 * panel.reload() under each sort mode and simulated key presses. listed() joins the display names
 * of all entries into one string so that a whole order can be compared at once. Settings changed
 * here are static and are restored after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Listing, sorting, browsing and marking in the panels. */
public class PanelTest {
    /**
     * JUnit makes a new instance for each test, so these fields catch the static settings before
     * that test changes them, and restoreSettings puts them back after it.
     */
    private final int sortMode = OptionsForm.sortMode;
    private final int listStyle = OptionsForm.listStyle;

    @After
    public void restoreSettings() {
        OptionsForm.sortMode = sortMode;
        OptionsForm.listStyle = listStyle;
    }

    /**
     * Sets the static sort mode before reloading so that the listing uses it; the mode stays set
     * until restoreSettings.
     */
    private static String listed(Panel panel, int sortMode) {
        OptionsForm.sortMode = sortMode;
        panel.reload();
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < panel.entries.size(); i++) {
            names.append(Panel.displayName(AlertHelper.itemPath(panel.entries, i))).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void folderListsUpThenFoldersThenFilesInTheSortOrder() throws Exception {
        CommanderCanvas commander = EmulatorFixture.commander();
        // The contents make the files 30, 10 and 20 bytes long, so the size order and the name
        // order differ.
        EmulatorFixture.file("c/order/a.png", "thirty bytes of a picture file");
        EmulatorFixture.file("c/order/b.txt", "ten bytes!");
        EmulatorFixture.file("c/order/z.doc", "twenty bytes of doc.");
        EmulatorFixture.file("c/order/sub/x", "");
        Panel panel = commander.panels[0];
        panel.path = "/c/order/";
        // '..' and the folder come first in every mode. The files then follow by name in mode 0,
        // by extension (doc, png, txt) in mode 1, by rising size (10, 20, 30) in mode 2, and by
        // name backwards in mode 4.
        assertEquals(".. sub a.png b.txt z.doc", listed(panel, 0));
        assertEquals(".. sub z.doc a.png b.txt", listed(panel, 1));
        assertEquals(".. sub b.txt z.doc a.png", listed(panel, 2));
        assertEquals(".. sub z.doc b.txt a.png", listed(panel, 4));
    }

    @Test
    public void keysOpenFoldersGoUpMarkAndSwitchPanels() throws Exception {
        CommanderCanvas commander = EmulatorFixture.commander();
        EmulatorFixture.file("c/walk/in/f.txt", "f");
        EmulatorFixture.file("c/walk/g.txt", "g");
        OptionsForm.sortMode = 0;
        Panel panel = commander.panels[commander.activePanel];
        panel.path = "/c/walk/";
        panel.reload();
        panel.select("/c/walk/in/");
        int fire = commander.getKeyCode(Canvas.FIRE);
        // FIRE on a folder opens it; the next FIRE is on '..' at the top of the new listing and
        // goes back up.
        EmulatorFixture.press(fire);
        assertEquals("/c/walk/in/", panel.path);
        EmulatorFixture.press(fire);
        assertEquals("/c/walk/", panel.path);
        assertEquals("cursor on the folder left", "/c/walk/in/", panel.selectedPath());

        panel.cursor = 0;
        // Starting on '..', three presses leave it unmarked but mark entries 1 and 2, so each
        // press moves the cursor down one.
        EmulatorFixture.press(Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM0);
        assertFalse("'..' is never marked", ((ImageEntry) panel.entries.elementAt(0)).marked);
        assertTrue(((ImageEntry) panel.entries.elementAt(1)).marked && ((ImageEntry) panel.entries.elementAt(2)).marked);

        OptionsForm.listStyle = 0;
        panel.cursor = 0;
        EmulatorFixture.press(commander.getKeyCode(Canvas.UP));
        assertEquals("stops at the top", 0, panel.cursor);
        // With list style 1, UP from the first entry wraps to the last, index 2 of three.
        OptionsForm.listStyle = 1;
        EmulatorFixture.press(commander.getKeyCode(Canvas.UP));
        assertEquals("wraps to the end", 2, panel.cursor);

        panel.path = "/c/";
        panel.reload();
        panel.cursor = 0;
        // FIRE on '..' in a drive's root goes to the drive list and leaves the cursor on that
        // drive.
        EmulatorFixture.press(fire);
        assertEquals("up from a drive is the drive list", "", panel.path);
        assertEquals("/c/", panel.selectedPath());

        int active = commander.activePanel;
        // RIGHT swaps activePanel and otherPanel.
        EmulatorFixture.press(commander.getKeyCode(Canvas.RIGHT));
        assertEquals(1 - active, commander.activePanel);
        assertEquals(active, commander.otherPanel);
    }
}
