/*
 * Stores a preferences tree as one properties file per node, under "preferences/" plus the node
 * path inside the user data directory. Nodes are built per slash-separated path, load their file
 * when constructed and are cached in a static map; dotted names such as class names become paths.
 * Changes go to the in-memory Properties and schedule a save through CallSoon one second later,
 * while flush and saveAllNodes write at once. Most SPI methods do nothing; the work is in the
 * overridden node, put, get, clear and childrenNames.
 */
package com.nordedex.utilities;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class FilePreferences  extends AbstractPreferences
{

    /**
     * A leading slash makes the path absolute from the root; otherwise it is joined to this node's
     * path, so "b" on node "a" gives "a/b", found in or added to the cache.
     */
    public final Preferences node(String path)
    {
        if(path.length()>0 && path.charAt(0)=='/')
            return nodeForPath( path.substring(1) );
        else
            return nodeForPath( joinPath(nodePath,path));
    }

    /**
     * Does nothing when the file is absent or the factory forbids reading; I/O errors are printed
     * and the node starts empty. Loading the root's file tells the factory an existing user root
     * file was found.
     */
    private synchronized void load()
    {
        try {
            File f = getPreferencesFile();
            if(!f.exists() || !FilePreferencesFactory.isAllowPreferenceReading())
                return;

            FileInputStream fileInputStream = new FileInputStream(f);
            properties.load(fileInputStream);
            fileInputStream.close();
            if(parent() == null)
                FilePreferencesFactory.setLoadedFromExistingUserRootPreferencesFile();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Skipped when the factory forbids writing; parent folders are made first, and I/O failures
     * are rethrown as BackingStoreException.
     */
    private synchronized void save() throws BackingStoreException {
        if(!FilePreferencesFactory.isAllowPreferenceWriting())
            return;
        try {
            File f = getPreferencesFile();

            f.getParentFile().mkdirs();

            FileOutputStream fileOutputStream = new FileOutputStream(f);
            properties.store( fileOutputStream, "---No Comment---");
            fileOutputStream.close();

        } catch (FileNotFoundException e) {
            throw new BackingStoreException( e );
        } catch (IOException e) {
            throw new BackingStoreException( e );
        }
    }

    private File getPreferencesFile()
    {
        return new File(getDirectory(), "preferences.XML");
    }
    
    /**
     * Constructing reads the node's file at once; nodeForPath caches what it builds so a path
     * reached through it is constructed only once.
     */
    private FilePreferences(FilePreferences parent, String name)
    {
        super(parent, name);
        nodePath = parent == null ? name : joinPath(parent.nodePath, name);
        load();
    }

    public static synchronized Preferences userNodeForPackage(Class paramClass) {
        return nodeForPath(paramClass.getName());
    }

    public static Preferences userRoot() {

        return root;
    }

    public final synchronized void put(String paramString1, String paramString2)
    {
        // Setting a key to its current value returns early and schedules no save; a null value
        // throws NullPointerException here.
        if(paramString2.equals(properties.getProperty(paramString1)))
            return;

        properties.setProperty(paramString1, paramString2);
        
        scheduleSave();
    }

    private synchronized void scheduleSave() {
        // Each call passes this node's same saveTask with mayReplace true, so a burst of changes
        // becomes one save about a second after the last.
        CallSoon.callAfter(saveTask, 1000, true);
    }

    public final synchronized String get(String paramString1, String paramString2)
    {
        return properties.getProperty(paramString1, paramString2);
    }

    public final synchronized void clear() throws BackingStoreException
    {
        // Clearing an already empty node schedules nothing.
        if(properties.size()==0)
            return;
        
        properties.clear();
        scheduleSave();
    }

    /**
     * Child names come from subfolders on disk, not from the cache; a missing or unlistable folder
     * yields an empty array.
     */
    public final String[] childrenNames() throws BackingStoreException
    {
        File dir = getDirectory();

        File[] folderList = dir.listFiles(new FileFilter(){
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });

        int count = folderList != null ? folderList.length : 0;

        String[] result = new String[ count ];
        for(int i = 0; i < result.length; i++)
        {
            result[i] = folderList[i].getName();
        }
        return result;

    }

    private File getDirectory() {
        return DataDirectory.getFileInUserDataDirectory("preferences/"+nodePath);
    }

    public final void putSpi(String paramString1, String paramString2) {
    }

    public final String getSpi(String paramString) {
        return null;
    }

    public final void removeSpi(String paramString) {
    }

    public final void removeNodeSpi() throws BackingStoreException
    {
    }

    public final String[] keysSpi() throws BackingStoreException
    {
        return new String[0];
    }

    public final String[] childrenNamesSpi() throws BackingStoreException
    {
        return new String[0];
    }

    public final AbstractPreferences childSpi(String paramString)
    {
        return null;
    }

    public final void syncSpi() throws BackingStoreException
    {
    }

    public final void flushSpi() throws BackingStoreException
    {
        // Writes this node's file immediately instead of waiting for a scheduled save.
        save();
    }

    /**
     * With no slash, or a leading one, a new child named by the whole string is made. Otherwise
     * the first segment is resolved through the cache and asked for the rest: "a/b/c" gets node
     * "a", which is asked for "b/c", and so on.
     */
    private FilePreferences childNode(String someString)
    {
        int firstSlash = someString.indexOf('/');
        if(firstSlash <= 0)
        {
            return new FilePreferences(this, someString);
        }
        else
        {
            String prefix = someString.substring(0,firstSlash);
            String afterPrefix = someString.substring(firstSlash+1);
            FilePreferences filePreferences = nodeForPath( joinPath(nodePath, prefix));

            return filePreferences.childNode(afterPrefix);
        }

    }

    /**
     * Dots become slashes, so class name "x.y.Z" maps to "x/y/Z". A cached node is returned as is;
     * a new one is built from the root and stored under that path.
     */
    private static synchronized FilePreferences nodeForPath(String someString)
    {
        someString=someString.replace('.','/');

        FilePreferences existing =  (FilePreferences)nodeCache.get( someString );

        if(existing != null)
            return existing;

        FilePreferences result = root.childNode(someString);

        nodeCache.put( someString, result);

        return result;
    }

    /**
     * A null or empty first part returns the second unchanged, so children of the root get no
     * leading slash.
     */
    private static String joinPath(String part1, String part2)
    {
        if(part1==null || part1.length()==0)
            return part2;
        else
            return part1+"/"+part2;
    }

    public static void saveNode(FilePreferences filePreferences) throws BackingStoreException {
        filePreferences.save();

    }

    /**
     * Saves the root and every node made so far.
     */
    public static synchronized void saveAllNodes() throws BackingStoreException {
        saveNode(root);
        for (Object node : nodeCache.values()) {
            saveNode((FilePreferences) node);
        }
    }

    public Properties properties = new Properties();

    private String nodePath=null;

    /**
     * The root has the empty path, so its file sits directly in the preferences folder.
     */
    public static FilePreferences root=new FilePreferences(null, "");

    /**
     * Each node has its own saveTask instance, so CallSoon keeps a separate pending save per node.
     */
    public Runnable saveTask=new Runnable() {
        public void run() {
            try {
                saveNode( FilePreferences.this );
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    };


    private static Map nodeCache = new HashMap();
}
