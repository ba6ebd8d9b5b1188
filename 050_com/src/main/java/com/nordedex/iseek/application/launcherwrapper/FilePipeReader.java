/*
 * Reads newline-separated messages from a pipe file on the receiving side, printing each line and
 * then passing it to the inherited handleMessage. The constructor opens the file reader, and
 * readLoop wraps it once in a BufferedReader that is kept for all later reads.
 */
package com.nordedex.iseek.application.launcherwrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class FilePipeReader extends PipeMessageReader{
    private FileReader reader;

    public FilePipeReader(File pipeFile) throws FileNotFoundException {
        this.reader = new FileReader(pipeFile);
    }

    @Override
    protected void readLoop() {
        BufferedReader bufferedReader = new BufferedReader(reader);
        // When readLine throws an IOException, only the inner loop ends; the outer loop then goes
        // back to reading from the same buffered reader.
        while(true) {
            try {
                while (true) {
                    String line = bufferedReader.readLine();
                    System.out.println("Message = " + line);
                    handleMessage(line);
                }
            } catch (IOException e) {
                //just continue
            }
        }
    }
}
