/*
 * Base for parsed lines, with public type and contents and an optional formatted form that
 * getFormattedContents returns in place of contents when set.
 */
package com.galrolin.geminiclient.lines;

public abstract class GeminiLine {
  public LineType type;
  public String contents;
  
  public String formattedContents;

  public String getFormattedContents() {
    if(formattedContents != null) return formattedContents;
    
    return contents;
  }
}
