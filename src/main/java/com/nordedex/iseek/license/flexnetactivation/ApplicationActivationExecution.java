/*
 * Adapts the shared ActivationExecution runner to this application by passing it the "activation"
 * and "appactutil" names and supplying proxy settings. getProxy asks the default ProxySelector
 * which proxy an HTTP URI would use. On Windows, with no proxy, or with a non-socket address, it
 * returns an empty Proxy; otherwise it returns the proxy's host and port plus credentials from
 * ProxyUtilities when any are available.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.ActivationExecution;
import com.nordedex.activation.Proxy;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.standard.preferences.ProxyUtilities;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

public class ApplicationActivationExecution extends ActivationExecution {

    protected ApplicationActivationExecution() {
        super("activation", "appactutil");
    }

    @SuppressWarnings("unchecked")
    protected Proxy getProxy() {
        // The URI only asks the selector which proxy plain HTTP traffic would use; nothing is
        // fetched.
        List<java.net.Proxy> proxyList = ProxySelector.getDefault().select(URI.create("http://www.vendor.example"));

        if (SystemUtilities.isWindows() || proxyList.size() == 0 || !(proxyList.get(0).address() instanceof InetSocketAddress)) {
            return new Proxy();
        }

        InetSocketAddress address = (InetSocketAddress) proxyList.get(0).address();
        // The port is passed as text, e.g. 8080 becomes "8080"; credentials are set only when
        // getPasswordAuthentication2 returns a non-null value.
        Proxy proxy = new Proxy(address.getHostName(), address.getPort() + "");
        PasswordAuthentication userInfo = ProxyUtilities.getPasswordAuthentication2();
        if (userInfo != null) {
            proxy.setUseridAndPassword(userInfo.getUserName(), String.valueOf(userInfo.getPassword()));
        }
        return proxy;
    }
}
