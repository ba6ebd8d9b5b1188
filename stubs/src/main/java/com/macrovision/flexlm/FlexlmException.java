/*
 * Stand-in for com.macrovision.flexlm.FlexlmException, part of a licence-server client that no
 * registry serves. The stand-in client always refuses, with this exception.
 */
package com.macrovision.flexlm;

/**
 * A licensing failure with its major and minor error codes. The message is the basic message
 * followed by the codes in brackets.
 */
public class FlexlmException extends Exception {

    /**
     * The major code of every refusal of the stand-in client: no licence from this source.
     */
    static final int NO_LICENSE = -532;

    private final int major;
    private final int minor;
    private final String basicMessage;

    public FlexlmException(int major, int minor) {
        this(major, minor, "Licensing error");
    }

    FlexlmException(int major, int minor, String basicMessage) {
        super(basicMessage + " (" + major + "," + minor + ")");
        this.major = major;
        this.minor = minor;
        this.basicMessage = basicMessage;
    }

    /**
     * A refusal: there is no licence service on this machine.
     */
    static FlexlmException refused() {
        return new FlexlmException(NO_LICENSE, 0, "No FLEXnet licence service is available");
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getBasicMessage() {
        return basicMessage;
    }
}
