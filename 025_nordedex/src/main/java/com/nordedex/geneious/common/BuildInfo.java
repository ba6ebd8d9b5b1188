package com.nordedex.geneious.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Information about the build.
 */
public class BuildInfo {

    /**
     * Date and time of the build.
     */
    public static final String BUILD_DATE = "2018-01-24 08:29";

    /**
     * @return whether this build is a prerelease
     */
    public static boolean isPrerelease() {
        // Always false in this build.
        return false;
    }

    private static final DateFormat buildDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * @return the build date parsed into a {@link java.util.Date}
     */
    public static Date getBuildDate() throws ParseException {
        // SimpleDateFormat keeps mutable state, so parsing is synchronized on the shared instance.
        // BUILD_DATE is read in the default time zone.
        synchronized(buildDateFormat) {
            return buildDateFormat.parse(BUILD_DATE);
        }
    }

    private BuildInfo() {
    }
}
