/*
 * Server side of a Windows named pipe. The constructor creates the pipe under a fixed prefix plus
 * a random UUID, and buildCommand passes that name to the child. connect waits for the client on
 * PipeStartupListener's connection thread.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.windows.WindowsPipeServer;

import java.util.UUID;

public class WindowsPipeWriter extends PipeStartupListener {
    private final WindowsPipeServer server ;
    private final String pipeName;

    public WindowsPipeWriter() throws WindowsPipeServer.CouldNotCreatePipeException, WindowsPipeServer.CouldNotAcceptConnectionToPipeException {

        UUID uuid = UUID.randomUUID();
        pipeName = "geneious-" + uuid;
        server = new WindowsPipeServer(pipeName);
    }

    @Override
    protected boolean connect() {
        try {
            // An accept failure returns false, so PipeStartupListener never sends any message
            // through this pipe.
            server.awaitConnection();
            return true;
        } catch (WindowsPipeServer.CouldNotAcceptConnectionToPipeException e) {
            //we couldn't connect to the pipe
            //return an error so nothing else happens with the pipe in future
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void sendMessage(String message) {
        try {
            // A write failure is printed and the message is dropped. Nothing is retried.
            server.writeMessage(message);
        } catch (WindowsPipeServer.MessageWritingException e) {
            e.printStackTrace();
        }
    }

    public String getPipeName() {
        return pipeName;
    }
}
