/*
 * Holds one response: the raw header line, the status and meta parsed from it, and either typed
 * lines for text content or raw bytes for anything else.
 */
package com.galrolin.geminiclient;

import com.galrolin.geminiclient.lines.GeminiLine;

import java.util.ArrayList;
import java.util.List;

/**
The in-memory representation of a Gemini response.
*/
public class GeminiDocument {
  String documentURL;
  
  String headers;
  int statusCode;
  String meta;

  /**
   * Starts empty and stays empty for non-text responses, while binaryContents stays null for text
   * responses.
   */
  List<GeminiLine> lines;
  private byte[] binaryContents;
  
  public GeminiDocument(String url) {
    this.documentURL = url;
    lines = new ArrayList<>();
  }

  public void addLine(GeminiLine line) {
    lines.add(line);
  }
  
  public List<GeminiLine> getLines() {
    return lines;
  }
  
  public String getURL() { return documentURL; }
  
  public int getStatusCode() { return statusCode; }

  public void setHeaders(String headers) {
    this.headers = headers;
    
    try {
      // The header is two status digits, a space, then the meta: "20 text/gemini\r\n" gives 20 and
      // "text/gemini\r\n". Non-numeric digits or a header under three characters set status 50,
      // with the whole header as meta.
      statusCode = Integer.parseInt(headers.substring(0, 2));
      meta = headers.substring(3);
    } catch(NumberFormatException | IndexOutOfBoundsException ex) {
      statusCode = 50; // inform user of invalid headers
      meta = headers;
    }
  }
  
  public String getMeta() { 
    // Trimmed on every call, which removes the CRLF kept by readHeaders; throws if setHeaders was
    // never called, since meta is still null.
    return meta.trim(); 
  }

  public byte[] getBinaryContents() {
    return binaryContents;
  }

  public void setBinaryContents(byte[] binaryContents) {
    this.binaryContents = binaryContents;
  }
}
