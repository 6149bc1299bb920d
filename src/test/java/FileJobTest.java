/*
 * Drives the file job screen by key presses on the emulated commander and checks the results on
 * the host disk under EmulatorFixture.root(). KEY_NUM2 opens the name form, whose OK starts a job
 * on a FileSaveScreen. finished() waits for that job before the assertions, and KEY_NUM1 then
 * brings back the commander. Each test points the active panel at its own folder before pressing
 * anything.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

/** New files and folders made through the name form, and deleting, on the file job screen. */
public class FileJobTest {
    /**
     * Polls every 50 ms for at most 100 rounds, about five seconds, and returns the screen whether
     * or not its job ended, so a stuck job shows up as a failed assertion afterwards.
     */
    private static FileSaveScreen finished() throws Exception {
        FileSaveScreen job = (FileSaveScreen) EmulatorFixture.current();
        for (int i = 0; i < 100 && job.running; i++) {
            Thread.sleep(50);
        }
        return job;
    }

    /**
     * Expects the commander on screen, so that KEY_NUM2 opens the name form; the OK press is
     * simulated by calling commandAction directly with an OK command.
     */
    private static void enterName(String name) throws Exception {
        EmulatorFixture.press(Canvas.KEY_NUM2);
        NameInputForm form = (NameInputForm) EmulatorFixture.current();
        form.nameField.setString(name);
        form.commandAction(new Command(Resources.okLabel, Command.OK, 1), form);
    }

    @Test
    public void folderIsMadeListedAndDeletedWithAllItHolds() throws Exception {
        CommanderCanvas commander = EmulatorFixture.commander();
        File jobs = new File(EmulatorFixture.root(), "c/jobs");
        jobs.mkdirs();
        Panel panel = commander.panels[commander.activePanel];
        panel.path = "/c/jobs/";
        panel.reload();
        // A trailing slash asks for a folder and a bare name for a file, as the isDirectory and
        // isFile checks below show.
        enterName("box/");
        finished();
        assertTrue(new File(jobs, "box").isDirectory());
        // Leaving the job screen returns to the commander with its cursor on the new folder.
        EmulatorFixture.press(Canvas.KEY_NUM1);
        assertSame(commander, EmulatorFixture.current());
        assertEquals("/c/jobs/box/", panel.selectedPath());

        enterName("notes.txt");
        finished();
        assertTrue(new File(jobs, "notes.txt").isFile());
        EmulatorFixture.press(Canvas.KEY_NUM1);

        // Files inside box and inside its subfolder show that deleting a folder removes everything
        // it holds, while the sibling notes.txt survives.
        EmulatorFixture.file("c/jobs/box/a.txt", "a");
        EmulatorFixture.file("c/jobs/box/sub/b.txt", "b");
        panel.select("/c/jobs/box/");
        EmulatorFixture.press(Canvas.KEY_NUM8);
        finished();
        assertFalse(new File(jobs, "box").exists());
        EmulatorFixture.press(Canvas.KEY_NUM1);
        assertTrue(new File(jobs, "notes.txt").exists());
    }

    @Test
    public void driveListAndEmptyNameGiveTheirAlerts() throws Exception {
        CommanderCanvas commander = EmulatorFixture.commander();
        Panel panel = commander.panels[commander.activePanel];
        // An empty path is the drive list, where nothing can be made, so KEY_NUM2 gives an alert
        // instead of the name form.
        panel.path = "";
        panel.reload();
        EmulatorFixture.press(Canvas.KEY_NUM2);
        assertEquals(Resources.noPathMessage, ((Alert) EmulatorFixture.current()).getString());

        new File(EmulatorFixture.root(), "c/jobs").mkdirs();
        // Brings the commander back on screen so the next KEY_NUM2 reaches it; panel.path is then
        // set without a reload.
        EmulatorFixture.commander();
        panel.path = "/c/jobs/";
        // A name of spaces only counts as empty.
        enterName("   ");
        assertEquals(Resources.emptyNameMessage, ((Alert) EmulatorFixture.current()).getString());
    }
}
