/*
 * Turns text at a cursor position into a value of type E, or fails with ParsingFailedException.
 */
package unnamed;

import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;
import com.nordedex.plugins.batchRename.parsing.implementations.TextCursor;

public interface Parser<E> {

    public E parse(TextCursor cursor) throws ParsingFailedException;

}
