import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the audio files of a panel one after another: shows the file name and whether it plays.
 * FIRE starts or stops, UP and DOWN go to the previous or next file, the right soft key opens the
 * menu and the left soft key closes the player.
 */
public final class PlayerScreen extends Canvas implements PlayerListener, Runnable
{
    public Player player = null;
    // set by the menu's Close: the end of a track then starts no other one
    public boolean closed = false;
    public CommanderCanvas parent;
    public Vector entries;
    public int position;

    // true from the start of a track until it is stopped or has ended
    private boolean playing = false;
    // the state line, and the error's text under it
    public String state = "";
    private String detail = "";

    public PlayerScreen(CommanderCanvas commander, Vector entries, int position)
    {
        this.parent = commander;
        this.entries = entries;
        this.position = position;
        setFullScreenMode(true);
        play();
    }

    // the content type that Manager.createPlayer gets for the file's extension
    private static String contentType(String path)
    {
        String lower = path.toLowerCase();
        if (lower.endsWith(".wav"))
            return "audio/x-wav";
        if (lower.endsWith(".mid") || lower.endsWith(".midi"))
            return "audio/midi";
        if (lower.endsWith(".mp3"))
            return "audio/mpeg";
        // Any other extension is tried as audio/basic.
        return "audio/basic";
    }

    /**
     * Plays the entry at position from its start, with a new player; the previous player is
     * closed first. A file that cannot be played leaves its error on the screen.
     */
    private void play()
    {
        // A restart after stop also comes here, so the stopped player is closed and a new one
        // made.
        if (player != null)
        {
            // The old player's end no longer counts once playing is off.
            playing = false;
            player.close();
            player = null;
        }
        detail = "";
        ColorFile file = new ColorFile();
        try
        {
            String path = AlertHelper.itemPath(entries, position);
            file.open(path, Connector.READ);
            player = Manager.createPlayer(file.openInputStream(), contentType(path));
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            // Set before start, so that an end reported at once is not missed.
            playing = true;
            player.start();
            state = Resources.playerPlaying;
        }
        catch (Exception | Error e)
        {
            // Left off so that FIRE tries the track again.
            playing = false;
            state = Resources.playerError;
            detail = e.toString();
        }
        // The player has its stream; closing the connection leaves the stream open.
        file.close();
        repaint();
    }

    // stops the track; FIRE then plays it again from its start
    private void stop()
    {
        playing = false;
        try
        {
            // Failures of stop are ignored. The screen shows stopped either way.
            player.stop();
        }
        catch (Exception e)
        {
        }
        state = Resources.playerStopped;
        repaint();
    }

    /**
     * The end of the current track plays the next one, on the display's thread (run), unless
     * the player was closed or stopped.
     */
    public void playerUpdate(Player p, String event, Object data)
    {
        // p == player ignores an end from a player already replaced. callSerially runs the next
        // track in order with key handling on the display's thread.
        if (event.equals(PlayerListener.END_OF_MEDIA) && p == player && playing && !closed)
            Display.getDisplay(MiniCommander.instance).callSerially(this);
    }

    // the next track after an end; after the last one the player stays stopped
    public void run()
    {
        // Checked again, since a key or Close may come between the event and this call.
        if (closed || !playing)
            return;
        if (position + 1 < entries.size())
        {
            position++;
            play();
        }
        else
        {
            // With playing off after the last track, FIRE plays that track again from its start.
            playing = false;
            state = Resources.playerStopped;
            repaint();
        }
    }

    public void keyPressed(int kc)
    {
        final int gk = AlertHelper.mapGameAction(getGameAction(kc));
        final String kl = AlertHelper.normalizeKeyName(AlertHelper.keyName(this, kc));

        if (kl.equals("SOFT1"))
        {
            // runs the menu's Close item, so both close the player the same way
            MainMenu menu = new MainMenu(this);
            // Relies on Close being the menu's last item. Moving it changes what SOFT1 does.
            menu.setSelectedIndex(menu.size() - 1, true);
            menu.commandAction(List.SELECT_COMMAND, menu);
        }
        else if (kl.equals("SOFT2"))
            Display.getDisplay(MiniCommander.instance).setCurrent(new MainMenu(this));
        else if (gk == Canvas.FIRE)
        {
            // stop keeps the position. play starts the same track over with a new player.
            if (playing)
                stop();
            else
                play();
        }
        else if (gk == Canvas.UP && position > 0)
        {
            position--;
            play();
        }
        else if (gk == Canvas.DOWN && position + 1 < entries.size())
        {
            position++;
            play();
        }
    }

    // the file name and the state, centred, drawn in screenBuffer and copied turned
    protected void paint(Graphics g)
    {
        Image buffer = CommanderCanvas.screenBuffer;
        Graphics gc = buffer.getGraphics();
        TextFont font = CommanderCanvas.font;
        int w = AlertHelper.screenWidth(this);
        int h = AlertHelper.screenHeight(this);
        // in the colours of the status popup
        gc.setColor(OptionsForm.colorShadow);
        gc.fillRect(0, 0, w, h);
        // Three lines centred, starting one and a half lines above the middle. A height of 160 and
        // a 12-pixel font give 80 - 18 = 62.
        int y = h / 2 - font.height * 3 / 2;
        String name = AlertHelper.fileName(AlertHelper.itemPath(entries, position));
        font.drawString(gc, font.fit(name, w), w / 2, y, Graphics.TOP | Graphics.HCENTER, OptionsForm.colorStatus);
        font.drawString(gc, state, w / 2, y + font.height, Graphics.TOP | Graphics.HCENTER, OptionsForm.colorText);
        // detail is empty unless the last play failed.
        font.drawString(gc, font.fit(detail, w), w / 2, y + font.height * 2, Graphics.TOP | Graphics.HCENTER, OptionsForm.colorText);

        // copying to the screen, turned as in BaseGameCanvas.paint
        AlertHelper.drawTurned(g, buffer, this);
    }
}
