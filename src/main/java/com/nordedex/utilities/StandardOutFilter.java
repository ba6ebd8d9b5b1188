package com.nordedex.utilities;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class StandardOutFilter {

    /**
     * Once you call this method, if its caller has been fully qualified with the specified prefix,
     * everything that would otherwise be printed to std out will be suppressed
     *
     * @param prefix - the prefix of the fully qualified caller e.g. "com.nordedex.plugin.geneious.display".
     */
    public static void ignoreStandardOutFromPackage(String prefix) {
        ignoredStdOutPackages.add(prefix);
        ignoredStdOutPrefixes = ignoredStdOutPackages.toArray(new String[0]);
        redirectStdOut();
    }

    /**
     * Once you call this method, if its caller has been fully qualified with the specified prefix,
     * everything that would otherwise be printed to std err will be suppressed
     *
     * @param prefix - the prefix of the fully qualified caller e.g. "com.nordedex.plugin.geneious.display".
     */
    public static void ignoreErrorFromPackage(String prefix) {
        ignoredErrPackages.add(prefix);
        ignoredErrPrefixes = ignoredErrPackages.toArray(new String[0]);
        redirectStdErr();
    }

    public static void printSources(boolean val) {
        printSources = val;
        redirectStdOut();
        redirectStdErr();
    }

    private static String getCallerName(boolean fullInfo) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int i = 0;
        while (i < stack.length && !stack[i].getClassName().startsWith("java.io.")) ++i;
        while (i < stack.length) {
            StackTraceElement e = stack[i];
            String name = e.getClassName();
            if (!name.startsWith("java.io.") && !name.startsWith("sun.nio.cs.") && !name.startsWith("java.lang.Throwable")) {
                if (!fullInfo) return name;
                return name + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")";
            }
            ++i;
        }
        return "";
    }

    private static void redirectStream(FileDescriptor fd, final boolean err) {
        final PrintStream ps = new PrintStream(new FileOutputStream(fd));
        OutputStream os = new OutputStream() {
            private boolean cr = false, beginLine = true, ignore = false;
            @Override
            public void write(int val) throws IOException {
                //The caller is only looked up at the start of each line, which saves many calls of new Throwable();
                if (beginLine) {
                    String callerName = getCallerName(false);
                    ignore = false;
                    if (!err) for (String s : ignoredStdOutPrefixes) if (callerName.startsWith(s)) ignore = true;
                    if (err) for (String s : ignoredErrPrefixes) if (callerName.startsWith(s)) ignore = true;
                }
                beginLine = (val == 10) || (val == 13);
                if (ignore) return;

                ps.write(val);

                if (printSources) {
                    if (val == 10 && !cr) {
                        String name = getCallerName(true);
                        ps.println("printed at " + name);
                    }
                    cr = false;
                    if (val == 13) {
                        String name = getCallerName(true);
                        ps.print("\n" + "printed at " + name + "\r");
                        cr = true;
                    }
                }
            }
        };
        if (err) System.setErr(new PrintStream(os));
        else System.setOut(new PrintStream(os));
    }

    private static void redirectStdOut() {
        if (stdOutRedirected) return;
        stdOutRedirected = true;
        StandardOutFilter.redirectStream(FileDescriptor.out, false);
    }

    private static void redirectStdErr() {
        if (stdErrRedirected) return;
        stdErrRedirected = true;
        StandardOutFilter.redirectStream(FileDescriptor.err, true);
    }

    private static final List<String> ignoredStdOutPackages = new ArrayList<String>();
    private static String[] ignoredStdOutPrefixes = new String[0];
    private static boolean stdOutRedirected = false;

    private static final List<String> ignoredErrPackages = new ArrayList<String>();
    private static String[] ignoredErrPrefixes = new String[0];
    private static boolean stdErrRedirected = false;

    private static boolean printSources = false;
}
