/*
 * Supplies the configuration for the custom BLAST download: property file name, update interval,
 * domain, directory, version and the archive names and sizes. initialise picks a Windows or Unix
 * subclass once, based on Utils.getPlatform, and stores it in a static field that getProperties
 * returns. Every key is read through the inherited get method. The Windows variant uses one file
 * name for both the remote and the local copy, while the Unix variant keys its zipped and unzipped
 * names by platform and JVM data model.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseProperties;
import com.nordedex.utilities.Utils;

public abstract class LocalBlastFileDatabaseProperties extends FileDatabaseProperties {
    /**
     * The value is set by initialise, and both subclasses return it as their file class.
     */
    protected static Class owningClass;
    private static LocalBlastFileDatabaseProperties properties;

    protected String getPropertyFileName() {
        return "customBlast";
    }

    protected long getDefaultUpdateInterval() {
        // 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
        return 1000 * 60 * 60 * 24; //24 hours
    }

    protected abstract String remoteName();

    protected abstract String localName();

    /**
     * Because the constructor is private, only the nested subclasses can extend this class.
     */
    private LocalBlastFileDatabaseProperties() {

    }

    /**
     * Must be called before getProperties or LocalBlastDatabaseFile is first used; until then the
     * shared instance is null. A second call replaces the instance.
     */
    public static void initialise(Class owningClass) {
        LocalBlastFileDatabaseProperties.owningClass = owningClass;
        properties = Utils.getPlatform().equals(Utils.Platform.Windows) ? new WindowsProperties() : new UnixProperties();
    }

    static LocalBlastFileDatabaseProperties getProperties() {
        return properties;
    }

    String getDomain() {
        return get("BLAST_DOMAIN");
    }

    String getDirectory() {
        return get("BLAST_DIRECTORY");
    }

    String getVersion() {
        return get("BLAST_VERSION");
    }

    private static class WindowsProperties extends LocalBlastFileDatabaseProperties {

        protected String getDatabaseFileName() {
            // The key includes the JVM's data model property, so a 64-bit JVM reads
            // "Windows_64_NAME".
            return get("Windows_"+System.getProperty("sun.arch.data.model")+"_NAME");
        }

        protected Class<? extends FileDatabaseFile> getFileClass() {
            return LocalBlastFileDatabaseProperties.owningClass;
        }

        /**
         * Remote and local sizes are equal because this variant does not distinguish a zipped form
         * from an unzipped one.
         */
        @Override
        public double getRemoteSize() {
            return getSize();
        }

        @Override
        public double getLocalSize() {
            return getSize();
        }

        @Override
        protected String remoteName() {
            return getDatabaseFileName();
        }

        @Override
        protected String localName() {
            return getDatabaseFileName();
        }
    }

    private static class UnixProperties extends LocalBlastFileDatabaseProperties {

        /**
         * For example, Linux on a 64-bit JVM gives "Linux_64", so the names are read from
         * "Linux_64_ZIPPEDNAME" and "Linux_64_UNZIPPEDNAME".
         */
        private static String getPrefix() {
            return getPlatformComponent() + "_" + System.getProperty("sun.arch.data.model");
        }

        private static String getPlatformComponent() {
            switch(Utils.getPlatform()) {
                case SolarisSparc:
                    return "Solaris";
                case SolarisX86:
                   return "SolarisX86";
                case Linux:
                    return "Linux";
                case MacOS:
                    return "MacOS";
                // This throws only when a name is looked up, not when initialise chooses this
                // subclass.
                default:
                    throw new IllegalStateException("Unspported operating system");
            }
        }

        protected Class<? extends FileDatabaseFile> getFileClass() {
            return LocalBlastFileDatabaseProperties.owningClass;
        }

        protected String remoteName() {
            return get(getPrefix()+"_ZIPPEDNAME");
        }

        protected String localName() {
            return get(getPrefix()+"_UNZIPPEDNAME");
        }

        protected String getDatabaseFileName() {
            return get(getPrefix()+"_ZIPPEDNAME");
        }

        @Override
        public double getRemoteSize() {
            return getZippedSize();
        }

        @Override
        public double getLocalSize() {
            return getUnzippedSize();
        }
    }
}
