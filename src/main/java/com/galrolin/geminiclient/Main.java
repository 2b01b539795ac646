/*
 * Command-line demo that fetches one capsule on port 1965 and prints the contents of each line
 * whose type is LINK, reporting a failed connection on standard error.
 */
package com.galrolin.geminiclient;

import com.galrolin.geminiclient.lines.GeminiLine;
import com.galrolin.geminiclient.lines.LineType;

import java.io.IOException;

public class Main {

  static String spacewalk = "gemini://pubnix.example/~member/spacewalk.gmi";
  static String circumlunarSpace = "gemini://gemini.circumlunar.space/";

  public static void main(String[] args) {
    try {
      GeminiDocument doc = GeminiClient.connect(circumlunarSpace, 1965);

      for(GeminiLine line : doc.lines) {
        if(line.type == LineType.LINK) {
          System.out.println("Link: " + line.contents);
        }
      }
    } catch (IOException | InterruptedException ex) {
      System.err.println("error: "+ex.getMessage());
    }
  }
  
}
