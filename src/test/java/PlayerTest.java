/*
 * Writes a short WAV and a MIDI file with javax.sound, opens the WAV from the panel with FIRE, and
 * follows the PlayerScreen as it moves on to the next sound file. open() points the active panel
 * at a folder, selects the file and returns the screen that FIRE brings up. Closing through
 * MainMenu must bring back the commander with its cursor on the last track played.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/** The player over the sound files of a panel. */
public class PlayerTest {
    private static PlayerScreen open(String folder, String name) throws Exception {
        CommanderCanvas commander = EmulatorFixture.commander();
        Panel panel = commander.panels[commander.activePanel];
        int sort = OptionsForm.sortMode;
        // Sort mode 0 is set only for the reload, so 1.wav lists before 2.mid; the old mode is
        // restored straight after.
        OptionsForm.sortMode = 0;
        panel.path = folder;
        panel.reload();
        OptionsForm.sortMode = sort;
        panel.select(folder + name);
        EmulatorFixture.press(commander.getKeyCode(Canvas.FIRE));
        return (PlayerScreen) EmulatorFixture.current();
    }

    @Test
    public void wavPlaysThenTheNextTrackAndCloseReturnsToIt() throws Exception {
        File folder = new File(EmulatorFixture.root(), "c/play");
        folder.mkdirs();
        // 8000 Hz, 8-bit, mono, unsigned; 1600 frames of zeros make 0.2 seconds of sound.
        AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
        AudioInputStream silence = new AudioInputStream(new java.io.ByteArrayInputStream(new byte[1600]), format, 1600);
        AudioSystem.write(silence, AudioFileFormat.Type.WAVE, new File(folder, "1.wav"));
        // At 24 ticks per quarter note, the note ending at tick 960 lasts 40 quarters, 20 seconds
        // at MIDI's default 120 per minute, so the MIDI file is still playing when the state is
        // checked.
        Sequence song = new Sequence(Sequence.PPQ, 24);
        Track track = song.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 960));
        MidiSystem.write(song, 0, new File(folder, "2.mid"));

        PlayerScreen screen = open("/c/play/", "1.wav");
        assertEquals(Resources.playerPlaying, screen.state);
        // position goes from 0 to 1 when the WAV ends; this waits at most 100 times 100 ms for
        // that.
        for (int i = 0; i < 100 && screen.position == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("the end of the WAV plays the MIDI file", 1, screen.position);
        assertEquals(Resources.playerPlaying, screen.state);

        MainMenu menu = new MainMenu(screen);
        // The last item of the main menu closes the player.
        menu.setSelectedIndex(menu.size() - 1, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
        assertTrue(screen.closed);
        CommanderCanvas commander = EmulatorFixture.commander();
        assertSame(commander, EmulatorFixture.current());
        assertEquals("/c/play/2.mid", commander.panels[commander.activePanel].selectedPath());
    }

    @Test
    public void brokenFileShowsItsError() throws Exception {
        EmulatorFixture.file("c/badplay/bad.mid", "not a song");
        PlayerScreen screen = open("/c/badplay/", "bad.mid");
        assertEquals(Resources.playerError, screen.state);
        // The screen is marked closed, and returnToCommander then shows the commander again.
        screen.closed = true;
        AlertHelper.returnToCommander();
    }
}
