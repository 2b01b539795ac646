/*
 * Keeps browser-style history over screens as a back stack, the current screen and a forward
 * stack, and every move activates the screen it ends on. navigateToNewScreen must run once before
 * the other methods, as they use currentScreen.
 */
package com.galrolin.geminiconsolebrowser;

import com.galrolin.geminiconsolebrowser.screen.Screen;

import java.util.Stack;

public class History {
	private static Stack<Screen> screenHistory = new Stack<>();
	private static Screen currentScreen;
	private static Stack<Screen> forwardsScreenHistory = new Stack<>();
	
	public static void navigateToNewScreen(Screen screen) {
		// Opening a new screen discards the forward history.
		forwardsScreenHistory.clear();
		
		if(currentScreen != null)
			screenHistory.push(currentScreen);
		
		currentScreen = screen;
		currentScreen.activate();
	}

	public static void navigateBackwards(int backCount) {
		// Stops early when the back stack runs out and activates the screen reached: with A and B
		// behind current C, going back three leaves A current, with C and then B on the forward
		// stack and B on top.
		while(backCount > 0) {
			if(screenHistory.empty()) {
				currentScreen.activate();
				return;
			}

			forwardsScreenHistory.push(currentScreen);			
			currentScreen = screenHistory.pop();
			
			backCount--;
		}
		
		currentScreen.activate();
	}

	public static void navigateForwards() {
		if(!forwardsScreenHistory.empty()) {
			screenHistory.push(currentScreen);
			currentScreen = forwardsScreenHistory.pop();
			currentScreen.activate();
		}
		else
			currentScreen.printGlobalStatusMessage("| Cannot navigate forwards in history");
	}
	
	public static Screen currentScreen() {
		return currentScreen;
	}
}
