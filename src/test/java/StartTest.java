/*
 * Starts the MIDlet by class name through EmulatorFixture and checks that the screen it sets as
 * mainDisplayable is the commander on display. The commander must have two panels, both on the
 * drive list of /c/ and /e/.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The start: the MIDlet shows its commander, both panels on the list of drives. */
public class StartTest {
    @Test
    public void midletShowsTwoPanelsListingTheDrives() throws Exception {
        EmulatorFixture.root();
        // Clearing mainDisplayable first means any value found afterwards came from this start.
        MiniCommander.mainDisplayable = null;
        EmulatorFixture.start("MiniCommander");
        CommanderCanvas commander = (CommanderCanvas) MiniCommander.mainDisplayable;
        assertSame(commander, EmulatorFixture.current());
        assertEquals(2, commander.panels.length);
        for (int i = 0; i < 2; i++) {
            assertEquals("", commander.panels[i].path);
            assertEquals(2, commander.panels[i].entries.size());
            assertEquals("/c/", AlertHelper.itemPath(commander.panels[i].entries, 0));
            assertEquals("/e/", AlertHelper.itemPath(commander.panels[i].entries, 1));
        }
    }
}
