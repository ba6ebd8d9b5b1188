/*
 * Holds optional proxy settings for the activation tool, filled by the constructors,
 * setUseridAndPassword or command-line flags, and turned back into tool flags by getArguments. A
 * null field means unset. setParameters rejects proxy flags on Windows and repeated flags.
 * getArguments requires a port whenever a host is set and a user ID whenever a password is set.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds proxy information
 */
public class Proxy {
    private String host;
    private String port;
    private String userid;
    private String password;

    public Proxy(){

    }

    public Proxy(String host, String port, String userid, String password) {
        this.host = host;
        this.port = port;
        this.userid = userid;
        this.password = password;
    }

    public Proxy(String host, String port) {
        this.host = host;
        this.port = port;
    }

    public void setUseridAndPassword(String userid, String password){
        this.userid=userid;
        this.password=password;
    }

    /**
     * Sets parameters based on command line arguments
     * @param args the command line arguments
     */
    public void setParameters(String[] args){
        // Starts at index 1 and stops before the last element, so args[0] is never read and a flag
        // in last position, which has no value after it, is ignored. For example {x, -proxyHost,
        // h, -proxyPort, 8080} sets host h and port 8080.
        for (int i = 1; i < args.length - 1; i++) {
            if (args[i].equals("-proxyHost")) {
                // The Windows check runs only when a proxy flag is present, so other arguments are
                // accepted on every OS.
                failIfWindows();
                // A value already set, including one from a constructor, counts as a repeat.
                if (host != null) {
                    throw new IllegalArgumentException("proxy host set more than once");
                }
                host = args[i + 1];
            } else if (args[i].equals("-proxyPort")) {
                failIfWindows();
                if (port != null) {
                    throw new IllegalArgumentException("proxy port set more than once");
                }
                port = args[i + 1];
                try {
                    // Parsed only to check that it is numeric; the port is kept as the original
                    // string.
                    Integer.parseInt(port);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Proxy port was not a number: " + port);
                }
            } else if (args[i].equals("-proxyUserid")) {
                failIfWindows();
                if (userid != null) {
                    throw new IllegalArgumentException("proxy userid set more than once");
                }
                userid = args[i + 1];
            } else if (args[i].equals("-proxyPassword")) {
                failIfWindows();
                if (password != null) {
                    throw new IllegalArgumentException("proxy password set more than once");
                }
                password = args[i + 1];
            }
        }

    }

    private void failIfWindows(){
        if(SystemUtilities.isWindows()){
            throw new IllegalArgumentException("Windows uses proxy settings from WinInet; " +
                    "do not attempt to set them here");
        }
    }

    /**
     *
     * @return an array of appropriate arguments to be passed to appactutil
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     * if this is set up incorrectly
     */
    public String[] getArguments() throws DocumentOperationException {
        if (host == null) {
            // No host means no proxy arguments, whatever port or credentials are set.
            return new String[0];
        } else {
            if(port == null) {
                throw new DocumentOperationException("Proxy host is defined but no port");
            }
            // With all four set the result is -proxyHost h -proxyPort 8080 -proxyUserid u
            // -proxyPassword p; a user ID without a password is allowed.
            List<String> args = new ArrayList<String>(Arrays.asList("-proxyHost", host, "-proxyPort", port));
            if(userid != null) {
                args.add("-proxyUserid");
                args.add(userid);
            }
            if(password != null) {
                if (userid == null) {
                    throw new DocumentOperationException("Proxy password is defined but no user ID");
                }
                args.add("-proxyPassword");
                args.add(password);
            }
            return args.toArray(new String[args.size()]);
        }
    }

    /**
     *
     * @return instructions for usage.  Should normally look something like:
     * [-proxyHost &lt;proxy host&gt; -proxyPort &lt;proxy port&gt; [-proxyUserid &lt;proxy userid&gt; -proxyPassword &lt;proxy password&gt;]]
     */
    public static String getInstructions() {
        return "[-proxyHost <proxy host> -proxyPort <proxy port> [-proxyUserid <proxy userid> -proxyPassword <proxy password>]]";
    }
}
