/*
 * JAX-WS client factory that binds a WSDL location and a service QName, then hands out typed
 * GeneiousDatabaseWebService proxies for a single named port. The no-argument constructor uses a
 * WSDL document looked up as a classpath resource beside this class. The two-argument constructor
 * lets callers supply their own location and name instead. Each getter asks the Service base class
 * for a proxy of that port.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "GeneiousDatabaseWebServiceService", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/")
    public class GeneiousDatabaseWebServiceService
        extends Service
    {

        private final static URL GENEIOUSDATABASEWEBSERVICESERVICE_WSDL_LOCATION;

        static {
            // Class.getResource resolves the name relative to this class's package and yields null
            // if the file is absent; the default constructor passes the result straight to
            // Service.
            GENEIOUSDATABASEWEBSERVICESERVICE_WSDL_LOCATION = GeneiousDatabaseWebServiceService.class.getResource("GeneiousDatabaseWebService.wsdl");
        }

        public GeneiousDatabaseWebServiceService(URL wsdlLocation, QName serviceName) {
            super(wsdlLocation, serviceName);
        }

        public GeneiousDatabaseWebServiceService() {
            super(GENEIOUSDATABASEWEBSERVICESERVICE_WSDL_LOCATION, new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "GeneiousDatabaseWebServiceService"));
        }

        /**
     *
     * @return
     *     returns GeneiousDatabaseWebService
     */
    @WebEndpoint(name = "GeneiousDatabaseWebServicePort")
    public GeneiousDatabaseWebService getGeneiousDatabaseWebServicePort() {
        // This QName must match a port declared in the WSDL for getPort to locate the endpoint.
        return super.getPort(new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "GeneiousDatabaseWebServicePort"), GeneiousDatabaseWebService.class);
    }

        /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns GeneiousDatabaseWebService
     */
    @WebEndpoint(name = "GeneiousDatabaseWebServicePort")
    public GeneiousDatabaseWebService getGeneiousDatabaseWebServicePort(WebServiceFeature... features) {
        // The port lookup is the same as in the plain overload, with the given features applied to
        // the returned proxy.
        return super.getPort(new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "GeneiousDatabaseWebServicePort"), GeneiousDatabaseWebService.class, features);
    }

}
