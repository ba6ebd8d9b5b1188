/*
 * Downloads an NCBI URL and feeds the response through the SAX parser into a RetrievalTask,
 * spacing requests so they fit a rate window. Each download first waits in throttle. It then opens
 * one connection to check for an empty response or an HTML error page. Finally it opens a second
 * connection for the data stream, retrying on failure, and parses it. The window count and end
 * time are static, so every instance shares them, while each instance's interval and limit drive
 * the arithmetic. In debug mode the bytes read are also copied to a temporary file, which is
 * printed after parsing.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever;

import com.nordedex.geneious.common.ErrorHandling;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.ProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.ncbi.NCBIPlugin;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DelegatingProgressListener;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.jdom.JDOMException;

import unnamed.DebugLog;
import unnamed.RetrievalTask;

public class ThrottledDownloader extends SaxRetriever {
    /**
     * NONE logs nothing, DELAYED_ONLY logs only requests that had to wait, and ALL also logs
     * requests sent without delay.
     */
    static LoggingType loggingType = LoggingType.NONE;

    enum LoggingType {NONE, DELAYED_ONLY, ALL}

    private File outputFile;

    /**
     * Length of one window in seconds, and also how far a full window slides forward.
     */
    private volatile int requestIntervalSeconds = 3;

    /**
     * Requests allowed in one window before a caller must wait for the window to end.
     */
    private volatile int maxRequestsPerWindow = 4;


    /**
     * Shared by all instances and changed only inside nextDelayMillis while throttleLock is held.
     */
    private static volatile int requestsInWindow = 0;
    private static volatile long windowEndMillis = 0;

    private static final Object throttleLock = new Object();

    public void download(String url, ProgressListener status, RetrievalTask accumulator) throws IOException, JDOMException, DatabaseServiceException {
        downloadAndParse(new URL(url), status, accumulator);
    }

    @Override
    public String memoryErrorMessage() {
        return "Not enough memory to download all documents.";
    }

    private void downloadAndParse(URL url, ProgressListener status, RetrievalTask accumulator) throws IOException, JDOMException, DatabaseServiceException {
        throttle(url);
        DelegatingProgressListener monitor = new DelegatingProgressListener(status, 0L);
        // Blocking network calls and sleeps here must not run on the event dispatch thread.
        assert !EventQueue.isDispatchThread();
        checkForErrorPage(url);
        InputStream stream = openStreamWithRetry(url, url.openConnection(), monitor);
        try {
            parseStream(stream, accumulator);
        } catch (DatabaseServiceException e) {
            if (!status.isCanceled()) {
                throw e;
            }
        }

        if (NCBIPlugin.debugOutput) {
            System.out.println("Output from NCBI:\n*********************************\n" + FileUtilities.getTextFromFile(outputFile) + "\n*********************************");
        }
    }

    private void checkForErrorPage(URL url) throws IOException, DatabaseServiceException {
        // The body is read here only up to its first non-empty line; the data itself comes from a
        // new connection opened later.
        final InputStream is = url.openConnection().getInputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String line = in.readLine();
        for(;line != null; line = in.readLine()){
            if(line.length() > 0) {
                readErrorPage(in, line);
                return;
            }
        }
        // Reached when the response is empty or contains only blank lines.
        throw new DatabaseServiceException("NCBI failed to create a results document.", false);
    }

    private void readErrorPage(BufferedReader in, String line) throws IOException, DatabaseServiceException {
        // Only a first line starting with <font, in any letter case, is treated as an error page,
        // and the rest of the body becomes the exception message. Otherwise the method returns and
        // the download proceeds.
        if(line.length() >= 5 && line.substring(0,5).equalsIgnoreCase("<font")){
                StringBuilder errorText = new StringBuilder(line).append("\n");
                while((line = in.readLine()) != null){
                    errorText.append(line).append("\n");
                }
                throw new DatabaseServiceException(errorText.toString(), false);
            }
    }

    private void throttle(URL url) {
        long delay;
        synchronized (throttleLock) {
            // The delay is reserved under the lock but the sleep happens outside it, so other
            // threads can take their own slots meanwhile.
            delay = nextDelayMillis();
        }
        if (delay > 0) {
            if(loggingType != LoggingType.NONE) {
                DebugLog.info("Delaying request for " + delay + " milliseconds to be nice to NCBI: " + url);
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // An interrupted sleep is passed to ErrorHandling, and the request then goes ahead
                // without waiting any longer.
                ErrorHandling.handle((Throwable) e);
            }
            if(loggingType != LoggingType.NONE) {
                DebugLog.info("finished delaying request: " + url);
            }
        } else if(loggingType == LoggingType.ALL) {
            DebugLog.info("Requesting url: " + url);
        }
    }

    /**
     * Example with interval 3 and limit 4. A call at t=0 opens a window ending at 3000 with delay
     * 0. Calls at 500, 600 and 700 wait 500, 400 and 300, so each lands about one second after the
     * window start. At 800 the window is full, so the call waits 2200, the end moves to 6000 and
     * the count restarts at 1.
     */
    private long nextDelayMillis() {
        long delay = 0;
        long now = System.currentTimeMillis();
        if (now < windowEndMillis){
            if (requestsInWindow < maxRequestsPerWindow) {
                // Equal to the window start plus one second minus now, floored at zero.
                delay = windowEndMillis - now - requestIntervalSeconds * 1000 + 1000;
                if (delay < 0) delay = 0;
                requestsInWindow++;
            } else {
                // Full window: wait until it ends, slide it forward by one interval, and count
                // this request as the first in the new window.
                delay = windowEndMillis - now;
                windowEndMillis += requestIntervalSeconds * 1000;
                requestsInWindow = 1;
            }
        } else {
            // No window is open yet, or it has expired: start a new one from now, with no wait.
            windowEndMillis = now + (requestIntervalSeconds * 1000);
            requestsInWindow = 1;
        }
        return delay;
    }

    /**
     * HTTP 502 failures and other IOExceptions are counted separately. The third failure of either
     * kind ends the attempt with an exception. Each retry opens a fresh connection from the URL,
     * with no pause in between.
     */
    private InputStream openStreamWithRetry(URL url, URLConnection connection, ProgressListener status) throws IOException {
        final int retryAttempts = 3;
        int overloadedCount = 0;
        int otherErrorCount = 0;
        final String overloadServerPrefix = "Server returned HTTP response code: 502";
        while (overloadedCount < retryAttempts && otherErrorCount < retryAttempts) {
            try {
                final ProgressInputStream input = new ProgressInputStream(status, connection.getInputStream(), 0L);
                if (!NCBIPlugin.debugOutput) return input;
                // The file is kept in outputFile so downloadAndParse can print it after parsing.
                outputFile = FileUtilities.createTempFile("ncbi", ".out", true);
                final FileOutputStream fileOut = new FileOutputStream(outputFile);
                // Copies everything read into the temporary output file for debugging
                return new InputStream() {
                    @Override
                    public int read() throws IOException {
                        int read = input.read();
                        fileOut.write(read);
                        return read;

                    }
                };
            } catch (IOException e) {
                // A 502 is recognised from the message text that the URL connection puts on the
                // IOException.
                if (e.getMessage().startsWith(overloadServerPrefix)) {
                    if (++overloadedCount == retryAttempts) {
                        // After three 502 responses the caught exception is replaced with a plain
                        // overload message.
                        throw new IOException("The NCBI server is overloaded right now.  Try again later.");
                    }
                } else {
                    if (++otherErrorCount == retryAttempts) {
                        throw e;
                    }
                }
                assert !EventQueue.isDispatchThread();
                connection = url.openConnection();
            }
        }
        return null;
    }
}
