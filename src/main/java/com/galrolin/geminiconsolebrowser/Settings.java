/*
 * Holds display settings as static fields with built-in defaults, read from and written to
 * titan.ini in the working directory as Java properties.
 */
package com.galrolin.geminiconsolebrowser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Settings {
	public static int CONSOLE_WIDTH = 80;
	public static int CONSOLE_HEIGHT = 25;
	public static int PAGE_DOWN_MARGIN = 2;
	public static String LINK_STYLE = "External";
	
	public static void loadProperties() {
		try(InputStream is = new FileInputStream("titan.ini");) {
			Properties prop = new Properties();
			prop.load(is);

			// Each value is assigned as soon as it parses, so if console.height is not a number
			// the new width is kept while height, margin and link style keep their previous
			// values.
			CONSOLE_WIDTH = Integer.parseInt(prop.getProperty("console.width", "80"));
			CONSOLE_HEIGHT = Integer.parseInt(prop.getProperty("console.height", "25"));
			PAGE_DOWN_MARGIN = Integer.parseInt(prop.getProperty("pageDown.margin", "2"));
			LINK_STYLE = prop.getProperty("link.style", "External");
			
			if(CONSOLE_WIDTH < 40)
				CONSOLE_WIDTH = 40;
		} catch (NumberFormatException|IOException ex) {
			// settings missing or invalid - keep defaults
		}
	}
		
	public static void saveProperties() {
		// Rewrites the whole file with all four current values, and a failed write is ignored.
		try(OutputStream os = new FileOutputStream("titan.ini")) {
			Properties prop = new Properties();
			prop.setProperty("console.width", CONSOLE_WIDTH+"");
			prop.setProperty("console.height", CONSOLE_HEIGHT+"");
			prop.setProperty("pageDown.margin", PAGE_DOWN_MARGIN+"");
			prop.setProperty("link.style", LINK_STYLE);
			
			prop.store(os, null);
		} catch (IOException ex) {
		}
	}
}
