/*
 * Lists the bookmarks, numbered in the map's iteration order, and loads the one whose number the
 * user enters. Both methods walk the same map, so the numbers agree as long as that order is the
 * same on both walks.
 */
package com.galrolin.geminiconsolebrowser.screen;

import com.galrolin.geminiconsolebrowser.Bookmarks;
import com.galrolin.geminiconsolebrowser.ConsoleBuffer;
import com.galrolin.geminiconsolebrowser.Navigation;

import java.util.Map;

public class BookmarksScreen extends BasicScreen {

    public BookmarksScreen() {
        consoleBuffer = new ConsoleBuffer();
    }

    public void activate() {
        consoleBuffer.clear();
        consoleBuffer.addLine("You have the following bookmarks:");

        // Numbering starts at 1, and handleCommand counts the same way to find the user's choice.
        int i = 1;
        for (Map.Entry<String, String> entry : Bookmarks.bookmarks.entrySet()) {
            consoleBuffer.addLine(i + " " + entry.getKey());
            i++;
        }

        consoleBuffer.setStatusAndPrint("| Enter the number corresponding to your choice");
    }

    public boolean handleCommand(String command) {

        // see if it's a generic command first
        if (super.handleCommand(command)) return true;

        // then handle command that applies only to this screen
        try {
            // Zero, negative or too-large numbers match no entry and reach the invalid-number
            // message; for example, entering 3 with two bookmarks does.
            Integer bookmarkNumber = Integer.parseInt(command);

            // find the bookmark with that # in the map
            int i = 1;
            for (Map.Entry<String, String> entry : Bookmarks.bookmarks.entrySet()) {
                if (i == bookmarkNumber) {
                    // load that URL
                    Navigation.navigate(entry.getValue(), consoleBuffer, this);
                    return true;
                }
                i++;
            }
            consoleBuffer.setStatusAndPrint("| You didn't enter a valid number");
            return true;
        } catch (NumberFormatException ex) {
            consoleBuffer.setStatusAndPrint("| You didn't enter a valid number");
        }
        // Every command is consumed, so this screen always returns true.
        return true;

    }

}
