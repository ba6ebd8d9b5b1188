package com.nordedex.iseek.standard.preferences;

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
}
