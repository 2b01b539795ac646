package com.galrolin.geminiclient.lines;

/**
A simple type of Gemini line, containing just
a line type and a string.
*/
public class GeneralLine extends GeminiLine {
  public GeneralLine(LineType type, String contents) {
    this.type = type;
    this.contents = contents;    
  }
}
