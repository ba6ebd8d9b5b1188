/*
 * Connects to a message pipe on a background daemon thread while startup requests arrive from
 * Controller. The outcome of connect is stored as null while pending, true on success and false on
 * failure, and waiters are then notified. startupPerformed blocks until that outcome is known. It
 * does nothing on failure or on a null or empty value; otherwise it strips one surrounding quote
 * from each end and sends the value prefixed with OPEN_FILE_PREFIX. startConnectionThread must be
 * called before startupPerformed, or the wait never ends.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.exe4j.Controller;

import java.util.concurrent.atomic.AtomicReference;

abstract public class PipeStartupListener implements Controller.StartupListener{
    public static final String OPEN_FILE_PREFIX = "OpenFile:";

    private final AtomicReference<Boolean> connected = new AtomicReference<Boolean>(null);

    protected PipeStartupListener() {
    }

    public void startConnectionThread() {
        System.out.println("Launching pipe connection thread");
        Thread connectionThread = new Thread("LaunchPipeConnection") {
            @Override
            public void run() {
                try {
                    System.out.println("Awaiting connection...");
                    // If connect throws, the finally block turns the remaining null into false, so
                    // the state never stays pending.
                    connected.set(connect());
                } finally {
                    if(connected.get() == null) {
                        connected.set(false);
                    }
                    System.out.println("Connected, value is " + connected.get());
                }
                synchronized (PipeStartupListener.this) {
                    PipeStartupListener.this.notifyAll();
                }
            }
        };
        connectionThread.setDaemon(true);
        connectionThread.start();
    }



    private boolean awaitConnected(AtomicReference<Boolean> connected) {
        // The loop re-checks the state after every wake-up, and an interrupt is only a cue to
        // check again.
        while(connected.get() == null) {
            try {
                synchronized (PipeStartupListener.this) {
                    PipeStartupListener.this.wait();
                }
            } catch (InterruptedException e) {
                //ignore this, use it as a cue to check again
            }
        }
        return connected.get();
    }

    protected abstract boolean connect();

    @Override
    public final void startupPerformed(String valueFromVmOptions) {
        if(!awaitConnected(connected)) {
            return;
        }
        if (valueFromVmOptions == null || valueFromVmOptions.length() == 0) {
            return;
        }
        //strip surrounding quotes
        if(valueFromVmOptions.startsWith("\"")) {
            // For example, "\"/tmp/a b.fa\"" becomes "/tmp/a b.fa", and the message sent is
            // "OpenFile:/tmp/a b.fa".
            valueFromVmOptions = valueFromVmOptions.substring(1, valueFromVmOptions.length());
        }
        if(valueFromVmOptions.endsWith("\"")) {
            valueFromVmOptions = valueFromVmOptions.substring(0, valueFromVmOptions.length() - 1);
        }

        String message = OPEN_FILE_PREFIX + valueFromVmOptions;
        System.out.println("sending message to pipe: " + message);
        sendMessage(message);
    }

    protected abstract void sendMessage(String message);
}
