package com.nordedex.plugins.cloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.io.File;
import java.util.List;

/**
 * Plugin entry point that provides the cloud GeneiousService.
 */
public final class CloudPlugin extends GeneiousPlugin {
    /**
     * Builds a throwaway CloudPlugin while the class loads, only to read the version string
     * returned below. NucleusCloudService uses it as the session name when none is configured.
     */
    public static final String version =  new CloudPlugin().getVersion();

    @Override
    public String getName() {
        return "Geneious Cloud Database";
    }

    @Override
    public String getDescription() {
        return "Connects Geneious Prime users to their Geneious Account.";
    }

    @Override
    public String getHelp() { return ""; }

    @Override
    public String getAuthors() {
        return "Example Software Ltd";
    }

    @Override
    public String getVersion() {
        return "0.5.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }

    @Override
    public int getMaximumApiVersion() {
        // Pairs with the minimum above: API major version 4 only, from release 4.202407.
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[]{new NucleusCloudService()};
    }

    public List<String> getDependencies() {
        return List.of("Sequence Alignment", "JsonImportExport");

    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        // Cloud features start only after the base plugin is initialised. On shutdown they stop
        // only after the base plugin has shut down.
        CloudFeatures.initialize();
    }

    @Override
    public void shutdown() {
        super.shutdown();
        CloudFeatures.shutdown();
    }

    public static String getCloudName() {
        return "Geneious Cloud";
    }

    /**
     * Returns {@code true} if this Geneious install is associated with a "personal" license.
     */
    public static boolean isPersonalLicense() {
        // Calling equalsIgnoreCase on the literal means a null modality gives false instead of
        // throwing. At most one of the three license checks can be true for a given modality.
        return "personal".equalsIgnoreCase(PrivateApiUtilities.getLicenseModality());
    }

    /**
     * Returns {@code true} if this Geneious install is associated with a "group" license.
     */
    public static boolean isGroupLicense() {
        return "group".equalsIgnoreCase(PrivateApiUtilities.getLicenseModality());
    }

    /**
     * Returns {@code true} if this Geneious install is associated with a "floating" license.
     */
    public static boolean isFloatingLicense() {
        return "floating".equalsIgnoreCase(PrivateApiUtilities.getLicenseModality());
    }


}
