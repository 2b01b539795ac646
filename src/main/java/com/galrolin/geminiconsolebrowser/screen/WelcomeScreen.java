/*
 * On activation, clears the buffer and prints the command summary and a prompt; for commands it
 * inherits only BasicScreen's paging keys.
 */
package com.galrolin.geminiconsolebrowser.screen;

import com.galrolin.geminiconsolebrowser.ConsoleBuffer;

public class WelcomeScreen extends BasicScreen {

    /**
     * Takes an existing buffer, so clear() on activation wipes whatever that shared buffer held.
     */
    public WelcomeScreen(ConsoleBuffer consoleBuffer) {
        this.consoleBuffer = consoleBuffer;
    }

    public void activate() {
        consoleBuffer.clear();

        consoleBuffer.addLine("Welcome to Titan!");
        consoleBuffer.addLine("");
        consoleBuffer.addLine("Commands available:");
        consoleBuffer.addLine("H - open the Help system");
        consoleBuffer.addLine("B - view and load bookmarks");
        consoleBuffer.addLine("L - load a manually-entered URL");
        consoleBuffer.addLine("S - modify program settings");
        consoleBuffer.addLine("D, d, U, u - Move down/up whole/half page at once");
        // The ##N, ##G, gg and G entries are parsed by GeminiScreen, not here; this screen itself
        // reacts only to the paging keys.
        consoleBuffer.addLine("##N - navigate to the link at line number ##");
        consoleBuffer.addLine("##G - go to (view) line number ## within document");
        consoleBuffer.addLine("gg/G - go to start/end of document");
        consoleBuffer.addLine("<, > - Move backwards/forwards in history");
        consoleBuffer.addLine("Q - quit the program");

        consoleBuffer.setStatusAndPrint("| Titan | Enter a command...");
    }

}
