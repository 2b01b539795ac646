package com.galrolin.geminiconsolebrowser.screen;

import com.galrolin.geminiclient.GeminiClient;
import com.galrolin.geminiclient.GeminiDocument;
import com.galrolin.geminiclient.lines.GeminiLine;
import com.galrolin.geminiclient.lines.GeneralLine;
import com.galrolin.geminiclient.lines.LineType;
import com.galrolin.geminiclient.lines.LinkLine;
import com.galrolin.geminiconsolebrowser.ConsoleBuffer;
import com.galrolin.geminiconsolebrowser.Navigation;
import com.galrolin.geminiconsolebrowser.Settings;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GeminiScreen extends BasicScreen {

    /** Destination URL. */
    private String url;

    /** TCP port to use.  Probably 1965. */
    private int port;

    /** Currently loaded document. */
    GeminiDocument currentDoc = null;

    private static final int MODE_STANDARD = -1;
    private static final int MODE_QUERY = 0;

    // MODE_QUERY after a Gemini Input status: the next command is sent as the query
    private int mode = MODE_STANDARD;

    boolean isLoaded = false;   // whether document has been loaded and formatted

    public GeminiScreen(String url, int port, GeminiDocument doc) {
        consoleBuffer = new ConsoleBuffer();
        this.url = url;
        this.port = port;
        currentDoc = doc;
    }

    @Override
    public void activate() {
        if (!isLoaded) {
            parseDocument();    // handle the response status and format the document
            isLoaded = true;
        } else {
            consoleBuffer.printToScreen();
        }
    }

    private void parseDocument() {

        switch (currentDoc.getStatusCode()) {

            // case of success
            case 20, 21 -> {
                if (currentDoc.getMeta().startsWith("text/")) {
                    formatLinesInDocument();
                    printCurrentDocument();
                }  else {
                    // if status 20/21 and non-text returned, launch appropriate app
                    try {
                        File cacheFolder = new File("cache/");
                        cacheFolder.mkdir();

                        String fileName = currentDoc.getURL().substring(currentDoc.getURL().lastIndexOf("/") + 1);
                        File f = new File(cacheFolder, fileName);
                        File canonicalParent = f.getCanonicalFile().getParentFile();
                        if (canonicalParent == null || !canonicalParent.equals(cacheFolder.getCanonicalFile())) {
                            throw new IOException("Invalid file name: " + fileName);
                        }
                        FileOutputStream fos = new FileOutputStream(f);
                        fos.write(currentDoc.getBinaryContents());
                        fos.close();
                        Desktop.getDesktop().open(f);
                        consoleBuffer.setStatusAndPrint("| Titan | Titan cannot display document of type " + currentDoc.getMeta());

                    } catch (IOException ex) {
                        consoleBuffer.setTempStatusAndPrint("| Error loading page " + url);
                    }
                }
            }

            // Status 10/11.  Need user input
            case 10, 11 -> {
                consoleBuffer.setStatusAndPrint(" | Please enter the " + currentDoc.getMeta());
                mode = MODE_QUERY;
            }

            // Case status 40.  Temporary error, try later
            case 40 -> consoleBuffer.setStatusAndPrint(" | Gemini status 40 - Temporary Failure: " + currentDoc.getMeta());
            // Case status 41.  Server locked for some reason
            case 41 -> consoleBuffer.setStatusAndPrint(" | Gemini status 41 - Server Unavailable: " + currentDoc.getMeta());
            // Case status 42.  Response from a CGI script.  Check result.getMeta() for more details.
            case 42 -> consoleBuffer.setStatusAndPrint(" | Gemini status 42 - CGI Error: " + currentDoc.getMeta());
            // Case status 43.  Error from Gemini proxy.  Check result.getMeta() for more details.
            case 43 -> consoleBuffer.setStatusAndPrint(" | Gemini status 43 - Proxy Error: " + currentDoc.getMeta());
            // 44.  Slow down.  You are rate-limited.  Wait a number of seconds before trying again.
            case 44 -> consoleBuffer.setStatusAndPrint(" | Gemini status 44 - Slow Down.  Please wait " + currentDoc.getMeta() + " seconds before trying again.");
            // REST of 5* statuses are errors less likely to be fixed by retrying
            // Case status 50.  Permanent failure.  Check result.getMeta() for more details.
            case 50 -> consoleBuffer.setStatusAndPrint(" | Gemini status 50 - Permanent Failure: " + currentDoc.getMeta());

            // Case status 51.  Server has informed us that the resource was not found
            case 51 -> consoleBuffer.setStatusAndPrint(" | Gemini status 51 - Not Found: " + currentDoc.getMeta());
            // Case status 52.  Server has informed us that the resource is gone
            case 52 -> consoleBuffer.setStatusAndPrint(" | Gemini status 52 - Gone: " + currentDoc.getMeta());
            // Case status 53.  Proxy refused to fetch document.  Check result.getMeta() for more details
            case 53 -> consoleBuffer.setStatusAndPrint(" | Gemini status 53 - Proxy Request Refused: " + currentDoc.getMeta());
            // Case status 59.  Bad request error.  The client tried to send an input back to the server but it was
            //      malformed (too long, etc.).
            case 59 -> consoleBuffer.setStatusAndPrint(" | Gemini status 59 - Bad Request: " + currentDoc.getMeta());

            // Cases 6* all indicate that a client certificate is required, so we need to report an error for these
            // since certificates aren't supported yet anyway
            case 60, 61, 62, 63, 64, 65 -> consoleBuffer.setStatusAndPrint(" | This URL requires client certificates, which Titan does not yet support");

            default -> {
                consoleBuffer.setStatusAndPrint(" | Gemini status " + currentDoc.getStatusCode() + " returned");
            }

        }

    }

    public boolean handleCommand(String command) {

        // see if it's a generic command first
        if (super.handleCommand(command)) return true;

        if (mode == MODE_STANDARD) {

            if (command.endsWith("N")) {
                // Handle desire to go to a link by # on current page
                // Strip the N so we have the number by itself, and convert to number.
                //  We subtract 1 because when screen prints line numbers start at 1, not 0
                int lineNum = 0;
                String lineString = command.substring(0, command.length() - 1);

                // parse the number; else print error and stay alive
                try {
                    lineNum = Integer.parseInt(lineString);
                } catch (NumberFormatException ex) {
                    consoleBuffer.setStatusAndPrint("| " + lineString + " is not a number");
                    return true;
                }

                if (lineNum < 1) {
                    consoleBuffer.setStatusAndPrint("| Line number must be greater than zero");
                    return true;
                }

                if (lineNum > currentDoc.getLines().size()) {
                    consoleBuffer.setStatusAndPrint("| The document is fewer than " + lineNum + " lines long");
                    return true;
                }

                GeminiLine line = currentDoc.getLines().get(lineNum - 1);

                if (line.type == LineType.LINK) {
                    LinkLine linkLine = (LinkLine) line;

                    // now navigate to the link's URL
                    Navigation.navigate(linkLine.url, consoleBuffer, this);
                } else {
                    consoleBuffer.setTempStatusAndPrint("| Line " + lineNum + " is not a link!");
                }
                return true;
            } else if (command.equals("gg")) {
                consoleBuffer.setStatusLine("| Titan | " + currentDoc.getURL());
                consoleBuffer.setConsolePosition(0);
                consoleBuffer.printToScreen();
                return true;
            } else if (command.endsWith("G")) {
                if (command.equals("G")) {
                    consoleBuffer.setStatusLine("| Titan | " + currentDoc.getURL());
                    consoleBuffer.jumpToEnd();
                    return true;
                } else {
                    int lineNum = 0;
                    String lineString = command.substring(0, command.length() - 1);
                    try {
                        lineNum = Integer.parseInt(lineString);
                        if (lineNum > 0) {
                            consoleBuffer.setConsolePosition(lineNum - 1);
                            consoleBuffer.setStatusAndPrint("| Titan | " + currentDoc.getURL());
                            return true;
                        } else {
                            consoleBuffer.setStatusAndPrint("| Line number must be greater than zero");
                            return true;
                        }
                    } catch (NumberFormatException ex) {
                        consoleBuffer.setStatusAndPrint("| " + lineString + " is not a number");
                        return true;
                    }
                }
            } else if (command.startsWith("/")) {
                String searchTerm = command.substring(1);
                int startLine = consoleBuffer.getConsolePosition();

                // look on each line from the current position onward
                for (int i = startLine; i < currentDoc.getLines().size(); i++) {
                    String contents = currentDoc.getLines().get(i).getFormattedContents();
                    if (contents != null && contents.contains(searchTerm)) {
                        consoleBuffer.setStatusAndPrint("Found match on line " + (i + 1));
                        return true;
                    }
                }
                // didn't find one.  search again from the start of the document
                for (int i = 0; i < currentDoc.getLines().size(); i++) {
                    String contents = currentDoc.getLines().get(i).getFormattedContents();
                    if (contents != null && contents.contains(searchTerm)) {
                        consoleBuffer.setStatusAndPrint("Found match on line " + (i + 1));
                        return true;
                    }
                }

                consoleBuffer.setStatusAndPrint("No matches found for '" + searchTerm + "'");
                return true;
            }
        } else if (mode == MODE_QUERY) {
            mode = MODE_STANDARD;   // parseDocument asks again if the answer is another input status
            // the query, percent-encoded, replaces any query of the URL
            url = url.replaceFirst("\\?.*", "") + "?" + URLEncoder.encode(command, StandardCharsets.UTF_8).replace("+", "%20");
            try {
                currentDoc = GeminiClient.connect(url,port);
            } catch (IOException | InterruptedException ex) {
                consoleBuffer.setStatusAndPrint("| Failed to execute search");
                return true;
            }
            parseDocument();
            return true;
        }

        return false;
    }

    public String getURL() {
        return url;
    }

    private void formatLinesInDocument() {

        consoleBuffer.clear();

        // format each line.  Fold long lines into additional lines inserted into the document.
        // the resulting formatted lines will be in each GeminiLine's 'formattedContents' var.
        GeminiLine line;
        for (int nextLineNumber = 1; nextLineNumber <= currentDoc.getLines().size(); nextLineNumber = formatGeminiLine(line, nextLineNumber)) {
            line = currentDoc.getLines().get(nextLineNumber - 1);
        }

        consoleBuffer.setStatusLine("| Titan | " + currentDoc.getURL());
    }

    private void printCurrentDocument() {
        consoleBuffer.clear();
        for (GeminiLine line : currentDoc.getLines()) {
            consoleBuffer.addLine(line.getFormattedContents());
        }
        consoleBuffer.setStatusLine("| Titan | " + currentDoc.getURL());
        consoleBuffer.printToScreen();
    }

    private static String getLineLabel(int humanLineNumber) {
        if (humanLineNumber < 10) {
            return " " + humanLineNumber + " ";
        }
        return humanLineNumber + " ";
    }

    private boolean urlIsOnSameSite(String url) {
        if (!url.contains("://")) return true; // relative URLs will always be on same site
        int colonSlashSlashIndex = url.indexOf("://");
        int endSlash = url.indexOf("/", colonSlashSlashIndex + 3);
        if (endSlash == -1 || endSlash > this.url.length()) return false;
        return (url.substring(0, endSlash).equals(this.url.substring(0, endSlash)));
    }

    private int formatGeminiLine(GeminiLine line, int humanLineNumber) {

        String lineContents = line.contents;
        if (line instanceof LinkLine) {
            // to compare against current base URL to decide whether to just display
            // the label without 'gemini://capsule.address'
            String lineURL = ((LinkLine) line).url;
            String lineLabel = ((LinkLine) line).label;
            // all links are prefixed by a '=> ' and
            //  will otherwise display like 9 => (link_url) (link_label)

            // the link style setting decides what links look like
            if (Settings.LINK_STYLE.equals("Full"))
                lineContents = "=> " + lineURL + " " + lineLabel;
            else {
                if (urlIsOnSameSite(lineURL)) {
                    lineContents = "=> " + lineLabel;
                } else {
                    lineContents = "=> " + lineURL + " " + lineLabel;
                }
            }
        }

        int lineNumberWidth = getLineLabel(humanLineNumber).length();
        int maxCharsPerLine = Settings.CONSOLE_WIDTH - lineNumberWidth;

        // Case where the line is short enough to require no additional processing
        if (lineContents.length() <= maxCharsPerLine) {
            line.formattedContents = getLineLabel(humanLineNumber) + lineContents;
            // return humanLineNumber + 1 because we used 1 up to print the line, so we need to increment
            return humanLineNumber + 1;
        }

        // Since the line is too long, we need to chunk it up into multiple lines

        // where we add lines to the GeminiDocument, and need to subtract 1 to get
        //  to the right position - e.g., line #6 in the doc is at index 5 in arraylist lines
        int documentLineIndex = humanLineNumber - 1;

        List<String> additionalLines = new ArrayList<String>();
        String newLine;
        while (lineContents.length() > maxCharsPerLine) {
            // if it can be wrapped shorter, wrap it by grabbing its last allowed character backwards to space,
            //  since CLI readers generally expect wrapping without breaking words across lines
            newLine = getWrappedLine(lineContents, maxCharsPerLine);
            additionalLines.add(newLine);
            lineContents = lineContents.substring(newLine.length());
        }

        // lineContents is now short enough to be one line: add as last item to lines
        additionalLines.add(lineContents);

        // now display the content
        line.formattedContents = getLineLabel(humanLineNumber) + additionalLines.get(0);
        humanLineNumber++;

        // add any additional lines to the document right after the original line
        for (int i = 1; i < additionalLines.size(); i++) {
            String contents = getLineLabel(humanLineNumber) + additionalLines.get(i);
            GeminiLine additionalLine = new GeneralLine(LineType.TEXT, contents);
            additionalLine.formattedContents = contents;
            currentDoc.getLines().add(documentLineIndex + i, additionalLine);
            humanLineNumber++;
        }

        return humanLineNumber;
    }

    private static String getWrappedLine(String lineContents, int maxCharsPerLine) {
        String maxPotentialLine = lineContents.substring(0, maxCharsPerLine);
        int lastSpace = maxPotentialLine.lastIndexOf(" ");
        if (lastSpace > -1)
            return maxPotentialLine.substring(0, lastSpace + 1);
        else
            return maxPotentialLine;
    }

}
