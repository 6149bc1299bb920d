import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Базовый класс экранов с меню. Содержит общую логику отображения
 *  экрана меню и процедуры обработки нажатия клавиш. */
public abstract class BaseGameCanvas extends Canvas
{
    // данные для реализации меню
    public CommanderCanvas session = null;  // родительская форма, если есть
    /**
     * Shown when the top-level menu is closed and no session is set.
     */
    public Canvas previous = null;          // предыдущее отображение
    public Image background;                // фон меню
    /**
     * Only 0, 1 and 2 place the menu in paint; any other value draws just the background.
     */
    public int layoutMode = 0;             // режим расположения формы
    /**
     * With 0, LEFT and RIGHT close and open submenus; with any other value they move the cursor
     * through moveLeft and moveRight.
     */
    public int subMode = 0;             // режим работы меню

    public CommandMenu controller = null;   // управление вариантами меню
    private boolean imageReady = false;           // признак создания экрана
    public Image buffer;                 // изображение буфера
    /**
     * Static, so all menu screens share it; while it is non-zero, runLoop keeps repeating the
     * action stored in it.
     */
    public static int state = 0;         // режим обработки ввода

    // управление параллельным циклом отображения
    public Thread worker = null;
    /**
     * A new flag is created for each loop; setting stopped ends only the loop that holds this
     * flag.
     */
    public StopFlag task = null;

    public Displayable nextScreen;   // на неё надо перейти при переходе

    public final void startMenu() throws Exception
    {
        setFullScreenMode(true);
        init();
        controller.prepare();
    }

    /** начальная установка контроллера */
    public abstract void init();

    /** отображение изображения буфера на экране */
    public void paint(Graphics g)
    {

        // создание изображения-буфера
        if (!imageReady)
        {
            // The buffer is created once, on the first paint, with the background's size, so
            // background must be set by then and later size changes are not picked up.
            imageReady = true;
            buffer = Image.createImage(background.getWidth(),
                                       background.getHeight());
        }

        // рисование содержимого
        buffer.getGraphics().drawImage(background, 0, 0,
                                       Graphics.LEFT|Graphics.TOP);
        // With a session the menu is placed against the active panel; in mode 1 the y offset is
        // the cursor row within the visible list, e.g. height 12, cursor 5, top 2 gives p.y +
        // 36.
        if (session != null)
        {
            // выяснение текущих координат режима
            Panel p = session.panels[session.activePanel];

            // в переключаемом меню используется позиция
            // панели, зависящая от формы
            if (layoutMode == 0)
                controller.draw(buffer.getGraphics(),
                                         p.x, 0);
            else if (layoutMode == 1)
                controller.draw(buffer.getGraphics(),
                                         p.width + p.x,
                                         p.y + CommanderCanvas.font.height * (p.cursor - p.top));
            else  if (layoutMode == 2)
                controller.draw(buffer.getGraphics(), -1, -1);
        }
        else
        {
            // без панели меню располагается относительно фона
            if (layoutMode == 0)
                controller.draw(buffer.getGraphics(), 0, 0);
            else if (layoutMode == 1)
                controller.draw(buffer.getGraphics(),
                                         background.getWidth(), 0);
            else  if (layoutMode == 2)
                controller.draw(buffer.getGraphics(), -1, -1);

        }

        // копирование всего содержимого на экран
        if (OptionsForm.screenTurn == 0)
            g.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
        else
        {
            // The sprite's reference pixel is the buffer's top-left pixel, and setTransform keeps
            // it at the position set just before.
            Sprite pr = new Sprite(buffer);
            if (OptionsForm.screenTurn == 1)
            {
                // поворот по часовой стрелке
                pr.setPosition(getWidth()-1, 0);
                // After a 90 degree turn that pixel becomes the top-right corner, so the turned
                // image touches the right screen edge.
                pr.setTransform(Sprite.TRANS_ROT90);
            }
            else
            {
                // поворот против часовой стрелки
                pr.setPosition(0, getHeight()-1);
                // After a 270 degree turn that pixel becomes the bottom-left corner, so the image
                // sits on the bottom screen edge.
                pr.setTransform(Sprite.TRANS_ROT270);
            }

            // отображение с учётом вращения
            pr.paint(g);
        }
    }

    // выполнение процедуры параллельной работы отображения и контроллера
    private void runLoop(StopFlag task) throws Exception
    {
        // Any exception, including an interrupted sleep, silently ends the loop.
        try
        {
            // The first step waits firstRepeatDelay ms, the next ten wait nextRepeatDelay, and later
            // ones half of it; e.g. 400 and 100 give 400, 100 ten times, then 50.
            boolean repeating = false;
            int fall = 0;
            while (state != 0)
            {
                // Checked before each step, so a stopped loop does at most the step already begun.
                if (task.stopped)
                    return;

                // операция в зависимости от режима
                if (state == Canvas.LEFT)
                {
                    if (subMode == 0)
                    {
                        // возврат на уровень выше, выход с верхнего уровня
                        if (controller.closeSubmenu() == -1)
                        {
                            // -1 means no submenu was open, so LEFT at the top level leaves the
                            // screen and ends the loop.
                            Display.getDisplay(MiniCommander.instance).setCurrent(session!=null?session:previous);
                            return;
                        }
                    }
                    else
                        // перемещение с помощью джойстика
                        controller.moveLeft();
                }
                else if (state == Canvas.RIGHT)
                {
                    // открытие вложенного меню
                    if (subMode == 0)
                    {
                        // RIGHT does nothing on an item without a submenu.
                        if (controller.getSelectedItem().submenu != null)
                            controller.openSubmenu(true);
                    }
                    else
                        // перемещение с помощью джойстика
                        controller.moveRight();
                }
                else if (state == Canvas.UP)
                    // перемещение вверх
                    controller.moveUp();
                else if  (state == Canvas.DOWN)
                    // перемещение вниз
                    controller.moveDown();

                repaint();
                // Waiting for the paint makes each step visible before the delay starts.
                serviceRepaints();
                if (repeating)
                {
                    // "медленное" увеличение задержки
                    Thread.sleep(fall++<10?
                                 OptionsForm.nextRepeatDelay:OptionsForm.nextRepeatDelay/2);
                }
                else
                {
                    repeating = true;
                    Thread.sleep(OptionsForm.firstRepeatDelay);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    // начало работы и запуск параллельного цикла отображения
    private void startLoop(int action)
    {
        // переключение в режим отображения
        state = action;

        // запуск параллельной задачи
        if (task != null)
            task.stopped = true;
        final StopFlag flag = task = new StopFlag();
        // The loop runs in its own thread so the key callback returns at once.
        worker =
            new Thread()
            {
                public final void run()
                {
                    try
                    {
                        runLoop(flag);
                    }
                    catch (Exception e)
                    {

                    }
                }
            };
        worker.start();
        Thread.yield();
    }

    // метод вызывается при отпускании кнопки
    public void keyReleased(int kc)
    {
        // выяснение имени кнопки
        final String kl = AlertHelper.normalizeKeyName(AlertHelper.keyName(this, kc));

        // цифровые кнопки при отпускании не обрабатываются
        final boolean numericKeyboard = (kc >= KEY_NUM0 && kc <= KEY_NUM9);
        // Digit keys act on press only.
        if (numericKeyboard)
            return;

        if (kl.equals("SOFT1") || kl.equals("BACK") || kl.equals("C"))
        {
            // выход из режима
            // Any result but -1 means a submenu was closed, so the screen stays.
            if (controller.closeSubmenu() != -1)
            {
                // подавление перехода
                repaint();
                return;
            }

            // возврат назад
            Display.getDisplay(MiniCommander.instance).setCurrent(session!=null?session:previous);
            return;
        }

        // действие при отпускании кнопки выбора и SOFT2/SOFT3
        final int gk = AlertHelper.mapGameAction(getGameAction(kc));
        // These keys return before the loop is stopped below.
        if (gk == Canvas.FIRE || kl.equals("SOFT2") ||
                kl.equals("SOFT3"))
        {
            MenuItem item = controller.getSelectedItem();
            if (item.submenu == null)
                confirmSelection();
            else
            {
                // открытие вложенного меню
                controller.openSubmenu(true);
                repaint();
            }
            return;
        }

        // завершение цикла обработки
        state = 0;
        // Releasing any other key, including a direction key, ends the loop; the flag also stops
        // it if state is set again before its next check.
        if (task != null)
            task.stopped = true;
        worker = null;
        System.gc();
    }

    // метод вызывается при повторном нажатии
    public void keyRepeated(int kc)
    {
    }

    // метод вызывается при нажатии кнопки
    public void keyPressed(int kc)
    {
        // выяснение игровых операций
        final int gk = AlertHelper.mapGameAction(getGameAction(kc));
        final String kl = AlertHelper.normalizeKeyName(AlertHelper.keyName(this, kc));

        // обработка цифровых кнопок
        final boolean numericKeyboard = (kc >= KEY_NUM0 && kc <= KEY_NUM9);
        if (numericKeyboard)
        {
            // выполнение пункта меню
            kc -= KEY_NUM1;
            // After subtracting KEY_NUM1, key 1 selects index 0 and key 9 index 8; indices at or
            // past the item count are ignored.
            if (kc < controller.getItemCount())
            {
                int result;
                // Result 2 only redraws, 1 runs the item, other values do nothing.
                if ((result = controller.selectIndex(kc)) == 2)
                    repaint();
                else if (result == 1)
                    confirmSelection();
            }
        }
        else if (kl.equals("SOFT1"))
        {
        }
        else if (kl.equals("SOFT2"))
        {
        }
        else if (kl.equals("SOFT3"))
        {
        }
        else if (gk == Canvas.UP || gk == Canvas.LEFT ||
                 gk == Canvas.DOWN || gk == Canvas.RIGHT)
        {
            // запуск цикла обработки кнопок джойстика
            startLoop(gk);
        }
        else if (kl.equals("BACK") || kl.equals("C"))
        {
            if (kl.equals("C"))
            {
            }
        }
    }

    // выбор текущего объекта
    private void confirmSelection()
    {
        // выяснение выбранного пункта
        MenuItem item = controller.getSelectedItem();
        // Read before resetState so openEntry gets the chosen item's data.
        int command = item.id;
        String value = item.value;

        // завершение режима выбора
        resetState();

        openEntry(command, value);
    }

    /** производит действие с выбранным пунктом */
    public abstract void openEntry(int command, String value);

    // завершение режима выбора списка
    public final void resetState()
    {
        controller.reset();
    }

    // переход на указанную форму
    public final void showScreen(Displayable d)
    {
        // переход реализуется в отдельной нити
        this.nextScreen = d;
        (new Thread()
        {
            public final void run()
            {
                try
                {
                    // The field is read when the thread runs, so a second call made before then
                    // switches to the later screen.
                    Display.getDisplay(MiniCommander.instance).setCurrent(nextScreen);
                }
                catch (Exception e)
                {
                }
            }
        }).start();

        // дополнительная задержка
        try
        {
            Thread.yield();
            // Gives the switching thread a chance to run before the caller continues.
            Thread.sleep(20);
        }
        catch (InterruptedException e)
        {
        }
    }
}
