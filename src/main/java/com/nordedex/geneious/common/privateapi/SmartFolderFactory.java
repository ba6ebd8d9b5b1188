/*
 * Holds one static SmartFolderFactoryImplementation and forwards the creation and removal of smart
 * folders for database services to it. setImplementation must be called first; hasImplementation
 * lets callers check this.
 */
package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

/**
 * Creates smart folders for WritableDatabaseServices
 */
public class SmartFolderFactory {
    private static SmartFolderFactoryImplementation implementation;

    public static SmartFolder getSmartFolderFor(WritableDatabaseService service) {
        // When no implementation is set, this fails the assertion if assertions are on and returns
        // null otherwise.
        if(implementation == null) {
            assert false : "Smart folder implementation not set!";
            return null;
        }
        return implementation.createSmartFolderFor(service);
    }

    public static void removeSmartFolder(SmartFolder smartFolder) {
        // There is no null check here, so this throws NullPointerException if no implementation
        // has been set.
        implementation.removeSmartFolder(smartFolder);
    }

    public static boolean hasImplementation(){
        return implementation != null;
    }

    public static void setImplementation(SmartFolderFactoryImplementation implementation) {
        SmartFolderFactory.implementation = implementation;
    }

    public interface SmartFolderFactoryImplementation {
        SmartFolder createSmartFolderFor(WritableDatabaseService service);

        void removeSmartFolder(SmartFolder folder);
    }
}
