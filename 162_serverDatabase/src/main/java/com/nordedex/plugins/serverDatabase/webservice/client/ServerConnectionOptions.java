/*
 * Connection options for reaching the database through its SOAP web service. The user's host
 * option is turned into a full endpoint URL and a short display name. It is also turned into a
 * configured service proxy, which is wrapped in a DatabaseWebServiceClient together with the user
 * name and password options. The URL and the display name are both derived from the same host
 * value, which is read again on each call.
 */
package com.nordedex.plugins.serverDatabase.webservice.client;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.ConnectionMethodOptions;
import com.nordedex.plugins.serverDatabase.DatabaseAccessor;
import com.nordedex.plugins.serverDatabase.ErrorHandler;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.GeneiousDatabaseWebService;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.GeneiousDatabaseWebServiceService;
import com.sun.xml.ws.developer.StreamingAttachmentFeature;

import java.net.URISyntaxException;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.MTOMFeature;

public class ServerConnectionOptions extends ConnectionMethodOptions {

    public ServerConnectionOptions(String prefix) {
        super(prefix);
    }

    @Override
    public String getConnectionString() {
        String connectionString = (String) hostOption.getValue();
        if(!connectionString.startsWith("http://") && !connectionString.startsWith("https://")) {
            connectionString = "http://" + connectionString;
        }
        if(!connectionString.endsWith("/")) {
            connectionString += "/";
        }
        connectionString += "services/GeneiousDatabaseWebService";
        return connectionString ;
    }

    @Override
    protected String getNiceNameForUsers() {
        String fullUrl = ((String)hostOption.getValue()).trim();
        //chop off trailing forward slash
        if(fullUrl.length() > 1 && fullUrl.charAt(fullUrl.length()-1) == '/') {
            fullUrl = fullUrl.substring(0, fullUrl.length()-1);
        }
        //use whatever follows the last forward slash, if anything
        int afterLastForwardSlashIndex = fullUrl.lastIndexOf("/");
        if(afterLastForwardSlashIndex != -1 && afterLastForwardSlashIndex < fullUrl.length()-1) {
            return fullUrl.substring(afterLastForwardSlashIndex+1);
        } else if(fullUrl.contains("://") && !fullUrl.endsWith("://")) {
            fullUrl = fullUrl.substring(fullUrl.indexOf("://")+3);
        }
        int colonIndex = fullUrl.lastIndexOf(':');
        if(colonIndex != -1) {
            fullUrl = fullUrl.substring(0, colonIndex);
        }
        return fullUrl;
    }

    @Override
    public DatabaseAccessor createAccessorForOptions(ErrorHandler errorHandler) throws DatabaseServiceException
    {
        try
        {
            // MTOM sends binary content as attachments, and the streaming attachment feature
            // controls how the client buffers those attachments.
            GeneiousDatabaseWebService service = new GeneiousDatabaseWebServiceService().getGeneiousDatabaseWebServicePort(new MTOMFeature(), new StreamingAttachmentFeature("", true, 10000000));
            BindingProvider provider = ((BindingProvider)service);
            // Replaces the address from the service description with the URL built from the host
            // option.
            provider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, getConnectionString());
            // Keeps HTTP session cookies across calls, so the server treats later requests on this
            // proxy as one session.
            provider.getRequestContext().put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
            // JAX-WS reference implementation property that switches on chunked HTTP streaming of
            // requests in 8192-byte chunks.
            provider.getRequestContext().put("com.sun.xml.ws.transport.http.client.streaming.chunk.size", 8192);
            return new DatabaseWebServiceClient(service,
                    (String)userNameOption.getValue(),
                    passwordOption.getPassword(), errorHandler);
        }
        catch(WebServiceException ex)
        {
            // A URISyntaxException cause means the host text produced a malformed endpoint, so the
            // message names the URL that was built. Other failures keep the service's own message.
            throw new DatabaseServiceException(ex, ex.getCause() instanceof URISyntaxException ? "Invalid URL "+getConnectionString() : ex.getMessage(), false);
        }
    }
}
