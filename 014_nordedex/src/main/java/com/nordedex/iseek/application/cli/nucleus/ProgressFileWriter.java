/*
 * Progress listener that writes each progress update to a file as a whole percentage on its own
 * line; for example, a completed fraction of 0.456 is written as 46. Messages and indeterminate
 * progress are dropped, and cancellation is never reported. The caller gets the writer through
 * getWriter and must close it.
 */
package com.nordedex.iseek.application.cli.nucleus;

import com.nordedex.utilities.RuntimeIOException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jebl.util.ProgressListener;

public class ProgressFileWriter extends ProgressListener {
    private FileWriter writer;

    public ProgressFileWriter(File progressFile) throws IOException {
        this.writer = new FileWriter(progressFile);
    }

    @Override
    protected void _setProgress(double completedFraction) {
        try {
            writer.write("" + (int)Math.round(completedFraction * 100) + "\n");
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    @Override
    protected void _setIndeterminateProgress() {

    }

    @Override
    protected void _setMessage(String string) {    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    public FileWriter getWriter() {
        return writer;
    }
}
