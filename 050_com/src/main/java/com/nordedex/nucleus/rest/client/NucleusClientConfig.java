/*
 * Holds the settings NucleusClient reads when building its HTTP client. As a Jersey ClientConfig
 * it carries timeouts, JSON and multipart support and a chunking filter itself, while the
 * package-private fields for SSL, logging, server URL and user agents are read by the
 * NucleusClient constructor. Each setter returns this so calls can be chained.
 */
package com.nordedex.nucleus.rest.client;

import com.nordedex.nucleus.rest.client.internal.JSON;
import com.fasterxml.jackson.databind.DeserializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class NucleusClientConfig extends ClientConfig {
    public enum LoggingType {
        OFF,
        BRIEF,
        FULL
    }

    /**
     * Defaults are no custom SSL context, logging off and an 8192-byte payload cap for FULL
     * logging.
     */
    boolean invalidSslCertificates = false;
    SSLContext sslContext = null;
    LoggingType loggingType = LoggingType.OFF;
    int loggingMaxEntitySize = 8192;
    boolean logLicenseRequests = false;
    boolean logPollRequests = false;
    String serverUrl;
    List<String> userAgent = new ArrayList<>();
    /**
     * The constructor sets a 30-second connect and a 60-second read timeout, which later
     * connectTimeout or readTimeout calls replace.
     */
    public NucleusClientConfig(String serverUrl) {
        this.serverUrl = serverUrl;

        connectTimeout(30 * 1000);
        readTimeout(60 * 1000);
        register(JacksonFeature.class);
        JSON json = new JSON();
        // With this off, responses that carry fields the model classes lack still deserialize
        // instead of failing.
        json.getMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        register(json);
        register(MultiPartFeature.class);
        // Stream and multipart bodies are sent chunked, so Jersey does not buffer the whole body
        // to compute a Content-Length.
        register(new ClientRequestFilter() {
            @Override
            public void filter(ClientRequestContext requestContext) throws IOException {
                Class<?> type = requestContext.getEntityClass();
                if (type != null && (InputStream.class.isAssignableFrom(type) || MultiPart.class.isAssignableFrom(type))) {
                    requestContext.setProperty(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.CHUNKED);
                }
            }
        });

        // Turns off Jersey's HTTP compliance checks on outgoing requests.
        property("jersey.config.client.suppressHttpComplianceValidation", true);
    }

    public NucleusClientConfig allowInvalidSslCertificates() {
        invalidSslCertificates = true;
        return this;
    }

    public NucleusClientConfig sslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    public NucleusClientConfig connectTimeout(int millis) {
        property(ClientProperties.CONNECT_TIMEOUT, millis);
        return this;
    }

    public NucleusClientConfig logging(LoggingType loggingType) {
        this.loggingType = loggingType;
        return this;
    }

    public NucleusClientConfig logLicenseRequests() {
        this.logLicenseRequests = true;
        return this;
    }

    public NucleusClientConfig logPollRequests() {
        this.logPollRequests = true;
        return this;
    }

    public NucleusClientConfig loggingMaxEntitySize(int loggingMaxEntitySize) {
        this.loggingMaxEntitySize = loggingMaxEntitySize;
        return this;
    }

    public NucleusClientConfig readTimeout(int millis) {
        property(ClientProperties.READ_TIMEOUT, millis);
        return this;
    }

    /**
     * Appends rather than replaces; each call adds one token, and NucleusClient joins them with
     * spaces ahead of its own.
     */
    public NucleusClientConfig userAgent(String userAgent) {
        this.userAgent.add(userAgent);
        return this;
    }
}
