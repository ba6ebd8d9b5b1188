package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Helper for tokenising flat text files line by line.
 */
public class ParseHelper
{
    /**
     * Reads the whole file into memory and returns a helper for parsing it.
     *
     * @param file the file to read
     * @param listener the one to which we send progress updates
     * @return a helper over the file's text
     * @throws java.io.IOException if the file cannot be read
     */
    public static ParseHelper forFile(File file, ProgressListener listener) throws IOException {

        // Reading the file accounts for 30% of progress and parsing for 70%.
        CompositeProgressListener progressListener = new CompositeProgressListener(listener, new double[]{ 0.3, 0.7 });
        progressListener.setMessage("Scanning file");
        InputStream in = new BufferedInputStream(new ProgressInputStream(
                progressListener, file));

        // The whole file is held in memory, decoded with the platform default charset.
        String text = StringUtilities.getTextFromReader(new InputStreamReader(in), true);

        progressListener.beginNextSubtask("Importing documents");
        return new ParseHelper(text, progressListener);
    }

    /**
     * Set a new source to parse.
     * @param source    the data yet to be parsed.
     * @param progressListener an object to receive progress notifications
     */
    protected ParseHelper(String source, ProgressListener progressListener)
    {
        this.s = source;
        this.length = s.length();
        this.index = 0;
        // Requires s to be assigned first. isWhitespace and line splitting both depend on this
        // value.
        this.newlineString = detectNewlineString();
        this.progressListener = progressListener;
    }

    private void reportProgress() throws ImportCancelledException {
        // A true result from setProgress means cancellation was requested.
        if ( progressListener.setProgress( (double) index / (double) length ) ) {
            throw new ImportCancelledException();
        }
    }

    /**
     * Determine the newline string used in the source file.
     *
     * @return the newline string.
     */
    private String detectNewlineString()
    {
        // Decided by the first occurrences: no '\r' gives "\n", a '\r' directly before the first
        // '\n' gives "\r\n", anything else gives "\r". For example "a\r\nb" gives "\r\n", and text
        // with no line breaks gives "\n".
        int unix = this.s.indexOf("\n");
        int mac = this.s.indexOf("\r");
        String result = "\r\n";
        if (mac == -1)
            result = "\n";
        else if (mac != unix - 1)
            result = "\r";
        return result;

    }

    /**
     * Is there more data to be parsed in the data source?
     *
     * @return true if there is more data to parse.
     */
    public boolean moreToParse()
    {
        /* The -newlineString.length() is to avoid parsing a blank line at the end of the file */
        boolean result = index < length && (index != length - newlineString.length() || !this.s
                .substring(index, index + newlineString.length())
                .equalsIgnoreCase(newlineString));
        if (!result) {
          progressListener.setProgress(1.0);  // if there's nothing more, then we're complete.
        }
        return result;
    }

    /** Find the end of the current line */
    private int findLineEnd()
    {
        int lineEnd = s.indexOf(newlineString, index);
        if (lineEnd == -1)
            lineEnd = length;
        return lineEnd;
    }

    /**
     * Tokenises the next non-empty line without consuming it.
     */
    public List<String> peekTokeniseCurrentLine() throws DocumentImportException, ImportCancelledException {
      // Restores index, so the next tokeniseCurrentLine returns the same tokens.
      int i = index;
      List<String> result = tokeniseCurrentLine();
      index = i;
      lineNumber--;
      lineStart = index;
      return result;
    }

    /**
     * Split off the next non-empty line from the data into strings separated by whitespace.
     *
     * @return a list of strings.
     * @throws DocumentImportException if there are no more tokens on any line
     */
    public List<String> tokeniseCurrentLine() throws DocumentImportException, ImportCancelledException
    {
        List<String> oTokens = new ArrayList<String>();


        // Skips blank lines and stops at the first line that has a token.
        while (oTokens.size() == 0 && moreToParse())        {
          int lineEnd = findLineEnd();

          while (index < lineEnd) {
              String token = chompToken();

              if (!(token.equals("")))
                  oTokens.add(token);
          }

          lineNumber++;
          lineStart = index;
          if(oTokens.size() == 0) {
            // Only a blank line's newline is skipped here, so the loop moves on to the next line.
            index += newlineString.length();
          }
        }

      if(oTokens.size() == 0) {
        progressListener.setProgress(1.0);
        // Reached only when input is exhausted. Progress is marked complete first.
        throw new DocumentImportException("no more tokens");
      }

      // Throws ImportCancelledException when the listener requests cancellation.
      reportProgress();
      return oTokens;
    }

    /**
     * Give back the rest of the current line without trimming its end.
     *
     * @param tokenNumber the number of tokens to skip before the returned text starts
     * @return the rest of the line, or an empty string if nothing is left.
     */
    public String getUnparsedLine(int tokenNumber) throws ImportCancelledException {
        // Skipped tokens take their following whitespace with them. With tokenNumber 1, "ID  X
        // rest  " returns "X  rest  ".
        int lineEnd = findLineEnd();
      int i = 0;
      for(; i < tokenNumber && index < lineEnd; i++) {
        chompToken();
      }

      String result;
      if(index < lineEnd) {
        result = s.substring(index, lineEnd);
      } else {
        result = "";
      }

      // Consumes the line break. On a final line without one, index ends past length and
      // moreToParse returns false.
      index = lineEnd + newlineString.length();
      lineNumber++;
      lineStart = index;
      reportProgress();

      return result;
    }

    public String position() {
      // The position is counted from lineStart, not from the start of the source.
      return "line " + lineNumber + ", position " + (index - lineStart);
    }

    /** The data yet to be parsed. */
    protected final String s;

    /** The newline string used in the data source. */
    protected final String newlineString;

    /** Location in source data to read next. */
    protected int index;

    /** The length of the source data. */
    protected final int length;

    protected final ProgressListener progressListener;

    private int lineNumber = 0;
    private int lineStart = 0;


    /**
     * Split off the first token or empty string if none left on line.  The index will be updated
     * so that the reader is ready to split of the next token.
     *
     * @return the first token or empty string if none left on line.
     */
    protected String chompToken() {

      // advance past any whitespace
      while (isWhitespace(s.charAt(index)))        {
        // Callers must ensure index < length before calling, because charAt is read before any
        // bounds check.
        index++;
        if (index == length) // reached end of data without finding token
          return "";
      }

      // find index after token
      int newIndex = index;
      while (newIndex < length && !isWhitespace(s.charAt(newIndex)))
        newIndex++;
      String token = s.substring(index, newIndex);

      if (index < length - newlineString.length()
              && s.substring(index, index + newlineString.length())
              .equalsIgnoreCase(newlineString)) {
          index = newIndex; // advance previous index to index after token
          return token; // return token
      }

      index = newIndex; // advance previous index to index after token

      // advance past trailing whitespace
      while (index < length && isWhitespace(s.charAt(index))) {
          index++;
      }

      return token;
  }


  /**
   * Is the given character whitespace?
   *
   * @param c a character to test.
   * @return true if character is whitespace.
   */
  protected boolean isWhitespace(char c)
  {
      // Only characters of the detected newline string count, so with "\n" a '\r' is not
      // whitespace.
      return c == ' ' || c == '\t'
              || newlineString.indexOf(c) != -1;
  }


}
