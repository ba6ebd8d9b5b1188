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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Collection;
import java.util.prefs.Preferences;

import javax.swing.RepaintManager;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class Utils {

    public enum Platform {MACOS, WINDOWS, LINUX, OTHER}

    private static FileLock appLock = null;
    private static FileChannel lockChannel = null;

    public static Platform getPlatform() {
        String o = System.getProperty("os.name");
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
        // Megabytes to bytes: 64 gives 67,108,864.
        long limit = mb*1024*1024;

        // Free heap is the maximum heap minus what is in use (total minus free). Example: max 512
        // MB, total 256 MB, free 56 MB leaves 312 MB.
        long avail = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        if(avail > limit) return false;

        // Measured again after requesting a gc, so garbage that can be reclaimed is counted.
        runtime.gc();

        avail = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        if(avail <= limit)
        {
            return true;
        }

        return false;
    }

    public static String readTextFileByPath(String path) {
        return readTextFile(new File(path));
    }

    public static String readTextStream(InputStream f) {
        try {
            BufferedReader input =  new BufferedReader(new InputStreamReader(f));
            StringBuilder responseData = new StringBuilder();

            String line = null;
            while(( line = input.readLine()) != null){
                // Every line, including the last, ends with "\n", and "\r\n" becomes "\n". On a
                // read error the method returns null.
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

    public static String encodeIdentifier(String s) {
        // File-name escaping runs first, turning '_' into "_5F" before any other code is added.
        // Otherwise a literal "_3F" in the input would decode to "?".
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
        // '$' marks a group reference in a replaceAll replacement, so it must be escaped.
        n = n.replaceAll("_24", "\\$");
        n = n.replaceAll("_5E", "^");
        n = n.replaceAll("_3D", "=");
        n = n.replaceAll("_40", "@");
        n = n.replaceAll("_60", "`");
        n = n.replaceAll("_7E", "~");

        // remove the marker added for a leading non-word character
        n = n.replaceFirst("_00", "");

        // Runs last, reversing the encode order, so "_5F" becomes '_' only after every other code
        // has been decoded.
        n = unescapeFileNameChars(n);

        return n;
    }

    public static String escapeFileNameChars(String s) {
        // '_' must go first so the markers added by the following lines are not escaped again.
        String n = s.replaceAll("_","_5F");
        n = n.replaceAll("\\:", "_3a");
        n = n.replaceAll("%", "_25");
        n = n.replaceAll("\\+", "_2b");
        n = n.replaceAll("\\/", "_2f");
        n = n.replaceAll("\\\\", "_5c");

        return n;
    }

    public static String unescapeFileNameChars(String n) {
        n = n.replaceAll("_3a", ":");
        n = n.replaceAll("_2b", "+");
        n = n.replaceAll("_25", "%");
        n = n.replaceAll("_2f", "/");
        // Backslash is special in replaceAll replacements, so "\\\\" here produces one backslash.
        n = n.replaceAll("_5c", "\\\\");
        n = n.replaceAll("_5F", "_");

        return n;
    }

    public static void assertEventDispatchThread() {
        if (!EventQueue.isDispatchThread()) {
            StackTraceElement[] stackTrace = new Throwable().getStackTrace();
            // The last element is the outermost frame, the entry point of the current thread.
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

    public static void invokeLaterOffDispatchThread(Runnable r) {
        // Throws if called on the event dispatch thread.
        if(EventQueue.isDispatchThread()) throw new RuntimeException("invokeLater should not be called from the event dispatch(Swing) thread");
        EventQueue.invokeLater(r);
    }

    public static void runNowOrLater(Runnable r) {
        if(EventQueue.isDispatchThread()) r.run();
        else EventQueue.invokeLater(r);
    }

    public static void invokeLater(Runnable r) {
        EventQueue.invokeLater(r);
    }

    public static void installThreadCheckingRepaintManager() {
        RepaintManager.setCurrentManager(new ThreadCheckingRepaintManager());
    }

    /**
     * Holds a lock on a file in the user data directory so a second process can detect a running
     * instance. tryLock returns null when another process holds it, and this returns false.
     */
    public static boolean acquireApplicationLock() {
        try {
            File f = Utils.getUserDataFile("application.lock");
            f.getParentFile().mkdirs();
            lockChannel = new RandomAccessFile(f, "rw").getChannel();
            if(lockChannel == null) return false;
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

    /**
     * Requires a successful acquireApplicationLock first, since both fields stay null otherwise.
     */
    public static void releaseApplicationLock() throws IOException {
        appLock.release();
        lockChannel.close();
    }

    public static void addTextElement(Element node, String name, String content) {
        Element e = new Element(name);
        e.setText(content);
        node.addContent(e);
    }

    public static Collection addAllTo(Collection col, Object[] e) {
        int l = e.length;
        for(int i=0; i<l; i++)
            col.add(e[i]);
        return col;
    }

    /**
     * Returns true only if the sleep was interrupted. Catching the exception clears the thread's
     * interrupt flag.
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
        // When the destination exists, failWithException takes precedence over overwriteFiles.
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
        // Version-control folders are skipped by name, regardless of case, along with their
        // contents.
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
        // Only the last extension is removed: "a.tar.gz" gives "a.tar", and ".bashrc" gives "".
        int cutpoint = fullname.lastIndexOf(".");
        if(cutpoint < 0) return fullname;

        return fullname.substring(0, cutpoint);
    }

    public static void throwCrashForTesting() {
        throw new RuntimeException("crash testing");
    }

    public static void crashIfCrashTestFile() {
        File f = new File("crash.test");
        if(f.exists()) throwCrashForTesting();
    }

    private static final Preferences prefs = Preferences.userNodeForPackage(Utils.class);

    public static synchronized File getUserDataDirectory() {
        // The dataLocation system property overrides both the stored preference and the migration
        // below.
        String override = System.getProperty("dataLocation", null);
        if(override != null) return new File(override);

        String defaultName = null;
        switch(Utils.getPlatform()) {
            case WINDOWS:
            case MACOS:
            case OTHER:
                defaultName = System.getProperty("user.home")+File.separator+Program.getProgramName();
                break;
            case LINUX:
                defaultName = System.getProperty("user.home")+File.separator+
                      "."+Program.getInternalName();
                break;
        }

        File f = new File("local");

        // Moves an old ./local folder into ./data/local and points the stored data directory at
        // ./data, even if the rename failed.
        if(!prefs.getBoolean("movedOldLocal", false) && f.exists()) {
            // convert
            Logs.logFineSilently("old database exists, moving to /data/ subfolder.");
            String dataDir = "data";
            File dd = new File(dataDir);
            if(!dd.exists()) dd.mkdir();
            if(!f.renameTo(new File(dataDir + File.separator + "local"))) GeneiousUtils.reportError(
                    "Failed to copy old local data to new location. Your old data will remain inside the " + Program.getProgramName() + " " +
                            "installation directory as \"Local\". You may wish to try moving this folder to " +
                            "your new data location to recover it.\n\n", new Throwable(""));
            prefs.put("userDataDirectory", dd.getAbsolutePath());
        }
        // Set even when nothing was moved, so the migration is attempted at most once unless
        // setMovedOldLocal resets it.
        prefs.putBoolean("movedOldLocal", true);

        // A stored directory, from migration or setUserDataDirectory, takes precedence over the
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

        // With assertions enabled, paths shorter than four characters are refused: "/" and "C:\"
        // fail, while "/tmp" passes.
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
                // A child whose canonical path leaves dir, such as a link to elsewhere, stops the
                // whole delete with false.
                if(!path.startsWith(dir_path)) {
                    Logs.logWarning("delete directory is in wrong directory (may have followed a link): "+path);
                    return false;
                }
                if(f.isDirectory())
                    deleteRecursively(f);
                else f.delete();
            }

        // Fails if any child could not be removed.
        return dir.delete();
    }
}
