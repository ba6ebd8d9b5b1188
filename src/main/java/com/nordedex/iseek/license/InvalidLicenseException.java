package com.nordedex.iseek.license;

/**
 * Thrown when a license cannot be read, registered, checked out or activated.
 */
public class InvalidLicenseException extends Exception {
    private final boolean useErrorIcon;

    public InvalidLicenseException(String message) {
        this(message, true);
    }

    /**
     * @param useErrorIcon false when the message is information for the user rather than an error
     */
    public InvalidLicenseException(String message, boolean useErrorIcon) {
        super(message);
        this.useErrorIcon = useErrorIcon;
    }

    public InvalidLicenseException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.useErrorIcon = true;
    }

    public boolean isUseErrorIcon() {
        return useErrorIcon;
    }
}
