package com.nordedex.geneious.common.updatedProperties;

import com.nordedex.utilities.DataDirectory;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Singleton table of named URL strings, refreshed once a day from the online properties file.
 */
public class UrlStrings extends UpdatingProperties {
    @Override
    protected long getDefaultUpdateInterval() {
        return A_DAY_IN_MILLISECONDS;
    }

    @Override
    protected String getFileLocationOnline() {
        return System.getProperty("propertiesLocation", "https://www.vendor.example/assets/properties.txt");
    }

    @Override
    protected InputStream getDefaultInputStream() {
        return UrlStrings.class.getClassLoader().getResourceAsStream("properties.txt");
    }

    @Override
    protected File getUpdatedFile() {
        return DataDirectory.getFileInUserDataDirectory("properties.txt");
    }

    @Override
    protected String getPreferencePrefix() {
        return "URLS";
    }

    private UrlStrings() {}

    /**
     * Created at class load; the superclass constructor starts the timer, and the first update
     * runs at once.
     */
    private static UrlStrings instance = new UrlStrings();
    public static UrlStrings get(){
        return instance;
    }

    /**
     * Returns a {@link URL} for the URL strings <code>name</code>.  If the string cannot be found or is
     * malformed, a {@link RuntimeException} will be thrown.
     *
     * @param name name of the url string to be used
     * @return a {@link URL} object for the string <code>name</code>
     */
    public URL getUrl(String name){
        try{
            // A missing key yields null, which new URL rejects with MalformedURLException; the
            // cause is not kept in the rethrown exception.
            return new URL(get(name));
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid URL from key " + name);
        }
    }

    /**
     * Unlike getUrl, this returns null for a missing key.
     */
    public String getUrlString(String name){
        return get(name);
    }
}
