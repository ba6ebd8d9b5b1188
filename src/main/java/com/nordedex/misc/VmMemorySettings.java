/*
 * Reads and rewrites the JVM maximum heap (-Xmx) setting in a launcher options file. On Mac the
 * file is Info.plist two directories above the working directory; elsewhere it is a vmoptions file
 * in the working directory. getMaxMemory parses the number between -Xmx and the next M.
 * setMaxMemory strips any existing compressed-oops and CMS flags, rewrites -Xmx with the new value
 * and the chosen flags on following lines, saves the file, and then records the value in a
 * preferences node. testMaxMemory checks a proposed value by launching a child java process with
 * the same flags and watching, for up to three seconds, for usage text.
 */
package com.nordedex.misc;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.Upgrade;
import com.nordedex.utilities.FilePreferencesFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

public class VmMemorySettings {

    /**
     * Both paths are relative, so they resolve against the process working directory rather than
     * the install location.
     */
    private static final File macInfoPlist = new File(".." + File.separator + ".." + File.separator, "Info.plist");
    private static final File vmOptionsFile = new File("Geneious.current.vmoptions");

    /**
     * @return the current maximum memory in MB, or -1 if it cannot be read
     */
    public static int getMaxMemory() {
        // This local shadows the static field of the same name, so the platform choice in
        // getVmOptionsFile decides which file is read.
        File vmOptionsFile = getVmOptionsFile();
        if (!vmOptionsFile.exists()) {
            return -1;
        }
        if (!vmOptionsFile.canRead()) {
            return -1;
        }
        String vmOptions;
        try {
            vmOptions = FileUtilities.getTextFromFile(vmOptionsFile);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        // Takes the first -Xmx and the first M after it, e.g. "-Xms64M -Xmx2048M" gives temp
        // "2048M" and memoryString "2048".
        String temp = vmOptions.substring(vmOptions.indexOf("-Xmx") + 4, vmOptions.length());
        String memoryString = temp.substring(0, temp.indexOf("M"));
        try {
            return Integer.parseInt(memoryString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sets the maximum memory for the VM by modifying the appropriate file
     *
     * @param megaBytes the number of MB to allow
     * @param useCompressedOops whether to add -XX:+UseCompressedOops
     * @return null if successful, or an error message.
     */
    public static String setMaxMemory(int megaBytes, boolean useCompressedOops) {
        File vmOptionsFile = getVmOptionsFile();
        // The administrator hint is appended to the file-access error messages only on Windows.
        String windowsSpecificMessage = SystemUtilities.isWindows() ? "\nIf you are using Windows Vista or later you must run Geneious as an administrator to change the maximum memory (right click on Geneious and choose \"Run as administrator\")." : "";
        if (!vmOptionsFile.exists()) {
            return "The file " + vmOptionsFile.getAbsolutePath() + " could not be found" + windowsSpecificMessage;
        }
        if (!vmOptionsFile.canWrite()) {
            return "You do not have permission to modify the file " + vmOptionsFile.getAbsolutePath() + windowsSpecificMessage;
        }
        try {
            String vmOptions = FileUtilities.getTextFromFile(vmOptionsFile);
            String xmxOption = megaBytes + "M";
            // Both the CRLF and LF forms of each flag are removed so flags written by earlier
            // calls do not pile up; only flags that directly follow a line break are matched.
            String garbageCollector = "\r\n-XX:+UseCompressedOops";
            vmOptions = vmOptions.replace(garbageCollector, "");
            garbageCollector = "\n-XX:+UseCompressedOops";
            vmOptions = vmOptions.replace(garbageCollector, "");
            garbageCollector = "\r\n-XX:+UseConcMarkSweepGC";
            vmOptions = vmOptions.replace(garbageCollector, "");
            garbageCollector = "\n-XX:+UseConcMarkSweepGC";
            vmOptions = vmOptions.replace(garbageCollector, "");
                        // These flags are appended to the -Xmx replacement text, so each one lands
                        // on its own line right after the -Xmx line, using the platform line
                        // separator.
                        if (useCompressedOops) {
                xmxOption += System.getProperty("line.separator") + "-XX:+UseCompressedOops";
            }
                        if (Upgrade.is64BitVM()) {
                xmxOption += System.getProperty("line.separator") + "-XX:+UseConcMarkSweepGC";
            }
                        // For example, with 4000 MB, compressed oops on and a 64-bit VM,
                        // "-Xmx1024M" becomes "-Xmx4000M", then a line with
                        // -XX:+UseCompressedOops, then a line with -XX:+UseConcMarkSweepGC. Only
                        // digits followed by an uppercase M match, and every match is replaced.
                        vmOptions = vmOptions.replaceAll("-Xmx\\d+M", "-Xmx" + xmxOption);
            FileWriter writer = new FileWriter(vmOptionsFile);
            writer.write(vmOptions);
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "Could not modify file: " + vmOptionsFile.getAbsolutePath() + windowsSpecificMessage;
        } catch (IOException e) {
            e.printStackTrace();
            return "An error occurred while trying to modify the memory settings:\n" + e.getMessage();
        }

        // Only reached after the file was written. The key gets a "64" suffix on a 64-bit VM, so
        // 32-bit and 64-bit choices are stored under separate keys.
        getPreferences().put("maxMemory" + (Upgrade.is64BitVM() ? "64" : ""), megaBytes + "");

        getPreferences().putBoolean("useCompressedOops", useCompressedOops);
        return null;
    }

    /**
     * Each call returns the memorySettings child node, where setMaxMemory stores the maxMemory and
     * useCompressedOops keys.
     */
    public static Preferences getPreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(VmMemorySettings.class).node("memorySettings");
    }

    /**
     * @return the file that contains the VM options
     */
    public static File getVmOptionsFile() {
        File vmOptionsFile;
        if (SystemUtilities.isMac()) {
            vmOptionsFile = macInfoPlist;
        } else {
            vmOptionsFile = VmMemorySettings.vmOptionsFile;
        }
        return vmOptionsFile;
    }

    public enum TestResult {
        pass,
        fail,
        unknown
    }

    /**
     * Attempts to run a Java VM with the maximum memory settings given.  If we start outputting stuff that looks
     * like a usage statement, we consider that a pass
     *
     * @param maxMemInMegaBytes the number of megabytes to try to allocate
     * @param useCompressedOops whether to add -XX:+UseCompressedOops
     * @return pass, fail (e.g. the VM quit), or unknown
     */
    public static TestResult testMaxMemory(int maxMemInMegaBytes, boolean useCompressedOops) {
        TestResult testResult;
                // The java launcher path is derived from the native library directory. If it ends
                // in bin, java.exe in that directory is used. If it ends in Libraries,
                // ../Commands/java is used. Otherwise the path is cut just after "jre" and
                // bin/java is appended.
                String bootPath = System.getProperties().getProperty("sun.boot.library.path");
        try {
            if (bootPath.endsWith("bin")) {
                testResult = runMemoryTest(maxMemInMegaBytes, new File(bootPath, "java.exe").getCanonicalPath(), useCompressedOops);
            } else if (bootPath.endsWith("Libraries")) {
                testResult = runMemoryTest(maxMemInMegaBytes, new File(bootPath + File.separator + ".." + File.separator + "Commands", "java").getCanonicalPath(), useCompressedOops);
            } else {
                testResult = runMemoryTest(maxMemInMegaBytes, bootPath.substring(0, bootPath.indexOf("jre") + "jre".length()) + File.separator + "bin" + File.separator + "java", useCompressedOops);
            }
        } catch (IOException e) {
            testResult = TestResult.unknown;
        }
        // An unknown result, from a path error or from the three-second timeout, triggers one
        // retry with plain "java", resolved through the system search path.
        if (testResult == TestResult.unknown) {
            testResult = runMemoryTest(maxMemInMegaBytes, "java", useCompressedOops);
        }
        return testResult;
    }

    private static TestResult runMemoryTest(int realMemoryExpected, String javaCommand, boolean useCompressedOops) {
        // request 200 MB more than the memory expected to be usable
        int maxMemInMegaBytes = realMemoryExpected + 200;
        try {
            List<String> params = new ArrayList<String>();
            params.add(javaCommand);
            params.add("-Xmx" + maxMemInMegaBytes + "M");
            if (useCompressedOops) {
                params.add("-XX:+UseCompressedOops");
            }
            // The child gets the same flags setMaxMemory would write, so the test matches what the
            // next launch will use.
            if (Upgrade.is64BitVM()) {
                params.add("-XX:+UseConcMarkSweepGC");
            }
                        // On Mac, -d64 or -d32 makes the child use the same data model as the
                        // running VM.
                        if (SystemUtilities.isMac()) {
                if (Upgrade.is64BitVM()) {
                    params.add("-d64");
                } else {
                    params.add("-d32");
                }
            }

            Logs.info("running " + StringUtilities.join(" ^_^ ", params));
            // No class is given, so a VM that can reserve the heap prints its usage text. Only
            // standard output is read; error output is not consumed.
            final Process process = Runtime.getRuntime().exec(params.toArray(new String[params.size()]));
            // Starts as fail, so output that ends without a usage line before the watchdog fires
            // counts as a failure.
            final AtomicReference<TestResult> result = new AtomicReference<TestResult>(TestResult.fail);
            // Watchdog: after three seconds it marks the result unknown and kills the process,
            // which closes the stream and ends the read loop. It still runs after an early return.
            new Thread() {
                public void run() {
                    ThreadUtilities.sleep(3000);
                    result.set(TestResult.unknown);
                    process.destroy();
                }
            }.start();
            BufferedReader epsd = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (true) {
                String outString = epsd.readLine();
                if (outString == null) {
                    break;
                }
                Logs.info("outString = " + outString);
                // Case-insensitive, so both "Usage:" and "usage:" pass.
                if (outString.toLowerCase().contains("usage:")) {
                    return TestResult.pass;
                }
            }
            return result.get();
        } catch (IOException ioe) {
            Logs.info("oh noes");
            ioe.printStackTrace();
            return TestResult.unknown;
        }
    }

    /**
     * @param megabytes the proposed maximum memory
     * @return true on a 64-bit Java 6 or later VM when megabytes is at most 32600
     */
    public static boolean supportsMaxMemory(int megabytes) {
        // For example, 32600 on a 64-bit Java 6 VM gives true, 32601 gives false, and any value on
        // a 32-bit VM gives false.
        return Upgrade.is64BitVM() && SystemUtilities.isJava6OrLater() && megabytes <= 32600;
    }
}
