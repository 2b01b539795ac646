/*
 * Tests the Gemini client against a local test server that is started once before any test runs.
 * Pages are fetched with connect on port 1965, and then the status, the meta and the parsed lines
 * are checked. The tests also cover redirects, bodies that arrive in several reads, header
 * parsing, link lines, and the demo main's printed output.
 */
package com.galrolin.geminiclient;

import static org.junit.jupiter.api.Assertions.*;

import com.galrolin.geminiclient.lines.GeminiLine;
import com.galrolin.geminiclient.lines.LineType;
import com.galrolin.geminiclient.lines.LinkLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GeminiClientTest {
  static final String CAPSULE = "gemini://gemini.circumlunar.space/";

  @BeforeAll
  static void startServer() throws Exception {
    LocalServer.start();
  }

  @Test
  void connectParsesTextLinesAndKeepsOtherTypesAsBytes() throws Exception {
    // Line indexes count from zero, so index 2 is the third line of the capsule page.
    GeminiDocument doc = GeminiClient.connect(CAPSULE, 1965);
    assertEquals(20, doc.getStatusCode());
    assertEquals("text/gemini", doc.getMeta());
    List<GeminiLine> lines = doc.getLines();
    assertEquals(LineType.TEXT, lines.get(0).type);
    assertEquals("# Sample capsule", lines.get(0).contents);
    LinkLine link = (LinkLine) lines.get(2);
    assertEquals("sub/page.gmi", link.url);
    assertEquals("A page in a subfolder", link.label);
    // Index 9 opens a preformatted block and index 13 closes it, so only the lines between them
    // are typed PREFORMATTED, and the line after the closing toggle is plain text again.
    assertEquals(LineType.PREFORMAT_TOGGLE, lines.get(9).type);
    assertEquals(LineType.PREFORMATTED, lines.get(10).type);
    assertEquals(LineType.PREFORMAT_TOGGLE, lines.get(13).type);
    assertEquals(LineType.TEXT, lines.get(14).type);

    // A non-text body is not parsed into lines; its raw bytes must match the file on disk byte for
    // byte.
    GeminiDocument png = GeminiClient.connect(CAPSULE + "tiny.png", 1965);
    assertEquals("image/png", png.getMeta());
    assertArrayEquals(Files.readAllBytes(Path.of("stubs/capsule/tiny.png")), png.getBinaryContents());
  }

  @Test
  void redirectGivesTheTargetsUrl() throws Exception {
    // A redirect from a static page and one from a CGI script both end with the target's URL, and
    // a redirect loop must end in an IOException rather than looping forever.
    assertEquals(CAPSULE + "sub/page.gmi", GeminiClient.connect(CAPSULE + "old.gmi", 1965).getURL());
    assertEquals(CAPSULE + "sub/page.gmi", GeminiClient.connect(CAPSULE + "cgi-bin/moved", 1965).getURL());
    assertThrows(IOException.class, () -> GeminiClient.connect(CAPSULE + "loop.gmi", 1965));
  }

  @Test
  void bodyIsReadWholeHoweverItArrives() throws Exception {
    // molly-brown sends a CGI answer as one piece
    GeminiDocument doc = GeminiClient.connect(CAPSULE + "cgi-bin/search?moon", 1965);
    assertEquals("text/gemini", doc.getMeta());
    assertEquals("You searched for: moon", doc.getLines().get(1).contents);
    // three-byte characters across the reads
    assertEquals("\u20ac".repeat(3000), GeminiClient.connect(CAPSULE + "cgi-bin/wide", 1965).getLines().get(0).contents);
  }

  @Test
  void malformedHeaderIsAPermanentFailure() {
    // setHeaders is called directly, with no connection. A header with no numeric status falls
    // back to 50 and keeps its text as meta, and a single digit also gives 50.
    GeminiDocument doc = new GeminiDocument(CAPSULE);
    doc.setHeaders("hello\r\n");
    assertEquals(50, doc.getStatusCode());
    assertEquals("hello", doc.getMeta());
    doc.setHeaders("2");
    assertEquals(50, doc.getStatusCode());
  }

  @Test
  void linkLinesSplitIntoUrlAndLabel() {
    // substring(2), trim and then split on the first run of white space with limit 2 give the URL
    // "other.gmi" and the label "A  named link", keeping its inner double space.
    LinkLine named = new LinkLine("=>  other.gmi \t A  named link ");
    assertEquals(LineType.LINK, named.type);
    assertEquals("other.gmi", named.url);
    assertEquals("A  named link", named.label);
    LinkLine bare = new LinkLine("=>gemini://pubnix.example/");
    assertEquals("gemini://pubnix.example/", bare.url);
    assertEquals("gemini://pubnix.example/", bare.label);
  }

  @Test
  void demoMainPrintsTheLinksOfTheCapsule() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    try {
      Main.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // Each link the demo prints is one output line, so seven lines mean seven links, from the
    // subfolder page through to the search link.
    String[] lines = printed.toString().split("\n");
    assertEquals(7, lines.length);
    assertEquals("Link: => sub/page.gmi A page in a subfolder", lines[0]);
    assertEquals("Link: => cgi-bin/search Search the capsule", lines[6]);
  }
}
