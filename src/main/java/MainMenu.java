/*
 * Shows a list of actions for a player screen and carries out the chosen one: going back to the
 * screen, freeing the player and returning to the file list, showing an info alert, or opening the
 * player controls. The list is filled once, in the constructor, so the control entry reflects the
 * player's state at that moment.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

/**
 * Меню экрана плеера.
 */
public final class MainMenu extends List implements CommandListener
{
    // экран плеера, которому принадлежит меню
    public PlayerScreen owner;

    public MainMenu(PlayerScreen owner)
    {
        super("", List.IMPLICIT);
        this.owner = owner;
        try
        {
            // создание формы
            buildMenu();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // заполнение формы элементами управления
    private void buildMenu() throws Exception
    {
        setCommandListener(this);
        // The control entry is added only while a player exists and is playing, so item positions
        // can shift; commandAction therefore tells items apart by their text, not by their index.
        if (owner.player != null &&
                owner.player.getState() == Player.STARTED)
            // плеер воспроизводит
            append(Resources.playerControlItem, null);
        append(Resources.infoItem, null);
        append(Resources.closeItem, null);

        // задание команд
        addCommand(new Command(Resources.backLabel, Command.BACK, 1));
    }

    // метод реализует интерфейс CommandListener и выполняет обработку
    // всех событий формы
    public final void commandAction(Command c, Displayable d)
    {
        // выбранный пункт меню
        String selected = getString(getSelectedIndex());

        // Back returns to the player screen whatever item is selected.
        if (c.getCommandType() == Command.BACK)
        {
            // выход без дополнительной обработки
            Display.getDisplay(MiniCommander.instance).setCurrent(owner);
            return;
        }

        if (selected.equals(Resources.closeItem))
        {
            // A failure to deallocate is ignored, so closing still goes ahead.
            if (owner.player != null)
            {
                // освобождение плеера
                try
                {
                    owner.player.deallocate();
                }
                catch (Exception e)
                {
                }
            }

            // дополнительная инициализация для возврата
            owner.closed = true;
            // The owner is marked closed, and the parent list is told which entry to return to,
            // built from the owner's entries and position, before the parent is shown.
            owner.parent.returnToList(
                                      AlertHelper.itemPath(owner.entries, owner.position));
            Display.getDisplay(MiniCommander.instance).setCurrent(owner.parent);
        }
        else if (selected.equals(Resources.infoItem))
        {
            // показ информации
            AlertHelper.showAlert(Resources.infoItem, Resources.infoText, this);
        }
        else if (selected.equals(Resources.playerControlItem))
        {
            // открытие формы управления плеером
            PlayerControlForm sf = new PlayerControlForm(owner, null);
            Display.getDisplay(MiniCommander.instance).setCurrent(sf);
        }
        
    }
}
