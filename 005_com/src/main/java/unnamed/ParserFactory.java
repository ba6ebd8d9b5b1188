package unnamed;

/**
 * Provides a way to interact with different batch rename parsers.
 */
public interface ParserFactory<E> {

    /**
     * Varargs, so a call with no codes passes an empty array, never null.
     */
    E create(String... ignoredAnnotationCodes);
    Parser<?>[] getParsers();

}
