/*
 * Returns a distinct copy of a loaded class. Its class file bytes are read through the class's own
 * loader, optionally cached per class in a static map, and defined in a fresh child loader, so
 * each call yields a new Class object with the same name. A static counter records the calls.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

class ClassDuplicator {

    private static int duplicationCount = 0;

    public static synchronized <T> Class<T> duplicateClass(Class<? extends T> cl, boolean cacheBytes) throws IOException {
        // Counted before reading, so calls that then fail with IOException still count.
        duplicationCount++;
        byte[] bytes = null;
        if (cacheBytes) {
            bytes = classBytes.get(cl);
        }
        if (bytes == null) {
            bytes = getBytesForClass(cl);
            if (cacheBytes) {
                classBytes.put(cl, bytes);
            }
        }
        // A new loader per call makes each result distinct, and defining the bytes here directly
        // keeps the parent from supplying its existing class.
        ClassDuplicatorClassLoader newLoader = new ClassDuplicatorClassLoader(cl.getClassLoader());
        return (Class<T>)newLoader.defineClass(cl.getName(), bytes);
    }

    private static Map<Class, byte[]> classBytes = new HashMap<Class, byte[]>();

    private static byte[] getBytesForClass(Class cl) throws IOException {
        final ClassLoader loader = cl.
                getClassLoader();
        String classFileName = cl.getName();
        classFileName = classFileName.replace('.', '/');
        classFileName = classFileName + ".class";
        InputStream in = loader.getResourceAsStream(classFileName);
        if (in == null) {
            throw new IOException("Can't find class file for "+classFileName);
        }
        byte[] bytes = getBytesFromStream(in);
        in.close();
        return bytes;
    }

    @SuppressWarnings({"ClassLoaderInstantiation"})
    private static class ClassDuplicatorClassLoader extends URLClassLoader {
        private ClassDuplicatorClassLoader(ClassLoader parent) {
            // With no URLs, this loader finds other classes only through its parent.
            super(new URL[0], parent);
        }

        @SuppressWarnings({"ClassLoaderDefineClassCalled"})
        public Class defineClass(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    private static byte[] getBytesFromStream(InputStream inputStream) throws IOException {
        // Doubles when full: a 2500-byte stream grows the buffer from 1000 to 2000, then 4000,
        // until read returns -1.
        byte[] bytes = new byte[1000];
        int totalBytesRead = 0;
        while (true) {
            int spaceLeft = bytes.length-totalBytesRead;
            if (spaceLeft==0) {
                byte[] newBytes = new byte[bytes.length*2];
                System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
                bytes = newBytes;
                spaceLeft = bytes.length-totalBytesRead;
            }

            int bytesRead = inputStream.read(bytes, totalBytesRead, spaceLeft);
            if (bytesRead==-1) {
                break;
            }
            totalBytesRead += bytesRead;
        }
        // Trims to the bytes read, as defineClass below uses the whole array length.
        byte[] results = new byte[totalBytesRead];
        System.arraycopy(bytes, 0, results, 0, totalBytesRead);
        return results;
    }

    static int getDuplicationCount() {
        return duplicationCount;
    }
}
