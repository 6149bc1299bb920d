/**
 * The texts of the file manager, and the colour themes.
 */
public final class Resources
{
	// common
	public static final String okLabel = "OK";
	public static final String cancelLabel = "Cancel";
	/**
	 * Label of the search results list's BACK command; any command on that list, this one
	 * included, ends by returning to the commander.
	 */
	public static final String backLabel = "Back";
	public static final String errorTitle = "Error";
	public static final String alertTitle = "Note";
	public static final String help = "Help";
	public static final String nameLabel = "Name";
	public static final String emptyNameMessage = "Enter a name";
	public static final String noPathMessage = "Open a folder first";
	public static final String fileNotFoundSuffix = " not found";
	public static final String filePrefix = "file ";
	public static final String infoItem = "Info";
	/**
	 * Item id 5 of the viewer menu, which makes the editor go back.
	 */
	public static final String closeItem = "Close";
	public static final String infoText = "Two-panel file manager for phones: browse, view, edit, play, search, pack and unpack files.";

	// the three encodings of the text viewer
	public static final String encodingUtf8 = "UTF-8";
	/**
	 * The submenus list the encodings in this order and number them from 1: UTF-8 is encoding 1,
	 * UTF-16 BE is 2 and UTF-16 LE is 3. The editor's save and the read-only viewer take these
	 * numbers, and a test saves with 3 and expects little-endian bytes.
	 */
	public static final String encodingUtf16Be = "UTF-16 BE";
	public static final String encodingUtf16Le = "UTF-16 LE";

	// text viewer and editor
	public static final String fileTooLarge = "The file is larger than the viewer size limit";
	/**
	 * Tied to the editor size limit setting, which is kept apart from the viewer limit that
	 * fileTooLarge above refers to; a refused open shows fileTooLarge after "java.lang.Exception:
	 * " in an alert, as a test checks.
	 */
	public static final String textTooLarge = "The text is larger than the editor size limit";
	public static final String find = "Find";
	public static final String findText = "Text";
	public static final String caseSensitive = "Match case";
	public static final String notFound = "not found";
	/**
	 * Label of viewer menu id 2, which shows the editor again and then calls its showSaveAs; it is
	 * added only when the viewer is editable.
	 */
	public static final String saveAs = "Save as";
	public static final String saveTitle = "Save changes?";
	public static final String saveQuestion = "The text was changed.";
	public static final String saveKeys = "L soft: save, R: drop, 0: stay";
	/**
	 * Key 7 opens the find form, which the tests press before filling in the text.
	 */
	public static final String viewerHelp = "Up/Down: line. Left/Right: page. 3: top. 9: end. 7: find. 8: find next. Right soft: menu. Left soft: close.";
	/**
	 * Lists keys 4 and 5; key code 52, which a test sends, is the '4' that edits the page shown.
	 */
	public static final String editorHelp = " 4: edit this page. 5: edit the whole text.";

	// image viewer
	public static final String drawError = "Cannot draw the picture";
	public static final String loadError = "Cannot open the picture";

	// audio player menu
	public static final String playerControlItem = "Volume";

	// new file or folder, delete
	public static final String nameFormTitle = "New file or folder (folder names end with /)";
	public static final String deleteTitle = "Deleting";

	// search
	public static final String searchTitle = "Search";
	/**
	 * A reference to the compile-time constant searchTitle, so it is always the same text and
	 * changing searchTitle changes both.
	 */
	public static final String searchLabel = searchTitle;
	public static final String patternLabel = "Name pattern (* and ?)";
	public static final String scopeLabel = "Search in";
	public static final String scopeAll = "All drives";
	public static final String scopeRoot = "This drive";
	public static final String scopeTree = "This folder and below";
	public static final String scopeFolder = "This folder";
	public static final String emptyPatternError = "Enter a name pattern";
	public static final String searchingTitle = "Searching";
	public static final String foundPrefix = "Found: ";
	public static final String foundSuffix = "";
	public static final String nothingFoundText = "Nothing found";

	// packing
	public static final String editTitle = "Pack into archive";
	public static final String countLabel = "Compression level";
	public static final String optionLabel = "Replace entries of the same name";
	public static final String optionOn = "Yes";
	public static final String optionOff = "No";
	public static final String packingLabel = "Packing";
	public static final String copyingLabel = "Copying";
	public static final String finishingLabel = "Finishing";

	// settings
	public static final String optionsTitle = "Settings";
	public static final String themeLabel = "Colours";
	/**
	 * The two theme labels are in the order of the indexes applyTheme takes: 0 for the standard
	 * colours, 1 for the alternative ones.
	 */
	public static final String themeItem0 = "Standard";
	public static final String themeItem1 = "Alternative";
	public static final String displayOptionsLabel = "Panels";
	public static final String showHeaderLabel = "Path line";
	public static final String cursorStyleLabel = "Bar cursor (else frame)";
	public static final String iconStyleLabel = "Icons";
	public static final String showDirsLabel = "Folders first";
	public static final String showSizesLabel = "Sizes";
	public static final String autoRefreshLabel = "Auto refresh";
	public static final String sortLabel = "Sort";
	public static final String sortItem0 = "By name";
	public static final String sortItem1 = "By extension";
	public static final String sortItem2 = "By size";
	public static final String sortItem3 = "By date";
	public static final String sortItem4 = "By name, descending";
	public static final String sortItem5 = "As listed";
	public static final String viewLabel = "View";
	public static final String viewItem0 = "Two panels side by side";
	public static final String viewItem1 = "Active panel on the whole screen";
	public static final String viewItem2 = "One panel above the other";
	public static final String screenTurnLabel = "Screen turn";
	public static final String screenTurnItem0 = "None";
	public static final String screenTurnItem1 = "Clockwise";
	public static final String screenTurnItem2 = "Counter-clockwise";
	public static final String listStyleLabel = "At the ends of a list";
	public static final String listStyleItem0 = "Cursor stops";
	public static final String listStyleItem1 = "Cursor wraps";
	public static final String firstRepeatDelayLabel = "Key repeat, first delay (ms)";
	public static final String nextRepeatDelayLabel = "Key repeat, next delays (ms)";
	public static final String previewWidthLabel = "Preview width";
	public static final String viewerSizeLimitLabel = "Viewer size limit";
	public static final String editorSizeLimitLabel = "Editor size limit";
	public static final String unitLabel = "KB";
	public static final String picturesLabel = "Pictures";
	public static final String animateGifsLabel = "Animate GIF";
	public static final String jpegThumbnailsLabel = "JPEG thumbnails";
	public static final String schemeLabel = "Colour scheme";
	public static final String schemeItem0 = "Scheme 1";
	public static final String schemeItem1 = "Scheme 2";
	public static final String schemeItem2 = "Scheme 3";
	public static final String schemeItem3 = "Scheme 4";
	public static final String unzipOnOpenLabel = "Unpack archives on open";

	// menus (CommandMenu, PreviewScreen)
	public static final String saveItem = "Save";
	/**
	 * saveItem and saveInItem appear in the viewer menu only when it is editable, as ids 1 and 3.
	 * saveItem saves in the editor's current encoding, and saveInItem opens the encoding submenu
	 * with ids 11 to 13, each saving in encoding id - 10.
	 */
	public static final String saveInItem = "Save in";
	/**
	 * Item id 4 is added whether or not the viewer is editable. Its submenu ids 21 to 23 each open
	 * a read-only viewer of the same file in encoding id - 20, and leaving that viewer returns to
	 * the editor.
	 */
	public static final String viewInItem = "View in";

	// player screen
	public static final String playerPlaying = "Playing";
	public static final String playerStopped = "Stopped";
	public static final String playerError = "Cannot play the file";
	public static final String volumeLabel = "Volume level (0-100)";
	public static final String noVolumeControl = "This file's player has no volume control";

	// file jobs and search results
	public static final String createTitle = "Creating";
	public static final String jobDoneText = "Done";
	public static final String jobStoppedText = "Stopped";
	public static final String jobStopKeys = "Press a key to stop";
	public static final String jobReturnKeys = "Press a key to return";

	// commander
	public static final String commanderHelp = "Up/Down: cursor. Left/Right: other panel. Fire: open. 0: mark. 2: new file or folder (end with /). 3: search. 4: edit text. 5: pack. 6: settings. 7: save colours. 8: delete. 9: load colours. Left soft: exit.";
	/**
	 * Ends with "code " and a space, so a number can be placed right after it.
	 */
	public static final String packError = "Packing failed, code ";
	public static final String archiveError = "The archive cannot be read";
	public static final String unpackingLabel = "Unpacking";

	// theme 0 is the standard colours, 1 the alternative ones
	public static void applyTheme(int index)
	{
		// Only index 1 selects the alternative colours; 0 and every other value, including ones
		// out of range, fall back to the standard colours.
		if (index == 1)
		{
			OptionsForm.setAlternateColors();
		}
		else
		{
			OptionsForm.setDefaultColors();
		}
	}
}
