/*
 * Takes a file name pattern and a search scope, saves both into the shared options, then searches
 * the file system on a low-priority thread and shows the matches in a results list. commandAction
 * checks the input and starts the thread. runSearch picks the start path from the scope, marks the
 * owner canvas busy and calls collectMatches. collectMatches walks folders recursively, adds each
 * entry whose name matches and refreshes a progress alert when the count grows. The owner's cancel
 * flag, checked before each entry, can stop the walk early.
 */
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Задаёт параметры поиска.
 */
public final class SettingsForm extends Form implements CommandListener
{
    public CommanderCanvas owner;
    public TextField pathField =
        new TextField(Resources.patternLabel, OptionsForm.fileFilter,
                      255, TextField.ANY);
    public ChoiceGroup modeGroup =
        new ChoiceGroup(Resources.scopeLabel, ChoiceGroup.EXCLUSIVE);
    public String pattern;

    public SettingsForm(CommanderCanvas owner)
    {
        super(Resources.searchTitle);
        this.owner = owner;
        try
        {
            // создание формы
            buildForm();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // заполнение формы элементами управления
    private void buildForm() throws Exception
    {
        setCommandListener(this);
        modeGroup.append(Resources.scopeAll, null);
        modeGroup.append(Resources.scopeRoot, null);
        modeGroup.append(Resources.scopeTree, null);
        modeGroup.append(Resources.scopeFolder, null);
        // The choices are appended in the order runSearch reads their indexes: 0 is all file
        // systems, 1 is the root of the current folder, 2 is the current folder with its
        // subfolders, and 3 is the current folder only.
        modeGroup.setSelectedIndex(OptionsForm.searchScope, true);
        append(pathField);
        append(modeGroup);

        addCommand(new Command(Resources.cancelLabel, Command.BACK, 1));
        addCommand(new Command(Resources.searchLabel, Command.OK, 1));
    }

    // запуск процедуры поиска
    public final void commandAction(Command c, Displayable d)
    {
        if (c.getCommandType() == Command.BACK)
        {
            // Cancel clears the owner's popup, repaints the owner and returns to it without saving
            // anything.
            owner.setPopup(-1);
            owner.repaint();
            Display.getDisplay(MiniCommander.instance).setCurrent(owner);
        }
        else if (c.getCommandType() == Command.OK)
        {
            // выяснение шаблона поиска
            try
            {
                // A pattern that is empty or blank after trimming raises an exception, which the
                // catch below turns into an error alert; this form stays on screen and the saved
                // options are not changed.
                pattern = pathField.getString();
                pattern = pattern.trim();
                if (pattern.length() == 0)
                    throw new Exception(Resources.emptyPatternError);

                // запоминание настроек
                OptionsForm.searchScope = modeGroup.getSelectedIndex();
                OptionsForm.fileFilter = pattern;
                // The owner canvas is shown first and the search then runs on its own thread at
                // minimum priority, so this handler returns at once.
                Display.getDisplay(MiniCommander.instance).setCurrent(owner);
                Thread searcher =
                    new Thread()
                    {
                        public final void run()
                        {
                            try
                            {
                                runSearch(pattern);
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    };
                searcher.setPriority(Thread.MIN_PRIORITY);
                searcher.start();
            }
            catch (Exception e)
            {
                AlertHelper.showAlert(Resources.errorTitle, e.toString(),
                                                  this);
            }
        }
    }

    // поиск всех файлов по заданному шаблону
    private void runSearch(String pattern)
    {
        // инициалоизация режима отображения
        owner.busy = true;
        // The cancel flag is cleared so that a cancel left over from an earlier search does not
        // end this one at once; busy and mode are set for the duration of the search and reset
        // after the walk.
        owner.cancelFlag[0] = false;
        owner.mode = 14;
        AlertHelper.show(Resources.searchingTitle, "", "", 4);

        // короткая пауза перед началом поиска
        try
        {
            Thread.sleep(50);
        }
        catch (InterruptedException e)
        {
        }

        String path = owner.panels[owner.activePanel].path;

        // поиск всех вхождений
        Vector elements = new Vector();
        // Scope 0 starts from the list of roots. Scope 1 starts at the active panel's root, or at
        // the roots when the panel path is already empty. Scopes 2 and 3 start at the panel's own
        // path.
        if (OptionsForm.searchScope == 0)
            // поиск во всей системе
            path = "";
        else if (OptionsForm.searchScope == 1 &&
                 path.length() > 0)
            // поиск от корневой папки текущей директории
            path = owner.panels[owner.activePanel].rootPath();

        // если введена последовательность "*.*" ищется любой значащий путь
        collectMatches(path, pattern.equals("*.*")?"*":pattern, elements);

        // реинициализация режима отображения
        owner.busy = false;
        owner.mode = 0;

        // проверка найденных вхождений
        if (elements.size() == 0)
        {
            // With no matches, an alert is shown and no results list is opened.
            AlertHelper.showAlert(null, Resources.nothingFoundText,
                                              this);
            return;
        }
        else
        {
            // установка нового экрана
            owner.setPopup(-1);
            owner.repaint();
            Display.getDisplay(MiniCommander.instance).setCurrent(
                new SearchResultsList(owner, CommanderCanvas.fileIcons, elements));
        }
    }

    // поиск файлов с заданным шаблоном в папке path
    private void collectMatches(String path, String pattern, Vector elements)
    {
        // Holds the match count at the last progress update, so the alert is refreshed only after
        // a new match, including one found deeper in the recursion.
        int nextPeriod = elements.size();

        // An exception while opening or listing a folder ends only that folder's walk; matches
        // already gathered are kept, and the caller goes on with its next entry.
        try
        {
            String[] list;
            if (path.length() == 0)
                // использование списка файловых систем
                list = ColorFile.listRoots();
            else
            {
                ColorFile directory = new ColorFile();
                directory.open(path, Connector.READ);

                // сбор в список полных имён
                list = directory.list(path, true);
                directory.close();
            }
            String nextElement;
            String fileName;

            // вывод списка элементов справочника
            for (int index=0; index < list.length; index++)
            {
                if (owner.cancelFlag[0])
                    return;

                nextElement = list[index];
                // A folder entry ends in '/'. Its name is the text after the parent path without
                // that slash, so a folder is matched by its own name but recorded with its full
                // path.
                if (nextElement.endsWith("/"))
                {
                    // обработка отдельного имени папки - выбор имени папки
                    // без завершающего '/'
                    fileName = nextElement.substring(AlertHelper.parentPath(nextElement).length(),
                            nextElement.length()-1);
                }
                else
                    // выбор имени файла
                    fileName = AlertHelper.fileName(nextElement);

                if (AlertHelper.matchesPattern(fileName, pattern))
                    // найдено значащее совпадение
                    elements.addElement(nextElement);

                // Each folder is searched in turn, except in scope 3, which looks at the current
                // folder only.
                if (nextElement.endsWith("/") &&
                        OptionsForm.searchScope != 3)
                    // рекурсивный вызов при поиске в каталоге
                    collectMatches(nextElement, pattern, elements);

                if (nextPeriod != elements.size())
                {
                    AlertHelper.show(Resources.searchingTitle, Resources.foundPrefix+
                                              String.valueOf(elements.size())+
                                              Resources.foundSuffix, "", 4);
                    nextPeriod = elements.size();
                }
            }
        }
        catch (Exception e)
        {
        }
    }
}
