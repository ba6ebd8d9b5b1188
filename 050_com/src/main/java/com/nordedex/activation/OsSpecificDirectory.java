/*
 * Builds a platform id by appending an architecture suffix to an OS prefix; both helpers test k.a,
 * k.b and k.c in the same order and throw a RuntimeException naming os.name when none holds.
 */
package com.nordedex.activation;

public class OsSpecificDirectory {
    public static String getPlatformId() {
        return getOsSpecificPrefix() + getArchitectureSuffix();
    }

	public static String getOsSpecificPrefix() {
        if(k.a()) {
            return "win";
        }
        else if(k.b()) {
            return "macos";
        }
        else if(k.c()) {
            return "linux";
        }
        else {
            throw new RuntimeException("Unknown OS: " + System.getProperty("os.name"));
        }
	}

    private static String getArchitectureSuffix() {
        String arch = System.getProperty("os.arch");
        if (k.a()) {
            // Only "x86" yields "32"; "amd64" or a missing property yields "64", giving "win64".
            return "x86".equals(arch) ? "32" : "64";
        } else if (k.b()) {
            return "";
        } else if(k.c()) {
            // Both "x86" and "i386" map to "32", so an i386 machine gives "linux32".
            return "x86".equals(System.getProperty("os.arch")) || "i386".equals(System.getProperty("os.arch")) ? "32" : "64";
        } else {
            throw new RuntimeException("Unknown OS: " + System.getProperty("os.name"));
        }
    }
}
