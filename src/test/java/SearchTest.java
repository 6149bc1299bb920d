/*
 * Builds a small tree under /c/find/ once, then runs searches as the SettingsForm's search command
 * does and reads the SearchResultsList that appears. Scope 2 reaches into subfolders, while scope
 * 3 stays in the start folder, as the expected sets show. matchesPattern is also checked on its
 * own for its wildcard and case rules.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The search form, its scopes and patterns, and the list of what it found. */
public class SearchTest {
    /**
     * Runs once for the whole class; the files are empty because only their names matter.
     */
    @BeforeClass
    public static void files() throws Exception {
        EmulatorFixture.file("c/find/a.txt", "");
        EmulatorFixture.file("c/find/axc.txt", "");
        EmulatorFixture.file("c/find/d.doc", "");
        EmulatorFixture.file("c/find/in/b.txt", "");
        EmulatorFixture.file("c/find/in/deep/c.TXT", "");
        EmulatorFixture.file("c/find/in/deep/abcd.doc", "");
    }

    /** Searches from /c/find/ as the form's OK does, and gives what the phone shows then. */
    private static Displayable search(String pattern, int scope) throws Exception {
        CommanderCanvas commander = EmulatorFixture.commander();
        // The search starts from the active panel's path.
        commander.panels[commander.activePanel].path = "/c/find/";
        SettingsForm form = new SettingsForm(commander);
        form.pathField.setString(pattern);
        form.modeGroup.setSelectedIndex(scope, true);
        form.commandAction(new Command(Resources.searchLabel, Command.OK, 1), form);
        Displayable shown = EmulatorFixture.current();
        // The result may appear after the command returns, so this polls up to 100 times at 50 ms
        // until something other than the commander or the form is on screen: a result list or an
        // alert.
        for (int i = 0; i < 100 && (shown == commander || shown == form); i++) {
            Thread.sleep(50);
            shown = EmulatorFixture.current();
        }
        return shown;
    }

    private static Set<String> found(Displayable shown) {
        // A TreeSet sorts the paths, so their string form can be compared whatever order the list
        // uses.
        Set<String> paths = new TreeSet<String>();
        List list = (List) shown;
        for (int i = 0; i < list.size(); i++) {
            paths.add(list.getString(i));
        }
        return paths;
    }

    @Test
    public void scopesFindExactlyTheMatchesAndChoosingOneShowsItInThePanel() throws Exception {
        List below = (List) search("*.txt", 2);
        // c.TXT is found by *.txt, so matching ignores case.
        assertEquals("[/c/find/a.txt, /c/find/axc.txt, /c/find/in/b.txt, /c/find/in/deep/c.TXT]", found(below).toString());
        assertEquals("[/c/find/a.txt, /c/find/axc.txt]", found(search("*.txt", 3)).toString());
        // a?c* matches axc.txt and abcd.doc but not a.txt, whose third char is t.
        assertEquals("[/c/find/axc.txt, /c/find/in/deep/abcd.doc]", found(search("a?c*", 2)).toString());

        below = (List) search("*.txt", 2);
        for (int i = 0; i < below.size(); i++) {
            if (below.getString(i).endsWith("c.TXT")) {
                below.setSelectedIndex(i, true);
            }
        }
        ((SearchResultsList) below).commandAction(List.SELECT_COMMAND, below);
        CommanderCanvas commander = EmulatorFixture.commander();
        Panel panel = commander.panels[commander.activePanel];
        assertEquals("/c/find/in/deep/", panel.path);
        assertEquals("/c/find/in/deep/c.TXT", panel.selectedPath());
    }

    @Test
    public void emptyPatternAndNothingFoundGiveTheirAlerts() throws Exception {
        assertEquals(Resources.nothingFoundText, ((Alert) search("*.none", 2)).getString());
        // A pattern of spaces is refused like an empty one.
        assertTrue(((Alert) search("  ", 2)).getString().endsWith(Resources.emptyPatternError));
    }

    @Test
    public void patternsTakeStarAndQuestionMarkAndIgnoreCase() {
        assertTrue(AlertHelper.matchesPattern("abcd.doc", "a?c*"));
        assertFalse("? is one char", AlertHelper.matchesPattern("ac.txt", "a?c*"));
        assertFalse("the start counts", AlertHelper.matchesPattern("xabc", "a?c*"));
        assertTrue(AlertHelper.matchesPattern("C.TXT", "*.txt"));
        assertFalse("the end counts", AlertHelper.matchesPattern("a.txt.zip", "*.txt"));
        // A lone * also matches an empty name.
        assertTrue(AlertHelper.matchesPattern("", "*"));
    }
}
