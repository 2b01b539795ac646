/*
 * Base screen that maps the four paging keys onto its console buffer and prints status messages
 * through that same buffer.
 */
package com.galrolin.geminiconsolebrowser.screen;

import com.galrolin.geminiconsolebrowser.ConsoleBuffer;

public abstract class BasicScreen implements Screen {

    protected ConsoleBuffer consoleBuffer;

    /**
     * Returns true only for d, D, u or U, so subclasses call it first and handle any other command
     * when it returns false.
     */
    public boolean handleCommand(String command) {
        if (command.equals("d"))            consoleBuffer.pageHalfDown();
        else if (command.equals("D"))       consoleBuffer.pageDown();
        else if (command.equals("u"))       consoleBuffer.pageHalfUp();
        else if (command.equals("U"))       consoleBuffer.pageUp();
        else return false;  // not a paging command
        return true;
    }

    public void printGlobalStatusMessage(String message) {
        consoleBuffer.setStatusAndPrint(message);
    }

}
