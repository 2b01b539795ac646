/*
 * Fetches one Gemini resource over TLS and returns it as a GeminiDocument. connect opens a plain
 * socket to the host taken from the URL and wraps it in TLS using the factory that trustAllCerts
 * rebuilds on every call. It sends the URL as the request and reads the one-line header with
 * readHeaders. Redirect statuses 30 and 31 recurse on the resolved target. Other responses whose
 * meta starts with text/ are decoded as UTF-8 and split into typed lines by parseLines; the rest
 * are collected as raw bytes in a buffer that doubles as needed and is trimmed at the end.
 */
package com.galrolin.geminiclient;

import com.galrolin.geminiclient.lines.GeminiLine;
import com.galrolin.geminiclient.lines.GeneralLine;
import com.galrolin.geminiclient.lines.LineType;
import com.galrolin.geminiclient.lines.LinkLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class GeminiClient {
  static SocketFactory basicSocketFactory = SocketFactory.getDefault();
  /**
   * Rebuilt by trustAllCerts at the start of every connect; it stays null if that setup fails on
   * the first call.
   */
  static SSLSocketFactory sslSocketFactory = null;

  /**
  The main entry point into the Gemini client. Supply a URL and port 
  @param url The URL to connect to
  @param port The port to connect to. Standard is 1965
  @return A GeminiDocument if a page was loaded, but might also contain errors - 
  check for status code
  */
  public static GeminiDocument connect(String url, int port) throws IOException, InterruptedException {
    // Public calls start with a redirect count of zero.
    return connect(url, port, 0);
  }

  /**
   * redirectsFollowed counts the hops already taken; each redirect adds one, and reaching a sixth
   * redirect throws.
   */
  private static GeminiDocument connect(String url, int port, int redirectsFollowed) throws IOException, InterruptedException {
    trustAllCerts();

    GeminiDocument doc = new GeminiDocument(url);
    String host = extractHost(url);

    Socket s = basicSocketFactory.createSocket(host, port);
    // Layers TLS over the already connected plain socket; the final true makes closing the TLS
    // socket also close the socket beneath it.
    s = sslSocketFactory.createSocket(s, host, port, true);

    OutputStream os = s.getOutputStream();
    // A Gemini request is just the absolute URL followed by CRLF; getBytes with no argument
    // encodes it in the platform default charset.
    os.write((url + "\r\n").getBytes());	
    os.flush();
		
    InputStream is = s.getInputStream();
		
    // setHeaders parses the status and meta, so statusCode and getMeta are only meaningful after
    // this line.
    doc.setHeaders(readHeaders(is));
    
    if (doc.statusCode == 30 || doc.statusCode == 31) {
      s.close();
      if (redirectsFollowed == 5) throw new IOException("Too many redirects");
      try {
        // the new URL may be relative to the requested one
        return connect(URI.create(url).resolve(doc.getMeta()).toString(), 1965, redirectsFollowed + 1);
      } catch (IllegalArgumentException ex) {
        throw new IOException(ex);
      }
    }
    
    // Other statuses are also sorted by meta: a 51 response with meta Not found has no text/
    // prefix, so its body, possibly empty, is stored as bytes.
    if(doc.getMeta().startsWith("text/")) { // textual resource
      ByteArrayOutputStream str = new ByteArrayOutputStream();
      byte[] buf = new byte[2000];
      while (true) {
        int bytesRead = is.read(buf, 0, buf.length);
        if (bytesRead == -1) break;
        str.write(buf, 0, bytesRead);
      }
      s.close();
      // Bytes are gathered first and decoded once, so a multibyte UTF-8 character split across two
      // reads is not broken.
      doc.lines = parseLines(str.toString("UTF-8"));
      
      return doc;
    }
    else {
      byte [] dataBuffer = new byte [4096]; // grows as needed
      byte [] inputBuffer = new byte[2000];
      int dataBufferIndex = 0;
      
      while(true) {
        int bytesRead = is.read(inputBuffer, 0, inputBuffer.length);
        if(bytesRead == -1) {
          break;
        }
        // Reads are at most 2000 bytes and the buffer starts at 4096, so one doubling always makes
        // room: with 4096 bytes and 3000 used, a 2000-byte read needs 5000, and the buffer grows
        // to 8192.
        if((dataBufferIndex+bytesRead) > dataBuffer.length) {
          dataBuffer = expandFileContents(dataBuffer, dataBufferIndex);
        }
        System.arraycopy(inputBuffer, 0, dataBuffer, dataBufferIndex, bytesRead);
        dataBufferIndex += bytesRead;
      }
      s.close();
      // Cuts the buffer to exactly the bytes received, so getBinaryContents carries no unused
      // tail.
      dataBuffer = trimBufferToSize(dataBuffer, dataBufferIndex);
      doc.setBinaryContents(dataBuffer);
      return doc;
    }
  }
  
  private static byte[] trimBufferToSize(byte[] fileContents, int wholeBufferIndex) {
    byte[] oldBuffer = fileContents;
    fileContents = new byte[wholeBufferIndex];
    System.arraycopy(oldBuffer, 0, fileContents, 0, wholeBufferIndex);
    return fileContents;
  }

  /**
   * Copies only the used prefix into an array twice the old length.
   */
  private static byte[] expandFileContents(byte[] wholeBuffer, int wholeBufferIndex) {
    byte[] oldBuffer = wholeBuffer;
    wholeBuffer = new byte[wholeBuffer.length * 2];
    System.arraycopy(oldBuffer, 0, wholeBuffer, 0, wholeBufferIndex);
    return wholeBuffer;
  }

  private static String extractHost(String url) {
    int colonSlashSlashIndex = url.indexOf("://");
    int colon = url.indexOf(":", colonSlashSlashIndex+3);
    String host;
    if(colon != -1) {
      host = url.substring(colonSlashSlashIndex+3, colon);
    }
    else {
      int endOfHost = url.indexOf("/", colonSlashSlashIndex+3);
      if(endOfHost == -1) {
        endOfHost = url.length();
      }
      host = url.substring(colonSlashSlashIndex+3, endOfHost);
    }
    return host;
  }

  private static String readHeaders(InputStream is) throws IOException {
    // the header is the first line, up to and including CRLF; the rest is the body
    byte[] buf = new byte[1200];
    int bytesRead = 0;
    // Reads one byte at a time so nothing past the CRLF is taken from the stream, leaving the body
    // for connect. It stops at CRLF, at end of stream or at 1200 bytes, and the returned string
    // keeps the CRLF, which getMeta trims away.
    while (bytesRead < buf.length && (bytesRead < 2 || buf[bytesRead-2] != '\r' || buf[bytesRead-1] != '\n')) {
      int b = is.read();
      if (b == -1) break;
      buf[bytesRead++] = (byte) b;
    }
    // An empty reply is an error, but a reply cut off before CRLF is returned as it is.
    if (bytesRead == 0) throw new IOException("Server did not send any response or response headers");
    return new String(buf, 0, bytesRead, "UTF-8");
  }

  private static List<GeminiLine> parseLines(String str) {
    // Lines ending in CRLF keep their carriage return, and split drops trailing empty lines.
    String[] rawLines = str.split("\n");
		
    List<GeminiLine> geminiLines = new ArrayList<>();
    // True between an opening and a closing ``` line; the toggle lines themselves are stored with
    // empty contents.
    boolean preformatToggle=false;
    for(String line : rawLines) {
      if(line.startsWith("=>")) { // link line
        geminiLines.add(new LinkLine(line));
      }
      else if(line.startsWith("```")) { // preformat toggle
        geminiLines.add(new GeneralLine(LineType.PREFORMAT_TOGGLE, ""));
        preformatToggle = !preformatToggle;
      }
      else {
        if(preformatToggle == true) { // line preformatted
          geminiLines.add(new GeneralLine(LineType.PREFORMATTED, line));
        }
        else { // regular line
          geminiLines.add(new GeneralLine(LineType.TEXT, line));
        }
      }			
    }
		
    return geminiLines;
  }

  static void trustAllCerts() {
    try {
      // The anonymous trust manager's check methods return without throwing, so any certificate
      // chain the server presents is accepted; the resulting factory replaces sslSocketFactory.
      TrustManager[] trustAllCerts = new TrustManager[] { 
          new X509TrustManager() {
           public X509Certificate[] getAcceptedIssuers() {
             return null;
           }
           public void checkClientTrusted(X509Certificate[] certs, String authType) { }
           public void checkServerTrusted(X509Certificate[] certs, String authType) {  }
         }
      };
	
      SSLContext sc = SSLContext.getInstance("SSL");
      sc.init(null, trustAllCerts, new SecureRandom());
      sslSocketFactory = sc.getSocketFactory();
    } catch (Exception ex) {
      // A setup failure is only printed, leaving sslSocketFactory as it was before the call.
      System.err.println("setup error: " + ex.getMessage());
    }
  }
}
