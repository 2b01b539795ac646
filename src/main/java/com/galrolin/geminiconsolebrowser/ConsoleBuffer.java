/*
 * Holds a page of text lines and a status line, and redraws them to standard output as a
 * fixed-height window starting at consolePosition. Text is built with addText and committed with
 * addLine. Each paging method shifts the position and then calls pageNavigate, which clamps it and
 * redraws.
 */
package com.galrolin.geminiconsolebrowser;

import java.util.ArrayList;
import java.util.List;

public class ConsoleBuffer {
	List<String> consoleLines = new ArrayList<>();
	
	private String statusLine;
	/**
	 * Text added by addText waits here until the next addLine prefixes it to that line.
	 */
	StringBuilder builder = new StringBuilder();

	int consolePosition = 0;
	
	public void clear() {
		consoleLines.clear();
		consolePosition = 0;
	}
	
	public void addLine(String text) {
		consoleLines.add(builder.toString() + text);
		builder = new StringBuilder();
	}

	public void addText(String text) {
		this.builder.append(text);
	}

	public void setStatusLine(String statusLine) {
		// Short status lines are trimmed; one of CONSOLE_WIDTH characters or more is cut to leave
		// room for an ellipsis, so width 80 keeps the first 77 characters plus ... for 80 in all.
		if(statusLine.length() < Settings.CONSOLE_WIDTH)
			this.statusLine = statusLine.trim();
		else {
			int endIndex = Math.max(40, Settings.CONSOLE_WIDTH-3);
			this.statusLine = statusLine.substring(0, endIndex) + "...";
		}
	}

	public void setTempStatusAndPrint(String statusLine) {
		String oldStatus = this.statusLine;
		setStatusLine(statusLine);
		printToScreen();
		// Restores the previous status so the next redraw shows it again instead of the temporary
		// message.
		this.statusLine = oldStatus;
	}
	
	public void setStatusAndPrint(String statusLine) {
		setStatusLine(statusLine);
		printToScreen();
	}
	
	public int getConsolePosition() {
		return consolePosition;
	}

	public void setConsolePosition(int position) {
		this.consolePosition = position;
	}
	
	public void jumpToEnd() {
		int maxLines = Settings.CONSOLE_HEIGHT - 2;
		// With height 25 the window shows 23 lines, so 100 lines gives position 78; a result below
		// zero is clamped by pageNavigate.
		consolePosition = consoleLines.size() - maxLines + 1;
		
		pageNavigate();
	}
	
	public void pageDown() {
		int pageDownAmount = Settings.CONSOLE_HEIGHT - 2;
		consolePosition += pageDownAmount;
		// Stepping back by the margin keeps the last PAGE_DOWN_MARGIN lines of the old page at the
		// top of the new one; the defaults give a 21-line step.
		consolePosition -= Settings.PAGE_DOWN_MARGIN;
		
		pageNavigate();
	}

	public void pageHalfDown() {
		int pageDownAmount = (Settings.CONSOLE_HEIGHT - 2)/2;
		consolePosition += pageDownAmount;
		
		pageNavigate();
	}

	public void pageUp() {
		int pageUpAmount = Settings.CONSOLE_HEIGHT - 2;
		consolePosition -= pageUpAmount;
		consolePosition += Settings.PAGE_DOWN_MARGIN;

		pageNavigate();
	}

	public void pageHalfUp() {
		int pageUpAmount = (Settings.CONSOLE_HEIGHT - 2)/2;
		consolePosition -= pageUpAmount;
		
		pageNavigate();
	}
	
	void pageNavigate() {
		// The upper clamp comes first, so an empty buffer is set to -1 here only to be lifted to 0
		// by the next check; a position equal to the size is left for printToScreen to pull back.
		if(consolePosition > consoleLines.size())
			consolePosition = consoleLines.size() - 1;
		if(consolePosition < 0)
			consolePosition = 0;
		
		printToScreen();
	}

	public void printToScreen() {
		int lineNumber = consolePosition;
		if(consoleLines.size() <= lineNumber && consoleLines.size() > 0)
			lineNumber = consoleLines.size() - 1;
		
		// Rows past the last line print blank, so each redraw has the same height:
		// CONSOLE_HEIGHT-2 rows followed by the status line.
		for(int i=0; i<Settings.CONSOLE_HEIGHT-2; i++) {
			if(consoleLines.size() > lineNumber)
				System.out.println(consoleLines.get(lineNumber));
			else
				System.out.println();
			
			lineNumber++;
		}

		System.out.println(statusLine);
	}	
}
