package com.nordedex.iseek.standard.preferences;

import java.net.PasswordAuthentication;

public class GeneralInfo {
    public String firstName = "";
    public String lastName = "";
    public String emailAddress = "";
    public String platform = GeneralPreferencePane.lookAndFeelNames[0];
    public String locale;
    public String phoneNumber = "";
	
	public GeneralInfo() {
		// Linux and Unix default to the second look-and-feel name; every other system keeps the
		// first.
		String os = System.getProperty("os.name");
		if (os.startsWith("Linux") || os.startsWith("Unix"))
			platform = GeneralPreferencePane.lookAndFeelNames[1];
	}

    /**
     * The connection method, e.g. "Use auto config file", stored as "connectionMethod".
     */
    public String getConfigOption() {
        return locale;
    }

    public String getConnectionType() {
        return locale;
    }

    public void setConnectionType(String connectionType) {
        locale = connectionType;
    }

    public String getProxyPort() {
        return firstName;
    }

    public void setProxyPort(String proxyPort) {
        firstName = proxyPort;
    }

    public String getProxyHost() {
        return lastName;
    }

    public void setProxyHost(String proxyHost) {
        lastName = proxyHost;
    }

    public String getAutoConfigFile() {
        return emailAddress;
    }

    public void setAutoConfigFile(String autoConfigFile) {
        emailAddress = autoConfigFile;
    }

    /**
     * The proxy user name and password given as the "http.proxyUser" and "http.proxyPassword"
     * system properties, or null when no user is given.
     */
    public PasswordAuthentication getProxyAuthentication() {
        String user = System.getProperty("http.proxyUser");
        if (user == null || user.length() == 0) {
            return null;
        }
        return new PasswordAuthentication(user, System.getProperty("http.proxyPassword", "").toCharArray());
    }

    /**
     * Whether to check for new versions when the program starts; on unless switched off.
     */
    private boolean checkForUpdates = true;
    private boolean checkBetaVersions = false;

    public boolean isCheckForUpdates() {
        return checkForUpdates;
    }

    public void setCheckForUpdates(boolean checkForUpdates) {
        this.checkForUpdates = checkForUpdates;
    }

    public boolean isCheckBetaVersions() {
        return checkBetaVersions;
    }

    public void setCheckBetaVersions(boolean checkBetaVersions) {
        this.checkBetaVersions = checkBetaVersions;
    }
}
