package com.nordedex.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class provides utility functions for dealing with dates.
 * 
 */
public class DateUtils 
{
    /**
     * Parses the <code>String</code> specified by <code>source</code>
     * and returns the result as a <code>Date</code> object. Null
     * is returned if <code>source</code> cannot be parsed.
     */
    public static Date parse( String source )
    {
        // Patterns are tried in order and the first that parses wins. The formatters are shared,
        // and SimpleDateFormat is not thread-safe, so concurrent calls need outside locking.
        for (SimpleDateFormat sdf : formats) {
            try {
                return sdf.parse(source);
            } catch (ParseException e) {

            }
        }
        return null;
    }
    
    private static SimpleDateFormat[] formats = new SimpleDateFormat[]
    {
        new SimpleDateFormat( "yyyy-MM-dd"),
        new SimpleDateFormat("yyyy/MM/dd")
    };
}
