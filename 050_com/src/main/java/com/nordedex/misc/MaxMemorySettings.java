/*
 * Reads and writes the JVM maximum heap (-Xmx) setting in the vmoptions file the launcher uses,
 * and checks a candidate size by starting a short-lived java process with it. On the Mac the file
 * is the Info.plist two directories up, and only the <string> body under the VMOptions key for the
 * VM's bitness is read or rewritten. Elsewhere the whole file named by the vmoptions config is
 * used. readMaxMemory and setMaxMemory both resolve the file through getVmOptionsFile, and a
 * successful write also stores the value in a preferences node. validateMemorySettings first
 * rejects an -Xms above the candidate, then runs "java -version" with the swapped -Xmx and counts
 * a printed version line as success.
 */
package com.nordedex.misc;

import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.versioncheck.VersionChecker;
import com.nordedex.iseek.application.vmoptions.VmOptionsConfig;
import com.nordedex.iseek.application.vmoptions.VmOptionsLocation;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtilities;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.RuntimeUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import jebl.util.Cancelable;

public class MaxMemorySettings {
    /**
     * Relative path, so it resolves against the process's working directory, two levels up.
     */
    private static final File INFO_PLIST_FILE = new File(".." + File.separator + ".." + File.separator, "Info.plist");
    public static final int DEFAULT_MEMORY_MB = 1000;
    public static final int MIN_MEMORY_MB = 256;

    private static final String CMS_GC_OPTION = "-XX:+UseConcMarkSweepGC";
    /**
     * Gets a "64" suffix when VersionChecker.isVariant() is true, so the two variants keep
     * separate stored values.
     */
    public static final String PREFERENCES_KEY = "maxMemory" + (VersionChecker.isVariant()?"64":"");
    /**
     * Requires a unit letter, so "-Xmx2g" matches but a bare "-Xmx2048" does not.
     */
    final static Pattern MAX_MEMORY_PATTERN = Pattern.compile("-Xmx[0-9]+(M|m|G|g)");

    /**
     * @throws  com.nordedex.misc.MaxMemorySettings.MaxMemoryReadException if anything goes wrong.
     * @return the maximum heap size set in the vm text file that is being used in MB.
     */
    public static int readMaxMemory() throws MaxMemoryReadException {
        // On non-Mac systems this can be null, so file stays null and control falls through to the
        // final throw, whose exception then carries a null file.
        VmOptionsLocation location = getVmOptionsFile();
        File file = location == null ? null : location.file;
        if(file != null && file.exists()) {
            if(!file.canRead()) {
                throw new MaxMemoryReadException(file, "Unable to read memory file");
            }
            String plistText;
            try {
                plistText = FileUtilities.getTextFromFile(file);
                // The plist holds separate option strings per architecture, so narrowing to the
                // matching section keeps the other architecture's -Xmx from being picked up.
                if(SystemUtilities.isMac()) {
                    plistText = extractVmOptionsSection(plistText, SystemUtilities.is64BitVM());
                }
            } catch (IOException e) {
                throw new MaxMemoryReadException(file, "Error whilst reading memory file", e);
            }
            return parseMaxMemory(file, plistText);
        }
        throw new MaxMemoryReadException(file, "No memory file found!");
    }

    /**
     * Only the first match counts: "-Xms512m -Xmx2G" yields "-Xmx2G", giving 2048. The regex
     * admits only digits, so a NumberFormatException here means the number is too large for an
     * int.
     */
    static int parseMaxMemory(File file, String plistText) throws MaxMemoryReadException{
        Matcher matcher = MAX_MEMORY_PATTERN.matcher(plistText);
        if(!matcher.find()) {
            throw new MaxMemoryReadException(file, "No valid -Xmx line found");
        }
        String memorySetting = matcher.group();
        try {
            return MemoryArguments.parseMemoryArgMb(memorySetting);
        } catch (NumberFormatException e) {
            throw new MaxMemoryReadException(file, "Error parsing memory amount as an integer", e);
        }
    }

    /**
     * Keeps the file being read when the failure happened, for callers to report; null when no
     * location was resolved.
     */
    public static class MaxMemoryReadException extends Exception {
        private final File file;

        public MaxMemoryReadException(@Nullable File file, String message) {
            super(message);
            this.file = file;
        }

        public MaxMemoryReadException(@Nullable File file, String message, Throwable cause){
            super(message, cause);
            this.file = file;
        }

        @Nullable
        public File getFile() {
            return file;
        }
    }

    /**
     * 
     * @param megaBytes the number of megabytes to set as the maximum heap size
     * @return A description of why this setting was not made, or null if successful, if successful the 
     * setting will be saved in both the applications preferences and the plist file
     */
    public static String setMaxMemory(int megaBytes) {
        VmOptionsLocation location = getVmOptionsFile();
        if(location == null) {
            return "This configuration of Geneious isn't set up with a vmoptions file to use, or else it couldn't be read";
        }
        // A location that is not in use is only read from, so writing is refused rather than
        // changing a file the launcher ignores.
        if(!location.inUse) {
            return "The file we're configured to read vmoptions from shouldn't be written to, so we can't change max memory";
        }
        return writeMaxMemory(location.file, megaBytes);
    }

    /**
     * Reports failure as a user-facing string and returns null on success instead of throwing.
     * Every failure message except the generic I/O one gets the Windows administrator hint
     * appended.
     */
    static String writeMaxMemory(File file, int megaBytes) {
        String extraDetails = SystemUtilities.isWindows() ? "\nIf you are using Windows Vista or later you must run Geneious as an administrator to change the maximum memory (right click on Geneious and choose \"Run as administrator\")." : "";
        if(!file.exists()) {
            return "The file " + file.getAbsolutePath() + " could not be found" + extraDetails;
        }

        if(!file.canWrite()) {
            return "You do not have permission to modify the file " + file.getAbsolutePath() + extraDetails;
        }
        if(!file.canWrite()) {
            return "You do not have permission to modify the file " + file.getAbsolutePath() + extraDetails;
        }

        try {
            String text = FileUtilities.getTextFromFile(file);
            // On the Mac only the VMOptions <string> body is rewritten; on other systems the
            // interval spans the whole text.
            Interval region;
            if(SystemUtilities.isMac()) {
                region = findVmOptionsInterval(text, SystemUtilities.is64BitVM());
            } else {
                region = new Interval(0, text.length());
            }
            String regionText = text.substring(region.getFrom(), region.getToExclusive());
            String newRegionText = replaceMaxMemory(regionText, megaBytes);
            // Text before and after the region is copied unchanged, so the rest of the plist keeps
            // its content.
            String newText = text.substring(0, region.getFrom()) + newRegionText + text.substring(region.getToExclusive());
            // FileWriter truncates the file and writes the whole new text.
            FileWriter writer = new FileWriter(file);
            writer.write(newText);
            writer.close();
        } catch(FileNotFoundException ex) {
            ex.printStackTrace();
            return "Could not modify file: " + file.getAbsolutePath() + extraDetails;
        } catch (IOException e) {
            e.printStackTrace();
            return "An error occurred while trying to modify the memory settings:\n" + e.getMessage();
        }

        // if we've made it this far then everything's fine

        getPreferences().put(PREFERENCES_KEY, megaBytes + "");

        // The preference is written only after the file write succeeded, so a failed write leaves
        // the stored value as it was.
        return null;
    }

    /**
     * Removes any CMS GC option line first, whether it follows "\r\n" or "\n", then rewrites every
     * "-Xmx<digits>M". In the variant the option is re-added on a new line after the new -Xmx, so
     * removing it first prevents duplicates. Example: "-Xmx1000M" with 2000 gives "-Xmx2000M".
     * Only an uppercase M suffix is replaced, so "-Xmx1000m" or "-Xmx2G" stay as they are.
     */
    static String replaceMaxMemory(String regionText, int megaBytes) {
        String replacement = megaBytes + "M";
        if(VersionChecker.isVariant()) {
            replacement += System.getProperty("line.separator") + CMS_GC_OPTION;
        }
        return
                regionText.replace("\r\n" + CMS_GC_OPTION + "", "")
                        .replace("\n" + CMS_GC_OPTION + "", "")
                        .replaceAll("-Xmx\\d+M", "-Xmx" + replacement);
    }

    static String extractVmOptionsSection(String plistText, boolean is64BitVM) {
        Interval interval = findVmOptionsInterval(plistText, is64BitVM);
        return plistText.substring(interval.getFrom(), interval.getToExclusive());
    }

    /**
     * Locates the key element, then the first <string> after it, and ends the interval at the next
     * </string>. If the key is missing, the inner indexOf returns -1, which String.indexOf treats
     * as 0, so the first <string> in the document is used.
     */
    private static Interval findVmOptionsInterval(String infoPlistText, boolean is64BitVM) {
        String vmOptionsKey = is64BitVM ? "VMOptions.x86_64" : "VMOptions.i386";
        String openTag = "<string>";
        String closeTag = "</string>";

        int openTagIndex = infoPlistText.indexOf(openTag, infoPlistText.indexOf("<key>"+ vmOptionsKey + "</key>"))+openTag.length();
        return new Interval(openTagIndex, infoPlistText.indexOf(closeTag, openTagIndex));
    }

    public static Preferences getPreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(MaxMemorySettings.class).node("memorySettings");
    }

    @Nullable
    public static VmOptionsLocation getVmOptionsFile() {
        // The Mac always yields the plist marked in use; callers check whether it exists.
        if(SystemUtilities.isMac()) {
            File file = INFO_PLIST_FILE;
            return new VmOptionsLocation(file, true);
        }
        VmOptionsConfig config = VmOptionsUtilities.readVmOptions();
        return config == null ? null : config.location;
    }



    /**
     * Uses the current process's memory arguments as the base that testMemory is swapped into.
     */
    public static void validateMemory(int testMemory) throws MemoryTestFailedBaseException {
        validateMemorySettings(testMemory, RuntimeUtilities.getMemoryArguments());
    }

    public static void validateMemorySettings(int testMemory, List<String> memoryArgs) throws MemoryTestFailedBaseException {

        // Runs before any process is started, so an impossible -Xms/-Xmx pair fails without a
        // launch.
        checkXmsNotLargerThanXmx(testMemory, memoryArgs);

        List<String> mockLaunchArgs = replaceMaxMemoryArg(testMemory, memoryArgs);


        IOException attemptAtError = null;
        // The java executable is derived from the boot library path. A path ending in "bin" uses
        // java.exe there, a path ending in "Libraries" uses the sibling Commands directory, and
        // any other path is cut after "/jre/" and gets "bin/java" appended. Example:
        // "/opt/x/jre/lib/amd64" gives "/opt/x/jre/bin/java".
        String javaLocation = System.getProperties().getProperty("sun.boot.library.path");
        try {
            if(javaLocation.endsWith("bin")) { //windows runs under the bin directory
                runMemoryTestVm (new File(javaLocation, "java.exe").getCanonicalPath(), mockLaunchArgs);
            } else if(javaLocation.endsWith("Libraries")) {
                String vmPath = javaLocation + File.separator + ".." + File.separator + "Commands";
                runMemoryTestVm(new File(vmPath, "java").getCanonicalPath(), mockLaunchArgs);
            } else {
				String jreFolderEnd = File.separator + "jre" + File.separator;
				runMemoryTestVm(javaLocation.substring(0, javaLocation.indexOf(jreFolderEnd) + jreFolderEnd.length()) + "bin" + File.separator + "java", mockLaunchArgs);
            }
        } catch(IOException ex) {
            attemptAtError = ex;
        }
        // The only IOException in the try comes from getCanonicalPath, so the PATH lookup of plain
        // "java" runs only when resolving the canonical path failed.
        if(attemptAtError != null) {
            runMemoryTestVm("java", mockLaunchArgs);
        }
    }

    /**
     * No -Xms means nothing to compare. With -Xms1000M and testMemory 512, this throws.
     */
    private static void checkXmsNotLargerThanXmx(int testMemory, List<String> memoryArgs) throws XmsLargerThanXmxException {
        Integer minMemory = MemoryArguments.findMinMemory(memoryArgs);
        if(minMemory == null) {
            return;
        }
        if(minMemory > testMemory) {
            throw new XmsLargerThanXmxException(minMemory, testMemory);
        }
    }

    static void runMemoryTestVm(String javaProgram, List<String> memoryParameters) throws MemoryTestFailedBaseException {
        try {
            List<String> args = new ArrayList<String>();
            args.add(javaProgram);
            args.addAll(memoryParameters);
            args.add("-version");

            // Starts out failed and is cleared only when an output line contains "java version",
            // in any case. A VM that cannot reserve the heap prints an error instead and leaves
            // the failure set.
            final AtomicReference<MemoryTestFailedBaseException> failure = new AtomicReference<MemoryTestFailedBaseException>(
                    new TestVmDidNotSucceedException());
            // Set by the watchdog thread below after 3 seconds and read by Execution through the
            // Cancelable, so a hung test VM is stopped. A run cancelled before printing its
            // version stays a failure.
            final AtomicBoolean canceled = new AtomicBoolean();
            Cancelable canceler = new Cancelable() {
                public boolean isCanceled() {
                    return canceled.get();
                }
            };
            Execution.OutputListener listener = new Execution.OutputListener() {
                public void stdoutWritten(String text) {
                    System.out.println("memtestout: " + text);
                    checkForJavaVersion(text);
                }

                public void stderrWritten(String text) {
                    System.out.println("memtesterr: " + text);
                    checkForJavaVersion(text);
                }

                private void checkForJavaVersion(String text) {
                    if(text.toLowerCase().contains("java version")) {
                        failure.set(null);
                    }
                }
            };

            System.out.println(
                    "memtestargs: max memory=" + MemoryArguments.findMaxMemory(args) + "M overall parameters=" + StringUtilities.join(" ", args));
            Execution exe = new Execution(args.toArray(new String[args.size()]), canceler, listener, null, false);
            new Thread() {
                public void run() {
                    ThreadUtilities.sleep(3000);
                    canceled.set(true);
                }
            }.start();
            exe.execute();
            // Read after execute returns; any version line seen by then has cleared it.
            MemoryTestFailedBaseException memoryTestFailedBaseException = failure.get();
            if(memoryTestFailedBaseException != null) {
                throw memoryTestFailedBaseException;
            }
        } catch (IOException e) {
            // Wraps launch and interrupt errors so callers only deal with
            // MemoryTestFailedBaseException subtypes.
            throw new ExceptionWhilstTestingMemoryException(e);
        } catch (InterruptedException e) {
            throw new ExceptionWhilstTestingMemoryException(e);
        }
    }

    /**
     * Works on a copy and replaces the first -Xmx in place through the iterator, keeping its
     * position; without one, the new argument is appended. Example: ["-Xms256M","-Xmx1000M"] with
     * 2000 gives ["-Xms256M","-Xmx2000M"].
     */
    public static List<String> replaceMaxMemoryArg(int maxMemoryMB, List<String> vmOptions) {
        List<String> newOptions = new ArrayList<String>(vmOptions);

        ListIterator<String> iterator = MemoryArguments.findMaxMemoryArgIterator(newOptions);
        String maxMemArg = MemoryArguments.formatMaxMemoryArg(maxMemoryMB);
        if(iterator != null) {
            iterator.remove();
            iterator.add(maxMemArg);
        }
        else {
            newOptions.add(maxMemArg);
        }
        return newOptions;
    }



    /**
     * Common base for memory-test failures; findSafeMaxMemory treats TestVmDidNotSucceedException
     * as "does not fit" and every other subtype as an error.
     */
    public static abstract class MemoryTestFailedBaseException extends Exception {
        public MemoryTestFailedBaseException(Throwable e) {
            super(e);
        }

        public MemoryTestFailedBaseException(String message) {
            super(message);
            // Checked after super because the super call must come first; an empty message is
            // rejected so every reported failure has text.
            if(message.isEmpty()) {
                throw new IllegalArgumentException("Cannot throw this exception without a message!");
            }
        }
    }

    public static class ExceptionWhilstTestingMemoryException extends MemoryTestFailedBaseException {
        public ExceptionWhilstTestingMemoryException(Throwable e) {
            super(e);
        }
    }

    public static class TestVmDidNotSucceedException extends MemoryTestFailedBaseException {
        public TestVmDidNotSucceedException() {
            super("Could not validate memory setting; Geneious would not be able start up with these settings.");
        }
    }

    public static class InvalidParametersException extends MemoryTestFailedBaseException {

        public InvalidParametersException(String message) {
            super(message);
        }
    }

    /**
     * Classed as invalid parameters rather than a failed launch, because it is detected before any
     * VM is started.
     */
    public static class XmsLargerThanXmxException extends InvalidParametersException {

        public XmsLargerThanXmxException(int minMem, int maxMem) {
            super("Max memory setting (" + maxMem + "M) smaller than min memory (" + minMem + "M). The jvm cannot start with these settings.");
        }
    }




}
