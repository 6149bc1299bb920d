/*
 * Drives OptionsForm by filling its fields and calling its OK handler, then checks the static
 * settings, the turned screen buffer, and what load() brings back from the record store. The
 * second test writes the colours to mc_colors.bin in the active panel's folder, switches theme and
 * reads them back. It also checks the alerts for a missing colour file and for the drive list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The settings form, the settings kept in RMS, and the colour file. */
public class OptionsTest {
    /**
     * Calls the form's command handler directly with an OK command, as a press of OK would.
     */
    private static void ok(OptionsForm form) {
        form.commandAction(new Command(Resources.okLabel, Command.OK, 1), form);
    }

    @Test
    public void settingsChosenInTheFormSurviveALoadAndTurnTheScreen() throws Exception {
        CommanderCanvas commander = EmulatorFixture.commander();
        OptionsForm form = commander.options;
        // buildForm fills the fields from the current settings, and the edits below then override
        // them.
        form.buildForm();
        form.firstRepeatDelayField.setString("333");
        form.sortChoice.setSelectedIndex(2, true);
        form.screenTurnChoice.setSelectedIndex(1, true);
        ok(form);
        // With screen turn 1 the off-screen buffer is as wide as the canvas is high, so the panels
        // are drawn into a turned buffer.
        assertEquals("turned", commander.getHeight(), CommanderCanvas.screenBuffer.getWidth());
        Image screen = Image.createImage(commander.getWidth(), commander.getHeight());
        commander.paint(screen.getGraphics());
        int[] corner = new int[2];
        // Reads the buffer's top-left pixel into corner[0] and the screen's top-right pixel into
        // corner[1]; equal colours show that the quarter turn maps one onto the other.
        CommanderCanvas.screenBuffer.getRGB(corner, 0, 1, 0, 0, 1, 1);
        screen.getRGB(corner, 1, 1, commander.getWidth() - 1, 0, 1, 1);
        assertEquals("the top left of the panels is at the top right of the screen", corner[0], corner[1]);
        // Overwriting the statics before load() proves that 333, 2 and 1 come back from storage
        // and not from memory.
        OptionsForm.firstRepeatDelay = 1;
        OptionsForm.sortMode = 0;
        OptionsForm.screenTurn = 0;
        form.load();
        assertEquals(333, OptionsForm.firstRepeatDelay);
        assertEquals(2, OptionsForm.sortMode);
        assertEquals(1, OptionsForm.screenTurn);

        // Screen turn 0 makes the buffer as wide as the canvas again.
        form.buildForm();
        form.firstRepeatDelayField.setString("200");
        form.sortChoice.setSelectedIndex(5, true);
        form.screenTurnChoice.setSelectedIndex(0, true);
        ok(form);
        assertEquals(commander.getWidth(), CommanderCanvas.screenBuffer.getWidth());

        // The form is not rebuilt, so the other fields keep their last choices and only the
        // emptied delay field is wrong.
        form.firstRepeatDelayField.setString("");
        ok(form);
        assertEquals("an empty number is refused in an alert", Resources.errorTitle, ((Alert) EmulatorFixture.current()).getTitle());
    }

    @Test
    public void coloursGoToTheColourFileAndComeBack() throws Exception {
        CommanderCanvas commander = EmulatorFixture.commander();
        new File(EmulatorFixture.root(), "c/colours").mkdirs();
        Panel panel = commander.panels[commander.activePanel];
        panel.path = "/c/colours/";
        // Writes into the active panel's folder; the path is set without a reload, so only the
        // path matters here.
        OptionsForm.exportColors(commander);
        assertEquals(84, new File(EmulatorFixture.root(), "c/colours/mc_colors.bin").length());
        int folders = OptionsForm.colorDir;
        // Theme 1 changes colorDir, so when importColors restores it, that proves the file was
        // read.
        Resources.applyTheme(1);
        assertNotEquals("the alternative theme has other colours", folders, OptionsForm.colorDir);
        OptionsForm.importColors(commander);
        assertEquals(folders, OptionsForm.colorDir);

        // /e/ has no colour file, so the alert names the full path it looked for.
        panel.path = "/e/";
        OptionsForm.importColors(commander);
        assertEquals("/e/mc_colors.bin" + Resources.fileNotFoundSuffix, ((Alert) EmulatorFixture.current()).getString());
        // On the drive list there is no folder to write into.
        panel.path = "";
        OptionsForm.exportColors(commander);
        assertEquals(Resources.noPathMessage, ((Alert) EmulatorFixture.current()).getString());
    }
}
