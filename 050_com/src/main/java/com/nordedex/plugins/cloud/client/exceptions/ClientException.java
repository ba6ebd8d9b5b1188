package com.nordedex.plugins.cloud.client.exceptions;

import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.net.http.HttpTimeoutException;
import java.util.Arrays;
import java.util.List;

public class ClientException extends RequestExecutionException {



    public ClientException(Throwable cause, String serverMessage) {
        super(serverMessage, cause, isNetworkException(cause));
    }

    public ClientException(String message, boolean isNetworkException) {
        super(message, isNetworkException);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause, isNetworkException(cause));
    }

    /**
     * Only network-level failures are retried by default.
     */
    public boolean looksRetryable() {
        return isNetworkConnectionError();
    }

    /**
     * isInstance also matches subclasses, so any SocketException subtype counts.
     * URISyntaxException and MalformedURLException count as network errors too, which makes them
     * retryable.
     */
    private static final List<Class<? extends Exception>> NETWORK_EXCEPTION_TYPES = java.util.Arrays.asList(
            // This gets thrown if we couldn't connect at the outset
            ConnectException.class,
            //Thrown to indicate that an HTTP request needs to be retried but cannot be retried due to the server method or the streaming mode.
            HttpRetryException.class,
            NoRouteToHostException.class,
            //Thrown to indicate that there is an error in the underlying protocol, such as a TCP error.
            ProtocolException.class,
            UnknownHostException.class,
            UnknownServiceException.class,
            URISyntaxException.class,
            HttpTimeoutException.class,
            SocketException.class,
            MalformedURLException.class,
            //Indicates that a timeout has occurred on a socket read or accept
            SocketTimeoutException.class
    );

    /**
     * Walks the whole cause chain, so a network exception wrapped inside others is still found. A
     * null argument throws NullPointerException at getCause, so the constructors that take a cause
     * need a non-null one.
     */
    public static boolean isNetworkException(Throwable e) {
        do {
            for (Class<? extends Exception> networkExceptionType : NETWORK_EXCEPTION_TYPES) {
                if (networkExceptionType.isInstance(e)) {
                    return true;
                }
            }
        } while ((e = e.getCause()) != null);
        return false;
    }
}
