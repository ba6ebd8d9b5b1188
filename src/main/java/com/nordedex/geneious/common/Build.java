/*
 * Holds two fixed timestamp strings and parses them into Date objects on demand through one shared
 * formatter.
 */
package com.nordedex.geneious.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Build {

    public static final String dateString = "2010-03-04 10:01";
    public static final String majorReleaseDateString = "2009-10-29 14:32";

    /**
     * Pattern is year-month-day hour:minute, read in the default time zone.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     *
     * @return the date of the build
     * @throws java.text.ParseException if the build date string can't be parsed
     */
    public static Date date() throws ParseException {
        // SimpleDateFormat is not thread-safe, so both parse methods lock on the shared instance.
        synchronized (dateFormat) {
            return dateFormat.parse(dateString);
        }
    }

    public static Date majorReleaseDate() throws ParseException {
        synchronized (dateFormat) {
            return dateFormat.parse(majorReleaseDateString);
        }
    }

    private Build() {
    }
}
