/*
 * A Swing DocumentFilter that sends inserts and removals through replace. replace builds the full
 * text the document would hold after the edit and checks every character before passing the edit
 * to the bypass. A character other than tab, newline, carriage return or code 32 to 255 throws
 * BadLocationException at the edit start, leaving the document unchanged.
 */
package com.nordedex.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * Rejects edits that would leave characters outside the Latin-1 range in the document,
 * other than tabs and line breaks.
 */
class CharacterValidatingFilter extends DocumentFilter {

  /**
   * Holds the last character of the most recently accepted full text, or 0 when that text was
   * empty.
   */
  int lastChar = 0;

  public CharacterValidatingFilter() {}

  @Override
  public void insertString( DocumentFilter.FilterBypass filterBypass, int i, String s, AttributeSet attributeSet ) throws BadLocationException {
    if( s == null ) {
      return;
    }
    replace( filterBypass, i, 0, s, attributeSet );
  }

  @Override
  public void remove(DocumentFilter.FilterBypass filterBypass, int i, int i1) throws BadLocationException {
    // Removals are checked too, against the shortened text.
    replace(filterBypass, i, i1, "", null);
  }

  @Override
  public void replace(DocumentFilter.FilterBypass filterBypass, int start, int numChars, String replacementString, AttributeSet attributeSet) throws BadLocationException {

    Document doc = filterBypass.getDocument();
    int length = doc.getLength();
    String oldText = doc.getText(0, length);

    String pre = oldText.substring(0, start);
    String post = oldText.substring(start + numChars, length);
    String newText = pre + (replacementString == null ? "" : replacementString) + post;

    // Validation runs before the bypass call, so a rejected edit never reaches the document.
    lastChar = validateText( newText, start );
    
    filterBypass.replace(start, numChars, replacementString, attributeSet);
  }

  private int validateText( String text, int pos ) throws BadLocationException {
    int lastChar = 0;
    // The whole resulting text is scanned, so one character out of range blocks every later edit
    // until it is removed.
    for( char c : text.toCharArray() ) {
      if( ( c == '\t'
            || c == '\n'
            || c == '\r'
            || ( c >= ' ' && c <= 255 ) ) ) {
        lastChar = c;
        continue;
      }
      throw new BadLocationException( text, pos );
    }
    return lastChar;
  }


}
