/*
 * Writes messages into a FIFO created elsewhere. The constructor only records the absolute path.
 * The file is opened later, in connect, which PipeStartupListener runs on its connection thread;
 * for a FIFO, this open blocks until a reader opens the other end.
 */
package com.nordedex.iseek.application.launcherwrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class FilePipeWriter extends PipeStartupListener {
    private PrintStream writer;
    private final String pipePath;

    public FilePipeWriter(File pipeFile) throws FileNotFoundException {
        pipePath = pipeFile.getAbsolutePath();
    }

    @Override
    protected boolean connect() {
        try {
            // On failure, writer stays null and false is returned, so PipeStartupListener never
            // calls sendMessage.
            writer = new PrintStream(new FileOutputStream(pipePath));
            return true;
        } catch (FileNotFoundException e) {
            //couldn't open the pipe file - return failure
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void sendMessage(String message) {
        System.out.println("Written message = " + message);
        // println ends each message with a line separator, so a line-based reader gets exactly one
        // message per line.
        writer.println(message);
    }

    /**
     * buildCommand passes this double-quoted form in the -linuxNamedPipe program argument.
     */
    public String getQuotedPath() {
        return "\"" + pipePath + "\"";
    }
}
