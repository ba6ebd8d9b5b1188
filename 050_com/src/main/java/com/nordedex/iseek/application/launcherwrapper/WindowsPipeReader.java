/*
 * Client side of a Windows named pipe. The constructor connects to the given name and throws if it
 * cannot. readLoop then reads messages forever and passes each one to the inherited handleMessage.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.windows.WindowsPipeClient;

import unnamed.Log;

public class WindowsPipeReader extends PipeMessageReader {

    private final WindowsPipeClient pipe;

    public WindowsPipeReader(String pipeName) throws WindowsPipeClient.CouldNotConnectToPipeException, WindowsPipeClient.CouldNotSwitchModesException {
        System.out.println("Initializing pipe client");
        pipe = new WindowsPipeClient(pipeName);
        System.out.println("Success");
    }


    @Override
    protected void readLoop() {
        while(true) {
            try {
                // A read error is printed, and the reader pauses for 200 ms before the outer loop
                // resumes reading from the same pipe.
                while (true) {
                    String message = pipe.readMessage();
                    Log.info("Message received!: " + message);
                    handleMessage(message);
                }
            } catch (WindowsPipeClient.ErrorReadingFromPipeException e) {
                e.printStackTrace();
                ThreadUtilities.sleep(200);
            }
        }
    }
}
