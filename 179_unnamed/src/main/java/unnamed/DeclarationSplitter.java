package unnamed;

/**
 * Accumulates text line by line and splits it into a head and a tail part
 * at the point where a top-level parenthesised group closes.
 */
class DeclarationSplitter {
  private int parenDepth = 0;
  private int topLevelCount = 0;
  private boolean inQuotes = false;
  private StringBuilder head = new StringBuilder();
  private StringBuilder tail = null;
  private final boolean prefixMode;

  private static final String lineSeparator = System.getProperty("line.separator");

  DeclarationSplitter(boolean prefixMode) {
    this.prefixMode = prefixMode;
    if (!prefixMode) {
      tail = new StringBuilder();
    }
  }

  DeclarationParser.SourceParts toResult() {
    return new DeclarationParser.SourceParts(head.toString().trim(), tail.toString().trim());
  }

  /**
   * Feeds one piece of text; returns true once the closing parenthesis that
   * ends the collected part has been seen.
   */
  boolean consume(String text) {
    StringBuilder current = tail != null ? tail : head;
    int tupleStart = 0;
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch == '"') {
        // Quote state persists across calls, so parentheses inside a quoted string spanning lines
        // are ignored.
        inQuotes = !inQuotes;
        continue;
      }
      if (inQuotes) {
        continue;
      }
      if (ch == '(') {
        parenDepth++;
      } else if (ch == ')') {
        parenDepth--;
        if (parenDepth == 0) {
          if (!prefixMode) {
            if (current.length() != 0) {
              current.append(lineSeparator);
            }
            current.append(text.substring(0, i));
            // keep only what follows the "(CObList) " cast
            String assignment = current.toString();
            String prefix = "(CObList) ";
            // For "a = (CObList) b" the cast starts at 4, and adding its 10 characters gives 14,
            // leaving "b".
            int updated = assignment.indexOf(prefix) + prefix.length();
            tail = new StringBuilder(assignment.substring(updated));
            return true;
          }
          topLevelCount++;
          if (topLevelCount == 1) {
            // the first group ends the head; everything after goes to the tail
            current.append(text.substring(0, i + 1));
            tail = new StringBuilder();
            current = tail;
            // Makes the final append skip the head text of this line, which was already added.
            tupleStart = i + 1;
            // The tail is counted as already one level deep, so the next unmatched ')' brings
            // depth back to zero and ends it.
            parenDepth++;
          } else {
            current.append(lineSeparator).append(text.substring(0, i));
            return true;
          }
        }
      }
    }
    // A separator goes between collected lines, never before the first.
    if (current.length() != 0) {
      current.append(lineSeparator);
    }
    current.append(text.substring(tupleStart));
    return false;
  }
}
