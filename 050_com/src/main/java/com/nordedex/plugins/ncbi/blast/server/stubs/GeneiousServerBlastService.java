/*
 * Creates client proxies for the remote BLAST service. It uses either a WSDL file bundled beside
 * this class with the default service name, or a WSDL URL and service name that the caller
 * supplies.
 */
package com.nordedex.plugins.ncbi.blast.server.stubs;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * The name and namespace must match the service element in the WSDL.
 */
@WebServiceClient(name = "GeneiousServerBlastService", targetNamespace = "http://blast.geneiousserver.nordedex.com/")
public class GeneiousServerBlastService
    extends Service
{

    private final static URL WSDL_LOCATION;

    static {

        // Class.getResource resolves the bare name relative to this class's package and returns
        // null if no such resource is on the classpath.
        WSDL_LOCATION = GeneiousServerBlastService.class.getResource("GeneiousServerBlastService.wsdl");
    }

    /**
     * Lets a caller use a different WSDL document or service QName instead of the bundled defaults
     * that the no-argument constructor uses.
     */
    public GeneiousServerBlastService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public GeneiousServerBlastService() {
        super(WSDL_LOCATION, new QName("http://blast.geneiousserver.nordedex.com/", "GeneiousServerBlastService"));
    }

    /**
     * 
     * @return
     *     returns GeneiousServerBlast
     */
    @WebEndpoint(name = "GeneiousServerBlastPort")
    public GeneiousServerBlast getGeneiousServerBlastPort() {
        // Asks the Service for a GeneiousServerBlast proxy bound to the GeneiousServerBlastPort
        // port in the WSDL.
        return super.getPort(new QName("http://blast.geneiousserver.nordedex.com/", "GeneiousServerBlastPort"), GeneiousServerBlast.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns GeneiousServerBlast
     */
    @WebEndpoint(name = "GeneiousServerBlastPort")
    public GeneiousServerBlast getGeneiousServerBlastPort(WebServiceFeature... features) {
        // Same as the no-argument form, but also configures the given features on the proxy.
        return super.getPort(new QName("http://blast.geneiousserver.nordedex.com/", "GeneiousServerBlastPort"), GeneiousServerBlast.class, features);
    }

}
