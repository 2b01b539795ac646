/*
 * Contract each screen meets: take a command, redraw itself and show a status message.
 */
package com.galrolin.geminiconsolebrowser.screen;

public interface Screen {

    boolean handleCommand(String command);
    void activate();
    void printGlobalStatusMessage(String message);

}
