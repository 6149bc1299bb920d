import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.control.VolumeControl;

/**
 * The volume of the player screen's player: OK sets the gauge's level, Back leaves it; both return
 * to back, or to the player screen when back is null.
 */
public final class PlayerControlForm extends Form implements CommandListener
{
    private PlayerScreen screen;
    private Displayable back;
    // null when the player has no volume control
    private VolumeControl volume;
    private Gauge level;

    public PlayerControlForm(PlayerScreen screen, Displayable back)
    {
        super(Resources.playerControlItem);
        this.screen = screen;
        this.back = back;
        // getControl gives null when the player has no volume control. The form then shows only a
        // note.
        volume = (VolumeControl) screen.player.getControl("VolumeControl");
        if (volume != null)
        {
            // the gauge runs over the VolumeControl's levels, 0 to 100
            level = new Gauge(Resources.volumeLabel, true, 100, volume.getLevel());
            append(level);
        }
        else
            append(Resources.noVolumeControl);
        // Both commands have priority 1. Their types tell them apart in commandAction.
        addCommand(new Command(Resources.okLabel, Command.OK, 1));
        addCommand(new Command(Resources.backLabel, Command.BACK, 1));
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        // Only OK with a volume control changes the level. Back, and OK without a control, just
        // leave.
        if (c.getCommandType() == Command.OK && volume != null)
            volume.setLevel(level.getValue());
        Display.getDisplay(MiniCommander.instance).setCurrent(back != null ? back : screen);
    }
}
