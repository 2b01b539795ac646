package com.galrolin.geminiclient.lines;

/**
Types of Gemini lines
*/
public enum LineType {
  TEXT,
  LINK,
  PREFORMAT_TOGGLE,
  PREFORMATTED,
  HEADER_1,
  HEADER_2,
  HEADER_3,
  UNORDERED_LIST;
}
