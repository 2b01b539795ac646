package com.galrolin.geminiclient.lines;

/**
A Gemini link line: '=>', optional white space, the URL,
then optionally white space and a label. Without a label,
the URL is the label.
*/
public class LinkLine extends GeminiLine {
  public String url;
  public String label;

  public LinkLine(String contents) {
    this.type = LineType.LINK;
    this.contents = contents;
    String[] parts = contents.substring(2).trim().split("\\s+", 2);
    this.url = parts[0];
    this.label = parts.length > 1 ? parts[1] : url;
  }
}
