/*
 * Reads and rewrites the JVM maximum heap setting (-Xmx) in a launcher options file. On Mac that
 * file is an Info.plist two directories above the working directory, and only the VM options
 * string inside it is touched; on other platforms it is a plain vmoptions file in the working
 * directory. Writing replaces the -Xmx value, re-adds the compressed-oops and CMS collector flags,
 * then records the value in a preferences node. testMaxMemory checks whether a JVM will start with
 * a given heap by launching a java executable and watching its output for up to 3 seconds. main
 * raises the heap step by step until a probe stops passing.
 */
package com.nordedex.misc;

import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ApplicationPlatform;
import com.nordedex.utilities.FilePreferencesFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import jebl.util.Cancelable;

import unnamed.Log;

public class MaxMemorySettings {
    /**
     * Relative to the working directory; getVMOptionsFile returns it only on Mac.
     */
    private static final File infoPlistFile = new File(".." + File.separator + ".." + File.separator, "Info.plist");
    /**
     * Relative to the working directory; getVMOptionsFile returns it on every platform except Mac.
     */
    private static final File vmOptionsFile = new File("Geneious.in.use.vmoptions");

    public static final int memoryStepMb = 1000;

    public static final int minMemoryMb = 256;
    private static final String compressedOopsFlag = "-XX:+UseCompressedOops";
    private static final String concMarkSweepFlag = "-XX:+UseConcMarkSweepGC";
    /**
     * Gets a "64" suffix on 64-bit platforms ("maxMemory64"), so 32-bit and 64-bit values are
     * stored under different keys.
     */
    public static final String maxMemoryKey = "maxMemory"+(ApplicationPlatform.is64Bit()?"64":"");

    /**
     * Returns the -Xmx value in megabytes, or -1 when the file is missing or unreadable, reading
     * fails, or the number does not parse. On Mac only the plist's VM options string for the
     * running VM's architecture is searched.
     */
    public static int readMaxMemory() {
        File vmOptionsFile = getVMOptionsFile();
        if(!vmOptionsFile.exists()) {
            return -1;
        }
        if(!vmOptionsFile.canRead()) {
            return -1;
        }
        String contents;
        try {
            contents = FileUtilities.getTextFromFile(vmOptionsFile);
            if(SystemUtilities.isMac()) {
                contents = extractVMOptions(contents, SystemUtilities.is64BitVM());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        // Takes the text after the first "-Xmx" and keeps it up to the first "M": "-Xms64M
        // -Xmx1024M" gives "1024M", then "1024", then 1024.
        String s = contents.substring(contents.indexOf("-Xmx")+"-Xmx".length(), contents.length());
        String number = s.substring(0, s.indexOf("M"));
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     *
     * @param memoryMb memory to allocate
     * @param useCompressedPointers whether to use -XX:+UseCompressedOops
     * @return an error message, or null if the settings were updated
     */
    public static String updateMaxMemory(int memoryMb, boolean useCompressedPointers) {
        // Targets the platform's options file from getVMOptionsFile.
        return writeMaxMemory(getVMOptionsFile(), memoryMb, useCompressedPointers);
    }

    /**
     * Returns a message to show the user, or null on success. On Mac only the VM options string is
     * replaced and the rest of the plist is copied around it unchanged.
     */
    static String writeMaxMemory(File file, int memory, boolean useCompressedPointers) {
        // On Windows this hint is appended to each error message.
        String adminHint = SystemUtilities.isWindows() ? "\nIf you are using Windows Vista or later you must run Geneious as an administrator to change the maximum memory (right click on Geneious and choose \"Run as administrator\")." : "";
        if(!file.exists()) {
            return "The file " + file.getAbsolutePath() + " could not be found" + adminHint;
        }
        if(!file.canWrite()) {
            return "You do not have permission to modify the file " + file.getAbsolutePath() + adminHint;
        }
        try {
            String contents = FileUtilities.getTextFromFile(file);

            Interval vmOptionsInterval;
            if(SystemUtilities.isMac()) {
                vmOptionsInterval = findVMOptionsInterval(contents, SystemUtilities.is64BitVM());
            } else {
                vmOptionsInterval = new Interval(0, contents.length());
            }
            String vmOptionsDocument = contents.substring(vmOptionsInterval.getFrom(), vmOptionsInterval.getToExclusive());

            String newVmOptions = replaceMemoryOptions(vmOptionsDocument, memory, useCompressedPointers);
            // Splices the file back together as prefix, new options, suffix; on non-Mac platforms
            // the prefix and suffix are empty.
            String newContents = contents.substring(0, vmOptionsInterval.getFrom()) + newVmOptions + contents.substring(vmOptionsInterval.getToExclusive());

            // Overwrites the whole file with the spliced text.
            FileWriter writer = new FileWriter(file);
            writer.write(newContents);
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "Could not modify file: " + file.getAbsolutePath() + adminHint;
        } catch (IOException e) {
            e.printStackTrace(); //Log: An unknown exception occurred, so printing stack trace to system.err
            return "An error occurred while trying to modify the memory settings:\n" + e.getMessage();
        }
        // Reached only after a successful write, so the preference holds the last value actually
        // written.
        memoryPreferences().put(maxMemoryKey, memory +"");
        return null;
    }

    /**
     * Drops every compressed-oops and CMS flag that follows a line break, then replaces each
     * "-Xmx<digits>M" with the new size plus the flags on new lines. With memory 2000, compressed
     * pointers on, a 64-bit platform and "\n" as separator, "-Xmx1000M\n-XX:+UseCompressedOops"
     * becomes "-Xmx1000M" and then "-Xmx2000M\n-XX:+UseCompressedOops\n-XX:+UseConcMarkSweepGC".
     * Removing the flags first stops repeated writes from duplicating them.
     */
    static String replaceMemoryOptions(String vmOptionsDocument, int memory, boolean useCompressedPointers) {
        String memoryString = memory + "M";
        if(useCompressedPointers) {
            memoryString += System.getProperty("line.separator") + compressedOopsFlag;
        }
        if(ApplicationPlatform.is64Bit()) {
            memoryString += System.getProperty("line.separator") + concMarkSweepFlag;
        }
        String result = vmOptionsDocument.replace("\r\n" + compressedOopsFlag, "").replace("\n" + compressedOopsFlag, "");
        result = result.replace("\r\n" + concMarkSweepFlag, "").replace("\n" + concMarkSweepFlag, "");
        // Matches only sizes written in whole megabytes with an uppercase M; if nothing matches,
        // the -Xmx value stays as it was.
        result = result.replaceAll("-Xmx\\d+M", "-Xmx" + memoryString);
        return result;
    }

    static String extractVMOptions(String plistContents, boolean x64) {
        Interval vmOptionsInterval = findVMOptionsInterval(plistContents, x64);
        return plistContents.substring(vmOptionsInterval.getFrom(), vmOptionsInterval.getToExclusive());
    }

    /**
     * Finds the first string value after the architecture's key. For
     * "<key>VMOptions.x86_64</key><string>-Xmx1000M</string>", start is the index just past
     * "<string>" and end is the index of "</string>", so the interval covers "-Xmx1000M".
     */
    private static Interval findVMOptionsInterval(String plistContents, boolean x64) {
        String vmOptionsKey = x64 ? "VMOptions.x86_64" : "VMOptions.i386";
        String textToFind = "<string>";
        int start = plistContents.indexOf(textToFind, plistContents.indexOf("<key>" + vmOptionsKey + "</key>"))+textToFind.length();
        int end = plistContents.indexOf("</string>", start);
        return new Interval(start,end);
    }

    /**
     * writeMaxMemory stores maxMemoryKey in this "memorySettings" node under the class's package
     * user node.
     */
    public static Preferences memoryPreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(MaxMemorySettings.class).node("memorySettings");
    }

    public static File getVMOptionsFile() {
        File result;
        if(SystemUtilities.isMac()) {
            result = infoPlistFile;
        } else {
            result = vmOptionsFile;
        }
        return result;
    }

    /**
     * pass means the probed JVM printed usage text, fail means it finished without doing so, and
     * unknown means it hit the 3-second limit or could not be run.
     */
    public enum TestResult {
        pass, fail, unknown
    }

    /**
     * Throws if readMaxMemory cannot read a current value. Locates a java executable from
     * sun.boot.library.path: a path ending in "bin" gives java.exe in that directory, one ending
     * in "Libraries" gives ../Commands/java, and any other path is cut after its "/jre/" segment
     * with "bin/java" added. An unknown result, including an IOException, leads to one retry with
     * plain "java".
     */
    public static TestResult testMaxMemory(int memory, boolean useCompressedPointers) {
        if(readMaxMemory() == -1) {
            throw new IllegalArgumentException("changing max memory is not supported");
        }
        String bootLibPath = System.getProperties().getProperty("sun.boot.library.path");
        TestResult result;
        try {
            if(bootLibPath.endsWith("bin")) {
                File javaExe = new File(bootLibPath, "java.exe");
                result = probeJavaMemory(memory, javaExe.getCanonicalPath(), useCompressedPointers);
            } else if(bootLibPath.endsWith("Libraries")) {
                File java = new File(bootLibPath + File.separator + ".." + File.separator + "Commands", "java");
                result = probeJavaMemory(memory, java.getCanonicalPath(), useCompressedPointers);
            } else {
                String javaDir = File.separator + "jre" + File.separator;
                // "/opt/jdk/jre/lib/amd64" is cut to "/opt/jdk/jre/", giving
                // "/opt/jdk/jre/bin/java".
                String path = bootLibPath.substring(0, bootLibPath.indexOf(javaDir) + javaDir.length());
                result = probeJavaMemory(memory, path + "bin" + File.separator + "java", useCompressedPointers);
            }
        } catch (IOException e) {
            result = TestResult.unknown;
        }
        if(result == TestResult.unknown) {
            result = probeJavaMemory(memory, "java", useCompressedPointers);
        }
        return result;
    }


    /**
     * Adds 200 MB of headroom, so 1000 is probed as -Xmx1200M. No main class is passed, so a JVM
     * that starts with these options prints its usage text and exits.
     */
    private static TestResult probeJavaMemory(int memory, String javaPath, boolean useCompressedPointers) {
        memory += 200;
        try {
            List<String> commandLine = new ArrayList<String>();
            commandLine.add(javaPath);
            commandLine.add("-Xmx" + memory + "M");
            if(useCompressedPointers) {
                commandLine.add(compressedOopsFlag);
            }
            if(ApplicationPlatform.is64Bit()) {
                commandLine.add(concMarkSweepFlag);
            }
            // On Mac, -d64 or -d32 selects the data model matching the running platform.
            if(SystemUtilities.isMac()) {
                if(ApplicationPlatform.is64Bit()) {
                    commandLine.add("-d64");
                } else {
                    commandLine.add("-d32");
                }
            }
            // Starts as fail, so a process that ends without printing usage text reports fail.
            final AtomicReference<TestResult> testResult = new AtomicReference<TestResult>(TestResult.fail);
            final AtomicBoolean cancelled = new AtomicBoolean();
            Cancelable canceller = new Cancelable() {
                @Override
                public boolean isCanceled() {
                    return cancelled.get();
                }
            };
            Execution.OutputListener outputListener = new Execution.OutputListener() {
                @Override
                public void stdoutWritten(String message) {
                    checkOutput(message);
                }

                @Override
                public void stderrWritten(String message) {
                    checkOutput(message);
                }
                private void checkOutput(String message) {
                    // Output on either stream counts, matched case-insensitively.
                    if(message.toLowerCase().contains("usage:")) {
                        testResult.set(TestResult.pass);
                    }
                }
            };
            Execution execution = new Execution(commandLine.toArray(new String[commandLine.size()]), canceller, outputListener, (String)null, false);
            // Watchdog: after 3 seconds it sets unknown and signals cancellation. If execute
            // returns sooner, the value read below is pass or fail; otherwise it is unknown.
            new Thread() {
                public void run() {
                    ThreadUtilities.sleep(3000);
                    testResult.set(TestResult.unknown);
                    cancelled.set(true);
                }
            }.start();
            execution.execute();
            return testResult.get();
        } catch (IOException e) {
            e.printStackTrace();
            return TestResult.unknown;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return TestResult.unknown;
        }
    }

    /**
     * Checks if the specified amount of memory will work.
     * @param memory amount of memory to test
     * @return true if we can specify the given amount of memory, false otherwise
     */
    public static boolean canUseMemory(int memory) {
        // Only a 64-bit platform on Java 6 or later qualifies, with at most 32600 MB.
        return ApplicationPlatform.is64Bit() &&  SystemUtilities.isJava6OrLater() && memory <= 32600;
    }
    
    /**
     * Probes from 900 MB in 10 MB steps until a probe does not pass or 9990 MB has been tried;
     * each probe can take up to 3 seconds.
     */
    public static void main(String[] args) {
        for(int m = 900; m < 10000; m += 10) {
            TestResult result = testMaxMemory(m, false);
            Log.print(""+m+"Mb: "+result);
            if(result != TestResult.pass) {
                break;
            }
        }
    }
}
