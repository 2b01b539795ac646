/*
 * Runs the console browser: it loads settings, builds the fixed screens once, shows the welcome
 * screen, then reads commands line by line. Global commands are matched first. Everything else
 * goes to the current screen's handleCommand, with an unrecognized-command message when that
 * returns false.
 */
package com.galrolin.geminiconsolebrowser;

import com.galrolin.geminiconsolebrowser.screen.BookmarksScreen;
import com.galrolin.geminiconsolebrowser.screen.LoadURLScreen;
import com.galrolin.geminiconsolebrowser.screen.Screen;
import com.galrolin.geminiconsolebrowser.screen.SettingsScreen;
import com.galrolin.geminiconsolebrowser.screen.WelcomeScreen;

import java.util.Scanner;

public class GeminiConsoleMain {

	public static void main(String[] args) throws Exception {
		Settings.loadProperties();
		
		// Each screen object is reused on every visit, so whatever state it holds carries over
		// between visits.
		Screen welcomeScreen = new WelcomeScreen(new ConsoleBuffer());
		Screen settingsScreen = new SettingsScreen(new ConsoleBuffer());
		Screen loadingScreen = new LoadURLScreen();
		Screen bookmarksScreen = new BookmarksScreen();
		
		History.navigateToNewScreen(welcomeScreen);
		
		Scanner s = new Scanner(System.in);
		while(true) {
			String choice = s.nextLine();
			
			// Letter commands match in either case, while the < and > history commands compare the
			// raw input.
			String upperChoice = choice.toUpperCase();
			
			if(upperChoice.equals("H")) {
				History.navigateToNewScreen(welcomeScreen);
				continue;
			}
			if(upperChoice.equals("S")) {
				History.navigateToNewScreen(settingsScreen);
				continue;
			}
			// A line made only of < characters goes back that many screens, so <<< goes back
			// three; any other character reports the command as unrecognized and does not
			// navigate.
			if(choice.endsWith("<")) {
				int backCount = 0;
				for(int x=0; x<choice.length(); x++) {
					if(choice.charAt(x) != '<') {
						printUnrecognizedCommand(choice);
						break;
					}
					backCount++;
				}
				if(backCount == choice.length())
					History.navigateBackwards(backCount);
				continue;
			}
			if(choice.equals(">")) {
				History.navigateForwards();
				continue;
			}
			if(upperChoice.equals("L")) {
				History.navigateToNewScreen(loadingScreen);
				continue;
			}
			if(upperChoice.equals("B")) {
				History.navigateToNewScreen(bookmarksScreen);
				continue;
			}
			if(upperChoice.equals("Q")) {
				System.exit(0);
			}
		
			boolean commandRecognized = History.currentScreen().handleCommand(choice);			
			if(commandRecognized)
				continue;
			
			printUnrecognizedCommand(choice);
			
			continue;
		}		
	}

	private static void printUnrecognizedCommand(String choice) {
		History.currentScreen().printGlobalStatusMessage("| Unrecognized command "+choice);
	}

}
