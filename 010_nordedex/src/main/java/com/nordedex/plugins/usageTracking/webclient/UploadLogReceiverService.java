/*
 * Provides a JAX-WS client for the upload log receiver service. A static block resolves the WSDL
 * address once at class load, and the no-argument constructor binds that address to the fixed
 * service QName. Callers construct the service and then ask for the receiver port to get a typed
 * proxy, optionally configured with features.
 */
package com.nordedex.plugins.usageTracking.webclient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * Web Service Client binding for the UploadLogReceiver service.
 */
@WebServiceClient(name = "UploadLogReceiverService", targetNamespace = "http://usagetracking.servlet.nordedex.com/", wsdlLocation = "http://receiver.example:8080/UploadLogReceiver/services/UploadLogReceiver?wsdl")
public class UploadLogReceiverService extends Service {

    /**
     * WSDL location used by the no-argument constructor; it is assigned once in the static block
     * and stays null if the address cannot be parsed.
     */
    private static final URL wsdlUrl;

    private static final Logger LOGGER = Logger.getLogger(UploadLogReceiverService.class.getName());

    static {
        URL url = null;
        final String wsdlAddress = "http://usage.example/UploadLogReceiver/services/UploadLogReceiver?wsdl";
        try {
            // Because the address carries its own protocol, resolving it against this class's
            // directory URL gives back the absolute address unchanged; the base URL only matters
            // for relative addresses.
            URL resource = UploadLogReceiverService.class.getResource(".");
            url = new URL(resource, wsdlAddress);
        } catch (MalformedURLException e) {
            // On a malformed address only a warning is logged, so url stays null and is stored as
            // the WSDL location.
            LOGGER.log(Level.WARNING, "Failed to create URL for the wsdl Location: '" + wsdlAddress + "', retrying as a local file", e);
        }
        wsdlUrl = url;
    }

    /**
     * Lets callers use a WSDL location or service name other than the built-in defaults.
     */
    public UploadLogReceiverService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public UploadLogReceiverService() {
        super(wsdlUrl, new QName("http://usagetracking.servlet.nordedex.com/", "UploadLogReceiverService"));
    }

    /**
     * @return returns UploadLogReceiver
     */
    @WebEndpoint(name = "UploadLogReceiverPort")
    public UploadLogReceiver getUploadLogReceiverPort() {
        // The port QName must match a port declared for this service in the WSDL for getPort to
        // build the proxy.
        return super.getPort(new QName("http://usagetracking.servlet.nordedex.com/", "UploadLogReceiverPort"), UploadLogReceiver.class);
    }

    /**
     * @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return returns UploadLogReceiver
     */
    @WebEndpoint(name = "UploadLogReceiverPort")
    public UploadLogReceiver getUploadLogReceiverPort(WebServiceFeature... features) {
        // Features that are not passed keep their default values.
        return super.getPort(new QName("http://usagetracking.servlet.nordedex.com/", "UploadLogReceiverPort"), UploadLogReceiver.class, features);
    }

}
