/*
 * Prints to standard output through one shared PrintWriter, which is built on first use by
 * whichever method runs first.
 */
package progress.message.util;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class OStream {

  /**
   * The writer is created lazily on first use.
   */
  static PrintWriter writer;

  public static void flush(){
    if(writer == null) {
      initWriter();
    }
    writer.flush();
  }
  
  private static void initWriter() {
    // The outputEncoding system property picks the charset; when it is absent or unsupported, the
    // platform default is used.
    String encoding = System.getProperty("outputEncoding");
    if(encoding == null) {
      // Autoflush is on, so each println flushes; print output waits in the buffer until println
      // or flush.
      writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)), true);
    } else {
      try {
        writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out, encoding)), true);
      } catch (UnsupportedEncodingException e) {
        writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)), true);
      }
    }
  }
  
  public static void print(String string) {
    if(writer == null) {
      initWriter();
    }
    writer.print(string);    
    
  }

  public static void print(char[] cary) {
    if(writer == null) {
      initWriter();
    }
    writer.print(cary);
  }

  public static void println() {
    if(writer == null) {
      initWriter();
    }
    writer.println();
  }
  
  public static void println(String string) {
    if(writer == null) {
      initWriter();
    }
    writer.println(string);
  }
}
