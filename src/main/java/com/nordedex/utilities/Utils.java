/*
 * Static helpers shared across the program: platform detection, Swing event-thread checks and
 * scheduling, reading text, reversible escaping of names, the user data directory and its
 * single-instance lock, file copying, listing and deletion, heap checks, hashing and time wording.
 * Shared state is small: the preferences node prefs holds the data directory path and the one-time
 * migration flag, and the static lock fields hold the open lock between acquireApplicationLock and
 * releaseApplicationLock. The user data directory is resolved afresh on each call, so
 * getUserDataFile and the lock follow the latest stored path or the dataLocation system property.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.GeneiousUtils;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.RepaintManager;
import javax.swing.ToolTipManager;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class Utils {

    public enum Platform {MACOS, WINDOWS, LINUX, OTHER}

    /**
     * Both stay open after a successful acquireApplicationLock so the operating system keeps the
     * lock for the life of the process; releaseApplicationLock needs both set, so call it only
     * after acquiring returned true.
     */
    private static FileLock appLock = null;
    private static FileChannel lockChannel = null;

    public static Platform getPlatform() {
        String o = System.getProperty("os.name");
        // Checked by name prefix, so "Mac OS X" maps to MACOS and any unrecognised system name
        // falls through to OTHER.
        if (o.startsWith("Mac OS")) return Platform.MACOS;
        else if (o.startsWith("Windows")) return Platform.WINDOWS;
        else if (o.startsWith("Linux")) return Platform.LINUX;
        return Platform.OTHER;
    }

    public static void copyToClipboard(String s) {
        StringSelection stringSelection = new StringSelection(s);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
    }

    public static String elementToString(Element e) {
        XMLOutputter outputter = new XMLOutputter();
        return outputter.outputString(e);
    }

    private static final Runtime runtime = Runtime.getRuntime();

    public static boolean hasMemoryAvailable(long mb) {
        long limit = mb*1024*1024;

        long avail = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        if(avail > limit) return false;

        runtime.gc();

        avail = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        if(avail <= limit)
        {
            return true;
        }

        return false;
    }

    /**
     * Tells the user when less than bytesRequired of the heap is free to do what taskDescription
     * names, e.g. "sort these documents".
     *
     * @return true if memory is short and the task should not be run
     */
    public static boolean promptAboutInsufficientMemory(long bytesRequired, String taskDescription) {
        // Rounds the byte count up to whole megabytes before the check: 1 byte becomes 1 MB and
        // 1,048,577 bytes become 2 MB.
        if (!hasMemoryAvailable((bytesRequired + 1024 * 1024 - 1) / (1024 * 1024))) {
            return false;
        }
        GuiUtils.showMessage(null, "There is not enough memory available to " + taskDescription + ". Close some documents or give "
                + Program.name() + " more memory and try again.", "Not Enough Memory", JOptionPane.WARNING_MESSAGE);
        return true;
    }

    /**
     * @return the text of the class path resource, or null if there is none
     */
    public static String readResourceAsString(String name) {
        InputStream stream = Utils.class.getClassLoader().getResourceAsStream(name);
        return stream == null ? null : readTextStream(stream);
    }

    public static String readTextFileByPath(String path) {
        return readTextFile(new File(path));
    }

    public static String readTextStream(InputStream f) {
        try {
            // Decodes with the platform default charset; readLine drops "\r\n" or "\n" and a "\n"
            // is appended to every line, the last one included, so "a\r\nb" comes back as
            // "a\nb\n". Any read failure gives null instead of an exception.
            BufferedReader input =  new BufferedReader(new InputStreamReader(f));
            StringBuilder responseData = new StringBuilder();

            String line = null;
            while(( line = input.readLine()) != null){
                responseData.append(line).append("\n");
            }

            input.close();

            return responseData.toString();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public static String readTextFile(File f) {
        try {
            // Same line handling and null-on-failure as readTextStream, with FileReader also using
            // the platform default charset.
            BufferedReader input =  new BufferedReader(new FileReader(f));
            StringBuilder responseData = new StringBuilder();

            String line = null;
            while(( line = input.readLine()) != null){
                responseData.append(line).append("\n");
            }

            input.close();

            return responseData.toString();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Encodes a field name as an identifier, as {@link #encodeIdentifier(String)} does.
     */
    public static String encodeFieldName(String name) {
        return encodeIdentifier(name);
    }

    /**
     * Reverses {@link #encodeFieldName(String)}.
     */
    public static String decodeFieldName(String encoded) {
        return decodeIdentifier(encoded);
    }

    public static String encodeIdentifier(String s) {
        // Encoding runs in two layers: escapeFileNameChars first turns '_' into "_5F", so any
        // underscore left afterwards starts one of the codes below, and decodeIdentifier undoes
        // this layer last.
        String e = escapeFileNameChars(s);

        e = e.replaceAll("\\?", "_3F");
        e = e.replaceAll("`", "_60");
        e = e.replaceAll("\\!", "_69");
        e = e.replaceAll("@", "_40");
        e = e.replaceAll(";", "_3B");
        e = e.replaceAll(",", "_2C");
        e = e.replaceAll("\\(", "_98");
        e = e.replaceAll("\\)", "_97");

        e = e.replaceAll("\\{", "_7B");
        e = e.replaceAll("\\}", "_7D");
        e = e.replaceAll("\\[", "_5B");
        e = e.replaceAll("\\]", "_5D");
        e = e.replaceAll("\\|", "_7C");

        e = e.replaceAll("<", "_3C");
        e = e.replaceAll(">", "_3E");
        e = e.replaceAll("\"", "_22");
        e = e.replaceAll("'", "_96");
        e = e.replaceAll("=", "_3D");

        e = e.replaceAll(" ", "_20");
        e = e.replaceAll("#", "_23");
        e = e.replaceAll("\\*", "_99");
        e = e.replaceAll("&", "_26");
        e = e.replaceAll("\\^", "_5E");
        e = e.replaceAll("\\$", "_24");
        e = e.replaceAll("~", "_7E");

        // make sure it doesn't start with a non-word character
        e = e.replaceFirst("^\\W", "_00"); // including ascii zero char.

        return e;
    }

    public static String decodeIdentifier(String n) {
        n = n.replaceAll("_20", " ");
        n = n.replaceAll("_3F", "?");
        n = n.replaceAll("_69", "!");

        n = n.replaceAll("_23", "#");
        n = n.replaceAll("_26", "&");
        n = n.replaceAll("_22", "\"");

        n = n.replaceAll("_98", "(");
        n = n.replaceAll("_97", ")");

        n = n.replaceAll("_7B", "{");
        n = n.replaceAll("_7C", "|");
        n = n.replaceAll("_7D", "}");
        n = n.replaceAll("_5B", "[");
        n = n.replaceAll("_3B", ";");
        n = n.replaceAll("_5D", "]");
        n = n.replaceAll("_96", "'");
        n = n.replaceAll("_2C", ",");
        n = n.replaceAll("_3C", "<");
        n = n.replaceAll("_3E", ">");

        n = n.replaceAll("_99", "*");
        n = n.replaceAll("_24", "\\$");
        n = n.replaceAll("_5E", "^");
        n = n.replaceAll("_3D", "=");
        n = n.replaceAll("_40", "@");
        n = n.replaceAll("_60", "`");
        n = n.replaceAll("_7E", "~");

        // remove the marker added for a leading non-word character
        n = n.replaceFirst("_00", "");

        n = unescapeFileNameChars(n);

        return n;
    }

    public static String escapeFileNameChars(String s) {
        // '_' must be escaped before the other characters; done later, it would also rewrite the
        // underscores that the other codes introduce.
        String n = s.replaceAll("_","_5F");
        n = n.replaceAll("\\:", "_3a");
        n = n.replaceAll("%", "_25");
        n = n.replaceAll("\\+", "_2b");
        n = n.replaceAll("\\/", "_2f");
        n = n.replaceAll("\\\\", "_5c");

        return n;
    }

    public static String unescapeFileNameChars(String n) {
        // "_5F" goes back to '_' only at the end, so an escaped underscore such as "_5F3a" (from
        // input "_3a") is not first read as a ':' code.
        n = n.replaceAll("_3a", ":");
        n = n.replaceAll("_2b", "+");
        n = n.replaceAll("_25", "%");
        n = n.replaceAll("_2f", "/");
        n = n.replaceAll("_5c", "\\\\");
        n = n.replaceAll("_5F", "_");

        return n;
    }

    public static void assertEventDispatchThread() {
        if (!EventQueue.isDispatchThread()) {
            // The last frame is the bottom of the stack, the entry point of the current thread;
            // calls reached from JEditorPane or ImageFetcher threads pass, and Icons work off the
            // event thread only logs a warning.
            StackTraceElement[] stackTrace = new Throwable().getStackTrace();
            StackTraceElement elem = stackTrace[stackTrace.length-1];
            String className = elem.getClassName();
            if(className.contains("javax.swing.JEditorPane")) return;
            for(StackTraceElement e : stackTrace) {
                if(e.getClassName().contains("com.nordedex.geneious.publicapi.core.Icons")) {
                    Logs.logWarning("Icon resized in non-awt thread.");
                    return;
                }
            }
            if(className.contains("sun.awt.image.ImageFetcher")) return;
            throw new RuntimeException("AWT operations should be run in the dispatch thread. \n" +
                    "To fix this, surround code with SwingUtilities.invokeLater(new Runnable() {...}).\n\n");
        }
    }

    public static void assertIsDispatchThread() {
        assertEventDispatchThread();
    }

    /**
     * Throws if called on the event dispatch thread, for work that would block the user interface.
     */
    public static void assertIsNotDispatchThread() {
        if (EventQueue.isDispatchThread()) {
            throw new RuntimeException("This operation should not be run in the dispatch(Swing) thread");
        }
    }

    /**
     * Runs r on the event dispatch thread after the pending events, even when called from that thread.
     */
    public static void invokeLaterReal(Runnable r) {
        // Unlike runNowOrLater, this always queues, so r runs after the current event finishes
        // even when the caller is on the event thread.
        EventQueue.invokeLater(r);
    }

    /**
     * @return true when the program runs for performance tests, as the system property isPerformanceTesting=true says
     */
    public static boolean isPerformanceTesting() {
        return "true".equals(System.getProperty("isPerformanceTesting"));
    }

    private static boolean storeDocumentHistory = true;

    /**
     * @return whether document changes are recorded in each document's history
     */
    public static boolean isStoreDocumentHistory() {
        return storeDocumentHistory;
    }

    public static void setStoreDocumentHistory(boolean storeDocumentHistory) {
        Utils.storeDocumentHistory = storeDocumentHistory;
    }

    /**
     * @return the URL of s, which must be well formed
     */
    public static URL makeUrl(String s) {
        try {
            return new URL(s);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Malformed URL: " + s, e);
        }
    }

    public static void invokeLaterOffDispatchThread(Runnable r) {
        // Throws on the event thread, which makes callers who are already there use runNowOrLater
        // or invokeLaterReal.
        if(EventQueue.isDispatchThread()) throw new RuntimeException("invokeLater should not be called from the event dispatch(Swing) thread");
        EventQueue.invokeLater(r);
    }

    public static void runNowOrLater(Runnable r) {
        // On the event thread r runs synchronously before this returns; elsewhere it is queued and
        // this returns at once.
        if(EventQueue.isDispatchThread()) r.run();
        else EventQueue.invokeLater(r);
    }

    public static void invokeLater(Runnable r) {
        EventQueue.invokeLater(r);
    }

    /**
     * Runs r on the event dispatch thread after the events that the pending events queue in turn.
     */
    public static void invokeLaterLater(final Runnable r) {
        // The outer task queues r only when it runs, so r lands behind anything the currently
        // pending events add to the queue.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                EventQueue.invokeLater(r);
            }
        });
    }

    /**
     * Hides a tooltip still showing for a component that has just been taken off the screen.
     */
    public static void clearToolTipHack() {
        // Disabling the shared manager hides any tooltip now showing; enabling it again straight
        // away lets tooltips work as before.
        ToolTipManager.sharedInstance().setEnabled(false);
        ToolTipManager.sharedInstance().setEnabled(true);
    }

    public static void installThreadCheckingRepaintManager() {
        RepaintManager.setCurrentManager(new ThreadCheckingRepaintManager());
    }

    public static boolean acquireApplicationLock() {
        try {
            // The lock file lives in the current user data directory, so a second instance using
            // the same directory finds it held.
            File f = Utils.getUserDataFile("application.lock");
            f.getParentFile().mkdirs();
            lockChannel = new RandomAccessFile(f, "rw").getChannel();
            if(lockChannel == null) return false;
            // tryLock returns null instead of waiting when another process holds the lock, which
            // is reported as false.
            appLock = lockChannel.tryLock();
            if(appLock == null) return false;

            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void releaseApplicationLock() throws IOException {
        appLock.release();
        lockChannel.close();
    }

    public static void addTextElement(Element node, String name, String content) {
        Element e = new Element(name);
        e.setText(content);
        node.addContent(e);
    }

    /**
     * Raw types; adds every element in array order and returns the same collection so the call can
     * be chained.
     */
    public static Collection addAllTo(Collection col, Object[] e) {
        int l = e.length;
        for(int i=0; i<l; i++)
            col.add(e[i]);
        return col;
    }

    /**
     * Returns true when the sleep was cut short by an interrupt; catching the exception clears the
     * thread's interrupt flag, so the caller learns of it only through this value.
     */
    public static boolean sleepReturningInterrupted(int o) {
        try {
            Thread.sleep(o);
            return false;
        } catch (InterruptedException success) {
            return true;
        }
    }

    public static void copyFile(File sourceFile, File destFile, boolean overwriteFiles, boolean failWithException) throws IOException {
        // failWithException wins over overwriteFiles: an existing destination throws when it is
        // set, is skipped when only overwriteFiles is false, and is overwritten otherwise.
        if(destFile.exists()) {
            if(failWithException) throw new IOException("destination file "+destFile+" already exists");
            if(!overwriteFiles) return;
        }
        
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(destFile);

            byte[] buf = new byte[1024];
            int i = 0;
            // Copies in 1 KB chunks; read returns -1 only at end of stream, and fewer bytes than
            // the buffer holds are written exactly as counted.
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        }
        finally {
            if(fis != null) fis.close();
            if(fos != null) fos.close();
        }
    }

    public static void copyDirectory(File sourceDir, File destDir, boolean overwriteFiles) throws IOException {
        String fln = sourceDir.getName().toLowerCase();
        // Version-control directories named .cvs or .svn, in any letter case, are left out
        // together with everything inside them.
        if(fln.equals(".cvs") || fln.equals(".svn")) return;

        if(!destDir.exists()) destDir.mkdir();

        for(File f : sourceDir.listFiles()) {
            File od = new File(destDir, f.getName());
            if(f.isDirectory())
                copyDirectory(f, od, overwriteFiles);
            else copyFile(f, od, overwriteFiles, false);
        }
    }


    public static String getBaseName(File file) {
        String fullname = file.getName();
        int cutpoint = fullname.lastIndexOf(".");
        // Cuts at the last dot only: "reads.tar.gz" gives "reads.tar", "notes" is returned whole,
        // and ".profile" gives an empty string.
        if(cutpoint < 0) return fullname;

        return fullname.substring(0, cutpoint);
    }

    public static void throwCrashForTesting() {
        throw new RuntimeException("crash testing");
    }

    public static void crashIfCrashTestFile() {
        // Relative path, so the file is looked for in the process's working directory.
        File f = new File("crash.test");
        if(f.exists()) throwCrashForTesting();
    }

    /**
     * Holds two keys: userDataDirectory, the chosen data directory path, and movedOldLocal, set
     * once the old "local" folder has been dealt with.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(Utils.class);

    public static synchronized File getUserDataDirectory() {
        // The dataLocation system property takes precedence over everything stored, including the
        // migration below.
        String override = System.getProperty("dataLocation", null);
        if(override != null) return new File(override);

        String defaultName = null;
        switch(Utils.getPlatform()) {
            case WINDOWS:
            case MACOS:
            case OTHER:
                defaultName = System.getProperty("user.home")+File.separator+Program.name();
                break;
            case LINUX:
                // Linux gets a hidden folder in the home directory named from the compact program
                // name; every other platform gets a visible folder with the full program name.
                defaultName = System.getProperty("user.home")+File.separator+
                      "."+Program.compactName();
                break;
        }

        File f = new File("local");

        // One-time migration: a "local" folder in the working directory is moved to "data/local"
        // and "data" becomes the stored data directory; the flag is then set on every call, so the
        // move is tried only once.
        if(!prefs.getBoolean("movedOldLocal", false) && f.exists()) {
            // convert
            Logs.logFineSilently("old database exists, moving to /data/ subfolder.");
            String dataDir = "data";
            File dd = new File(dataDir);
            if(!dd.exists()) dd.mkdir();
            if(!f.renameTo(new File(dataDir + File.separator + "local"))) GeneiousUtils.reportError(
                    "Failed to copy old local data to new location. Your old data will remain inside the " + Program.name() + " " +
                            "installation directory as \"Local\". You may wish to try moving this folder to " +
                            "your new data location to recover it.\n\n", new Throwable(""));
            prefs.put("userDataDirectory", dd.getAbsolutePath());
        }
        prefs.putBoolean("movedOldLocal", true);

        // A stored path, whether from setUserDataDirectory or from the migration, wins over the
        // platform default.
        String path = prefs.get("userDataDirectory", defaultName);

        return new File(path);
        
    }

    public static void setMovedOldLocal(boolean value) {
        prefs.putBoolean("movedOldLocal", value);
    }
    
    public static File getUserDataFile(String filename) {
        return new File(getUserDataDirectory(), filename);
    }

    public static void setUserDataDirectory(File dir) {
        // Checked before storing so that later calls to getUserDataDirectory and getUserDataFile
        // only ever see a directory that existed and was writable when it was set.
        if(!dir.exists()) throw new IllegalArgumentException("user data directory doesnt exist: "+dir);
        if(!dir.canWrite()) throw new IllegalArgumentException("user data directory isnt writable: "+dir);
        
        prefs.put("userDataDirectory", dir.getAbsolutePath());
    }

    public static boolean deleteRecursively(File dir) {
        String dir_path = null;
        try {
            dir_path = dir.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // With assertions enabled this refuses very short canonical paths, such as a filesystem
        // root like "/" or "C:\".
        assert dir_path.length() >= 4 : "shouldnt delete: "+dir_path;

        if(dir.exists())
            for(File f : dir.listFiles()) {
                String path = null;
                try {
                    path = f.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                // Canonical paths resolve links, so a child resolving outside dir stops the whole
                // deletion and returns false, leaving what is not yet deleted in place.
                if(!path.startsWith(dir_path)) {
                    Logs.logWarning("delete directory is in wrong directory (may have followed a link): "+path);
                    return false;
                }
                if(f.isDirectory())
                    deleteRecursively(f);
                else f.delete();
            }

        // The result reports only whether dir itself was removed, which fails if any child
        // remains; a missing dir also gives false.
        return dir.delete();
    }

    /**
     * Runs r on the event dispatch thread and waits for it; runs it at once when already there.
     */
    public static void invokeAndWait(Runnable r) {
        if (EventQueue.isDispatchThread()) {
            r.run();
            return;
        }
        try {
            // Blocks until r has run on the event thread; an interrupt while waiting restores the
            // interrupt flag and returns, and an exception from r is rethrown unwrapped inside a
            // RuntimeException.
            EventQueue.invokeAndWait(r);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Same as {@link #runNowOrLater(Runnable)}.
     */
    public static void runOnSwingThread(Runnable r) {
        runNowOrLater(r);
    }

    /**
     * Reports Swing painting from threads other than the event dispatch thread.
     */
    public static void checkSwingErrors() {
        installThreadCheckingRepaintManager();
    }

    /**
     * Crashes when crash testing is switched on (see {@link #crashIfCrashTestFile()}).
     */
    public static void possibleTestCrash() {
        crashIfCrashTestFile();
    }

    /**
     * Tells the user when the heap cannot hold bytesRequired more bytes, even after a garbage collection.
     * @return true if the user was told, so the task should not go on
     */
    public static boolean promptAboutInsufficientMemory(int bytesRequired, final String task) {
        // Free heap is the maximum heap minus what is in use; a garbage collection is asked for
        // only when this first estimate is short. For example, with 100 MB required and 80 MB
        // free, a collection that frees 40 MB makes 120 MB available and the method returns false
        // without a dialog.
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        if (available < bytesRequired) {
            runtime.gc();
            available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        }
        if (available >= bytesRequired) {
            return false;
        }
        // The dialog is shown on the event thread, and a caller on another thread waits until the
        // user closes it.
        invokeAndWait(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(null, "There is not enough memory available to " + task + ".\n\n" +
                        "Close some documents or give " + Program.name() + " more memory and try again.", "Insufficient Memory", JOptionPane.WARNING_MESSAGE);
            }
        });
        return true;
    }

    /**
     * Same as {@link #getUserDataDirectory()}.
     */
    public static File getDataDirectory() {
        return getUserDataDirectory();
    }

    /**
     * Stores dir as the data directory again, e.g. after all preferences were cleared.
     */
    public static void resetDataDirectory(File dir) {
        // Unlike setUserDataDirectory this stores the path without checking that the directory
        // exists or is writable.
        prefs.put("userDataDirectory", dir.getAbsolutePath());
    }

    /**
     * Stores this class's own settings again after all preferences were cleared.
     * @param movedOldLocal whether the old local data has already been moved to the data directory
     */
    public static void restoreDefaults(boolean movedOldLocal) {
        setMovedOldLocal(movedOldLocal);
    }

    /**
     * @return the files in directory (and, if recursive, in its subdirectories) that filter accepts
     */
    public static List<File> listAllFiles(File directory, boolean recursive, FilenameFilter filter) {
        List<File> result = new ArrayList<File>();
        File[] children = directory.listFiles();
        // listFiles gives null when directory is not a directory or cannot be read, which yields
        // an empty list instead of an exception.
        if (children == null) {
            return result;
        }
        for (File child : children) {
            // Directories are never in the result; the filter is asked about plain files only,
            // with the parent directory and the file name.
            if (child.isDirectory()) {
                if (recursive) {
                    result.addAll(listAllFiles(child, true, filter));
                }
            } else if (filter.accept(directory, child.getName())) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * @return the names of the files in the jar, with '.' in place of the path separators
     */
    public static List<String> listJarContents(File jar) throws IOException {
        List<String> result = new ArrayList<String>();
        JarFile jarFile = new JarFile(jar);
        try {
            for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    // Directory entries are skipped and '/' becomes '.', so "com/x/Y.class" is
                    // listed as "com.x.Y.class".
                    result.add(entry.getName().replace('/', '.'));
                }
            }
        } finally {
            jarFile.close();
        }
        return result;
    }

    /**
     * @return the SHA-1 digest of the text's UTF-8 bytes
     */
    public static byte[] sha(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen; the
            // digest is always 20 bytes.
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the bytes as lower case hexadecimal, two digits a byte
     */
    public static String bytesToHexStringSlow(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff makes negative bytes print as two digits: -1 gives "ff" and 10
            // gives "0a".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    private static final String[] TIME_UNITS = {"second", "minute", "hour", "day", "week", "month", "year"};
    /**
     * Milliseconds per unit, in the same order as TIME_UNITS; a month is 30.4375 days and a year
     * 365.25 days.
     */
    private static final long[] TIME_UNIT_MILLIS = {1000L, 60000L, 3600000L, 86400000L, 604800000L, 2629800000L, 31557600000L};

    /**
     * Describes the time between now and date, e.g. "2 weeks 3 days".
     * @param largestUnit the largest unit used: 0 seconds, 1 minutes, 2 hours, 3 days, 4 weeks, 5 months, 6 years
     * @param maximumUnits how many units at most are given, from the largest one needed
     */
    public static String getNiceTimeDifference(Date date, int largestUnit, int maximumUnits) {
        // Absolute difference, so past and future dates are worded alike.
        long remaining = Math.abs(date.getTime() - System.currentTimeMillis());
        StringBuilder builder = new StringBuilder();
        int unitsGiven = 0;
        // Starts at largestUnit, capped at years, and stops once maximumUnits units have been
        // counted.
        for (int unit = Math.min(largestUnit, TIME_UNITS.length - 1); unit >= 0 && unitsGiven < maximumUnits; unit--) {
            long count = remaining / TIME_UNIT_MILLIS[unit];
            // Zero counts before the first unit given are skipped without cost; after it, a zero
            // unit counts toward the limit without being written. For 1 hour 0 minutes 5 seconds
            // with two units this gives "1 hour". A zero seconds count after another unit is
            // written, as in "1 minute 0 seconds".
            if (count == 0 && (unitsGiven == 0 || unit > 0)) {
                if (unitsGiven > 0) unitsGiven++;
                continue;
            }
            // Takes off what this unit covered so smaller units get only the rest: 17 days with
            // two units gives 2 weeks, leaving 3 days, and so "2 weeks 3 days".
            remaining -= count * TIME_UNIT_MILLIS[unit];
            if (builder.length() > 0) builder.append(' ');
            builder.append(count).append(' ').append(TIME_UNITS[unit]).append(count == 1 ? "" : "s");
            unitsGiven++;
        }
        // Nothing written, as when under a second remains or maximumUnits is 0, becomes "0
        // seconds".
        return builder.length() == 0 ? "0 seconds" : builder.toString();
    }
}
