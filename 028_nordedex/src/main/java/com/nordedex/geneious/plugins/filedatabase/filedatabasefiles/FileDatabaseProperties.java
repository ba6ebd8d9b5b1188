/*
 * Supplies the locations and size figures for a file database's properties file, on top of
 * UpdatingProperties. The file name is the subclass's property file name plus ".properties". A
 * bundled copy is read from the classpath beside getFileClass, an updated copy lives under the
 * user data directory, and an online location is formed from the same name. Size entries are
 * looked up by key and converted from millions of bytes to bytes.
 */
package com.nordedex.geneious.plugins.filedatabase.filedatabasefiles;

import com.nordedex.geneious.common.updatedProperties.UpdatingProperties;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.DataDirectory;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings({ "JavadocReference" })
public abstract class  FileDatabaseProperties extends UpdatingProperties {
  protected abstract String getPropertyFileName();

    protected abstract String getDatabaseFileName();

    protected abstract long getDefaultUpdateInterval();

    protected String getFilename() {
        return getPropertyFileName()+".properties";
    }

    // Appends getFilename to a fixed base address, so the online copy shares its name with the
    // bundled and updated copies.
    protected String getFileLocationOnline() {
        return "http://www.vendor.example/assets/" + getFilename();
    }

    protected InputStream getDefaultInputStream() {
        String filename = getFilename();
        // The leading slash makes the lookup start at the classpath root rather than at the
        // class's package. A missing resource becomes a RuntimeException instead of a null return.
        InputStream stream = getFileClass().getResourceAsStream("/"+filename);
        if (stream == null) {
            throw new RuntimeException("Couldn't find inputStream for "+filename+" in "+getFileClass());
        }
        return stream;
    }

    protected abstract Class<? extends FileDatabaseFile> getFileClass();

    protected File getUpdatedFile() {
        List<String> dirAndFileHierarchy = Arrays.asList("resources","standardPlugins", getPropertyFileName(), getFilename());
        //Create directory hierarchy if not already present
        for(int i = 1; i < dirAndFileHierarchy.size(); i++){
            // Creates each parent one level at a time. For a property file name X it makes
            // resources, then resources/standardPlugins, then resources/standardPlugins/X. It
            // stops before the properties file itself, which is only returned as a path.
            final File subDir = DataDirectory.getFileInUserDataDirectory(StringUtilities.join(File.separator, dirAndFileHierarchy.subList(0,i)));
            if(!subDir.exists()){
                subDir.mkdir();
            }
        }
        return DataDirectory.getFileInUserDataDirectory(StringUtilities.join(File.separator, dirAndFileHierarchy));
    }
        
    // The upper-cased property file name, so a name of mydb gives MYDB.
    protected String getPreferencePrefix() {
        return getPropertyFileName().toUpperCase();
    }

    protected double getSize() {
        final String sizeString = get(getDatabaseFileName()+"_SIZE");
        // The stored value is in millions of bytes, so an entry of 2.5 returns 2,500,000. A
        // missing key, or an entry of exactly -1, raises IllegalStateException, and text that is
        // not a number fails inside Double.valueOf.
        double downloadSize = sizeString == null ? -1 : Double.valueOf(sizeString);
        if (downloadSize == -1) {
            throw new IllegalStateException("there's no entry for this file ("+getDatabaseFileName()+") in the properties");
        }
        return downloadSize*(1000*1000);
    }

    protected double getUnzippedSize() {
        // Same conversion and failure rules as getSize, read from the _UNZIPPEDSIZE key.
        final String sizeString = get(getDatabaseFileName()+"_UNZIPPEDSIZE");
        double downloadSize = sizeString == null ? -1 : Double.valueOf(sizeString);
        if (downloadSize == -1) {
            throw new IllegalStateException("there's no entry for this file ("+getDatabaseFileName()+") in the properties");
        }
        return downloadSize*(1000*1000);
    }

    protected double getZippedSize() {
        // Same conversion and failure rules as getSize, read from the _ZIPPEDSIZE key.
        final String sizeString = get(getDatabaseFileName()+"_ZIPPEDSIZE");
        double downloadSize = sizeString == null ? -1 : Double.valueOf(sizeString);
        if (downloadSize == -1) {
            throw new IllegalStateException("there's no entry for this file ("+getDatabaseFileName()+") in the properties");
        }
        return downloadSize*(1000*1000);
    }

    public abstract double getLocalSize();

    public abstract double getRemoteSize();
}
