/*
 * Static table mapping bookmark names to URLs, filled once when the class loads; the TreeMap keeps
 * entries in name order when iterated.
 */
package com.galrolin.geminiconsolebrowser;

import java.util.Map;
import java.util.TreeMap;

public class Bookmarks {
  public static Map<String, String> bookmarks = new TreeMap<>();

  static {
    bookmarks.put("Spacewalk", "gemini://pubnix.example/~member/spacewalk.gmi");
    bookmarks.put("Circumlunar Space", "gemini://gemini.circumlunar.space/");
  }
}
