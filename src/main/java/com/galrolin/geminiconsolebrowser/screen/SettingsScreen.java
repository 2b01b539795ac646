/*
 * Shows four editable settings and changes one through a two-step exchange: a number picks the
 * setting, and the next input gives its value. The pick is held in a static field shared by all
 * instances. saveSettingAndReset clears it after a store, and a non-numeric or unknown pick clears
 * it at once. Values are written into the static Settings fields and then saved, and the listing
 * is redrawn.
 */
package com.galrolin.geminiconsolebrowser.screen;

import com.galrolin.geminiconsolebrowser.ConsoleBuffer;
import com.galrolin.geminiconsolebrowser.Settings;

public class SettingsScreen extends BasicScreen {

    /**
     * Numbers the user types to pick a setting; they match the labels printSettingsToConsole
     * prints.
     */
    final int SETTING_TERMINAL_WIDTH = 1;
    final int SETTING_TERMINAL_HEIGHT = 2;
    final int SETTING_PAGE_DOWN_MARGIN = 3;
    final int SETTING_LINK_STYLE = 4;

    /**
     * Uses the buffer it is given rather than creating one, so its output goes into a buffer that
     * its creator also holds.
     */
    public SettingsScreen(ConsoleBuffer consoleBuffer) {
        this.consoleBuffer = consoleBuffer;
    }

    public void activate() {
        printSettingsToConsole();
        consoleBuffer.setStatusAndPrint("| Titan | Enter Setting Number to Modify");
    }

    private void printSettingsToConsole() {
        consoleBuffer.clear();

        consoleBuffer.addLine("Your current settings are:");
        consoleBuffer.addLine("");
        consoleBuffer.addLine("1: Terminal width: " + Settings.CONSOLE_WIDTH);
        consoleBuffer.addLine("2: Terminal height: " + Settings.CONSOLE_HEIGHT);
        consoleBuffer.addLine("3: Page down margin: " + Settings.PAGE_DOWN_MARGIN);
        consoleBuffer.addLine("4: Link Style: " + Settings.LINK_STYLE);
    }

    /**
     * -1 means no setting is selected; any other value means the next command is read as that
     * setting's new value.
     */
    static int settingBeingModified = -1;

    public boolean handleCommand(String command) {
        // see if it's a generic command first
        if (super.handleCommand(command)) return true;

        if (settingBeingModified == - 1) {

            // see what setting user wants to change, and ask descriptive question about it
            try {
                // A non-numeric pick leaves the field at -1, because parseInt throws before the
                // assignment happens.
                settingBeingModified = Integer.parseInt(command);
            } catch (NumberFormatException ex) {
                consoleBuffer.setStatusLine("| Titan | " + command + " is not a number");
                return false;
            }

            if (settingBeingModified == SETTING_TERMINAL_WIDTH) {
                consoleBuffer.setStatusLine("| Titan | Enter new terminal width");
                consoleBuffer.printToScreen();
            } else if (settingBeingModified == SETTING_TERMINAL_HEIGHT) {
                consoleBuffer.setStatusLine("| Titan | Enter new terminal height");
                consoleBuffer.printToScreen();
            } else if (settingBeingModified == SETTING_PAGE_DOWN_MARGIN) {
                consoleBuffer.setStatusLine("| Titan | Enter new page down margin");
                consoleBuffer.printToScreen();
            } else if (settingBeingModified == SETTING_LINK_STYLE) {
                consoleBuffer.setStatusLine("| Titan | Enter 'Full' or 'External', or 'F' or 'E' as your choice");
                consoleBuffer.printToScreen();
            } else {
                // For example, entering 7 resets the field to -1 and returns false, so the next
                // input is read as a pick again.
                settingBeingModified = -1;  // no such setting
                return false;
            }

            return true;

        } else {

            // modify the setting
            // special case needed for link style, which can't be parsed as num
            if (settingBeingModified == SETTING_LINK_STYLE) {
                // Matching ignores case, so f, FULL and Full all store Full. An unrecognized
                // answer keeps the selection, so the next input is tried again as the style.
                if (command.equalsIgnoreCase("Full") || command.equalsIgnoreCase("F")){
                    Settings.LINK_STYLE = "Full";
                } else if (command.equalsIgnoreCase("External") || command.equalsIgnoreCase("E")){
                    Settings.LINK_STYLE = "External";
                } else {
                    consoleBuffer.setStatusLine("| Titan | Link style option not recognized");
                    return false;
                }
                saveSettingAndReset();
                return true;
            }

            // none of the above, so we have a numeric value now
            try {
                // Any int that parses is stored as it is; a non-numeric value leaves the selection
                // in place, so the next input is tried again as the value.
                int newValue = Integer.parseInt(command);
                if (settingBeingModified == SETTING_TERMINAL_WIDTH)
                    Settings.CONSOLE_WIDTH = newValue;
                else if (settingBeingModified == SETTING_TERMINAL_HEIGHT)
                    Settings.CONSOLE_HEIGHT = newValue;
                else if (settingBeingModified == SETTING_PAGE_DOWN_MARGIN)
                    Settings.PAGE_DOWN_MARGIN = newValue;
                else
                    return false;       // unrecognized setting
                saveSettingAndReset();
                return true;
            } catch (NumberFormatException ex) {
                consoleBuffer.setStatusLine("| Titan | " + command + " is not a number");
                return false;
            }
        }

    }

    /**
     * Saves the properties and redraws the listing with the new value, then clears the selection
     * so the next command is read as a pick.
     */
    private void saveSettingAndReset() {
        Settings.saveProperties();
        printSettingsToConsole();
        consoleBuffer.setStatusAndPrint("| Titan | Setting saved.  Enter number of setting to modify or another command to switch screens.");
        consoleBuffer.printToScreen();
        settingBeingModified = -1;
    }

}
