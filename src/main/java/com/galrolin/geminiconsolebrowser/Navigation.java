package com.galrolin.geminiconsolebrowser;

import com.galrolin.geminiclient.GeminiClient;
import com.galrolin.geminiclient.GeminiDocument;
import com.galrolin.geminiconsolebrowser.screen.GeminiScreen;
import com.galrolin.geminiconsolebrowser.screen.Screen;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

public class Navigation {
	public static void navigate(String url, ConsoleBuffer consoleBuffer, Screen currentScreen) {
		//handle relative urls and schemaless urls
		if(!url.contains("://")) {
			if(History.currentScreen() instanceof GeminiScreen) {
				String currentURL = ((GeminiScreen)History.currentScreen()).getURL();
				int colonSlashSlashIndex = currentURL.indexOf("://");
				int endSlash = currentURL.indexOf("/", colonSlashSlashIndex+3);
				String currentURLThroughHost;
				if(endSlash != -1)
					currentURLThroughHost = currentURL.substring(0, endSlash);
				else
					currentURLThroughHost = currentURL;
				
				if(url.startsWith("/")) {
					url = currentURLThroughHost + url;
				}
				else {
					// relative to the page's folder, each leading ../ one folder up
					String folder = endSlash == -1 ? "/" : currentURL.substring(endSlash, currentURL.lastIndexOf("/") + 1);
					while(url.startsWith("../")) {
						url = url.substring(3);
						folder = folder.substring(0, Math.max(1, folder.lastIndexOf("/", folder.length() - 2) + 1));
					}
					url = currentURLThroughHost + folder + url;
				}
			}
			else {
				url = "gemini://" + url;
			}
		}
		
		if(!url.startsWith("gemini://")) {
			try {
				Desktop.getDesktop().browse(new URI(url));
				consoleBuffer.setStatusAndPrint("| Opened non-Gemini URL in external browser");
			} catch (IOException|URISyntaxException ex) {
				consoleBuffer.setStatusAndPrint("| Unable to launch non-Gemini protocol in external browser");
			}
			
			return;
		}
		
		loadGeminiDocument(url, consoleBuffer);
	}

	private static void loadGeminiDocument(String url, ConsoleBuffer consoleBuffer) {
		// UnknownHostException and ConnectException are subclasses of IOException, so their
		// catches must come before the general one.
		try {
			GeminiDocument newDoc = GeminiClient.connect(url, 1965);

			// Only success statuses 20 and 21 with a non-text meta are saved as files; text
			// content and every other status become a GeminiScreen.
			if((newDoc.getStatusCode() == 20 || newDoc.getStatusCode() == 21)
					&& !newDoc.getMeta().startsWith("text/")) {
				loadNonTextGeminiResource(newDoc, consoleBuffer);
			} else {
				GeminiScreen geminiScreen = new GeminiScreen(newDoc.getURL(), 1965, newDoc);
				History.navigateToNewScreen(geminiScreen);
			}
		} catch (InterruptedException ex) {
			consoleBuffer.setStatusAndPrint("| Connection to Gemini site was interrupted");
		} catch (UnknownHostException ex) {
			consoleBuffer.setStatusAndPrint("| Could not locate site "+url);
		} catch (ConnectException ex) {
			consoleBuffer.setStatusAndPrint("| Connection timed out when loading "+url);
		} catch (IOException ex) {
			consoleBuffer.setStatusAndPrint("| Error loading page "+url);
		}
	}

	private static void loadNonTextGeminiResource(GeminiDocument newDoc, ConsoleBuffer consoleBuffer) {
		try {
			File cacheFolder = new File("cache/");
			// mkdir returns false when the folder already exists, which is the usual case after
			// the first download.
			cacheFolder.mkdir(); // ignore error
			
			String fileName = "cache/" + newDoc.getURL().substring(newDoc.getURL().lastIndexOf("/")+1);
			FileOutputStream fos = new FileOutputStream(fileName);
			fos.write(newDoc.getBinaryContents());
			fos.close();
			
			File f = new File(fileName);
			Desktop.getDesktop().open(f);

			consoleBuffer.setStatusAndPrint("| Titan | Resource of type "+newDoc.getMeta()+" opened externally");
		} catch (IOException ex) {
			consoleBuffer.setStatusAndPrint("| Titan | Titan cannot display resource of type "+newDoc.getMeta());
		}
	}
	
}
