/*
 * Holds the fixed build timestamp and beta flag, plus a user-root preference for showing the
 * version in the title. The build year is parsed from the timestamp through a shared formatter
 * guarded by a lock.
 */
package com.nordedex.geneious.common;

import com.nordedex.utilities.FilePreferencesFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

public class BuildInfo {

    public static final String BUILD_DATE = "2026-11-30 14:31";

    private static final DateFormat BUILD_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static boolean isBetaBuild() {
        return false;
    }

    public static Date parseBuildDate() throws ParseException {
        // SimpleDateFormat is not thread safe
        synchronized (BUILD_DATE_FORMAT) {
            return BUILD_DATE_FORMAT.parse(BUILD_DATE);
        }
    }

    public static int getBuildYear() {
        // Fallback used only if parsing the build date fails.
        int year = Calendar.getInstance().get(Calendar.YEAR);

        try {
            // The formatter reads the string in the JVM default zone, and the year is then taken
            // in Pacific/Auckland, so both zones affect the result.
            year = parseBuildDate().toInstant().atZone(ZoneId.of("Pacific/Auckland")).getYear();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return year;
    }

    private BuildInfo() {
    }
    
    public static void setShowVersionInTitle(boolean showVersionInTitle) {
        FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.userRoot().putBoolean("geneious.showVersionInTitle", showVersionInTitle);
    }

    public static boolean isShowVersionInTitle() {
        // Returns false when the key has never been stored.
        return FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.userRoot().getBoolean("geneious.showVersionInTitle", false);
    }
}
