package com.nordedex.plugins.sequenceviewer;

public class SequenceViewerAbortInitializationException extends RuntimeException {
    // thrown to abort initialization of the sequence viewer
}
