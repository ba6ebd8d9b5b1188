/*
 * Replaces System.out or System.err, once per stream on its first added filter, with a stream that
 * forwards bytes to the process's original file descriptor. A line is dropped when the class that
 * started printing it begins with a registered prefix. Filters are kept as lists and copied into
 * arrays that the writer reads at each line start. When call-site printing is on, each line end is
 * followed by a "printed at" note naming the method, file and line.
 */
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
     * Class-name prefixes; a line is suppressed when its caller's class name starts with any of
     * them.
     */
    private static List outFilters = new ArrayList();
    private static String[] outFilterArray = new String[0];
    private static boolean outInstalled = false;

    private static List errFilters = new ArrayList();
    private static String[] errFilterArray = new String[0];
    private static boolean errInstalled = false;

    private static boolean printCallSites = false;

    public static void addOutFilter(String filter) {
        outFilters.add(filter);
        // Rebuilding the array on each add lets write iterate a plain snapshot instead of the
        // list.
        outFilterArray = (String[]) outFilters.toArray(new String[0]);
        installOutFilter();
    }

    public static void addErrFilter(String filter) {
        errFilters.add(filter);
        errFilterArray = (String[]) errFilters.toArray(new String[0]);
        installErrFilter();
    }

    // skips the frames up to the first java.io frame, then returns the first frame
    // that is neither in java.io nor in sun.nio.cs
    private static String findCaller(boolean printLine) {

        // Example stack: findCaller, getCallerLocation, StandardOutFilter$1.write,
        // java.io.PrintStream.write, Foo.main; the first loop stops after the PrintStream frame
        // and the second returns "Foo".
        Throwable e = new Throwable();
        StackTraceElement[] es = e.getStackTrace();

        int i=0;
        while (i < es.length) {
            String cname = es[i].getClassName();
            if(cname.startsWith("java.io.")) {
                i++;
                break;
            }
            i++;
        }

        // Stays empty when no frame outside java.io and sun.nio.cs remains.
        String callerClass = "";
        while (i < es.length) {
            StackTraceElement s = es[i];
            String cname = s.getClassName();
            
            if(!(cname.startsWith("java.io.") || cname.startsWith("sun.nio.cs."))) {
                callerClass = cname;

                if(printLine) {
                    callerClass += "."+s.getMethodName()+"("+s.getFileName()+":"+s.getLineNumber()+")";
                }

                break;
            }
            i++;
        }

        return callerClass;
    }

    private static void redirectStream(final FileDescriptor fd, final boolean isErr) {

        // Writes straight to the descriptor, so forwarded bytes never pass back through the
        // replaced System stream.
        final PrintStream out2 = new PrintStream(new FileOutputStream(fd));

        OutputStream out = new OutputStream() {

            private boolean crPrinted = false;
            private boolean lineStart = true;
            private boolean suppressed = false;

            @Override
            public final void write(int b) throws IOException {

                // Suppression is decided once, at a line's first byte, and holds for the rest of
                // that line.
                if(lineStart) {
                    String c = StandardOutFilter.getCallerLocation(false);

                    suppressed = false;
                    if(!isErr) {
                        String[] filters = StandardOutFilter.getOutFilterArray();
                        for(String f : filters) {
                            if(c.startsWith(f)) suppressed = true;
                        }
                    }
                    else {
                        String[] filters = StandardOutFilter.getErrFilterArray();
                        for(String f : filters) {
                            if(c.startsWith(f)) suppressed = true;
                        }
                    }
                }
                // Set before the suppressed return so a hidden line still ends and the next line
                // is checked afresh.
                lineStart = (b == '\n' || b == '\r');
                
                if(suppressed) return;
                out2.write(b);

                if(StandardOutFilter.isPrintingCallSites()) {
                    // crPrinted skips a second note for the "\n" of a "\r\n" pair, since the "\r"
                    // already printed one.
                    if(b == '\n' && !crPrinted) {
                        String c = StandardOutFilter.getCallerLocation(true);
                        out2.println("printed at " + c);
                    }

                    crPrinted = false;
                    if(b == '\r')
                    {
                        String c = StandardOutFilter.getCallerLocation(true);
                        // The note goes on its own line, then "\r" is still written so the
                        // carriage return still takes effect.
                        out2.print("\nprinted at " + c + "\r");
                        crPrinted = true;
                    }
                }
            }
        };

        if(isErr) System.setErr(new PrintStream(out));
        else System.setOut(new PrintStream(out));
    }

    private static void installOutFilter() {
        // Later filters only extend the array; redirecting again would wrap the already filtered
        // stream.
        if(outInstalled) return;
        outInstalled = true;

        redirectStream(FileDescriptor.out, false);
    }

    private static void installErrFilter() {
        if(errInstalled) return;
        errInstalled = true;

        redirectStream(FileDescriptor.err, true);
    }

    public static String getCallerLocation(boolean printLine) {
        return findCaller(printLine);
    }

    public static String[] getOutFilterArray() {
        return outFilterArray;
    }

    public static String[] getErrFilterArray() {
        return errFilterArray;
    }

    public static boolean isPrintingCallSites() {
        return printCallSites;
    }
}
