/*
 * Prompts for a URL and passes any input other than a paging key to navigation as that URL,
 * together with this screen and its own buffer.
 */
package com.galrolin.geminiconsolebrowser.screen;

import com.galrolin.geminiconsolebrowser.ConsoleBuffer;
import com.galrolin.geminiconsolebrowser.Navigation;

public class LoadURLScreen extends BasicScreen {

    public LoadURLScreen() {
        consoleBuffer = new ConsoleBuffer();
    }

    public void activate() {
        consoleBuffer.clear();
        consoleBuffer.addLine("Enter the Gemini URL");
        consoleBuffer.setStatusAndPrint("| Titan");
    }

    public boolean handleCommand(String command) {
        // see if it's a generic command first
        if (super.handleCommand(command)) return true;

        // The whole input is used as the URL, and true is returned whatever navigation does.
        Navigation.navigate(command, consoleBuffer, this);
        return true;
    }

}
