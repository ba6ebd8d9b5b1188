/*
 * Holds the mutable options for a document update: progress reporting, retry behaviour, whether to
 * mark the update complete, metadata-only updating, blob compression, system updates and creation
 * of strong relationships. A default-constructed instance has an empty progress listener, default
 * retry options, completion and relationship creation switched on, and the other three flags off.
 * The second constructor copies five settings from an UploadConfiguration.
 */
package com.nordedex.geneious.nucleus.publicapi;

import com.nordedex.geneious.nucleus.RetryOptions;

import jebl.util.ProgressListener;

/**
 * Configuration options for updating documents in the database
 *
 */
public class UpdateConfiguration {
    /**
     * Defaults to ProgressListener.EMPTY rather than null, so a caller that never sets a listener
     * still has one.
     */
    private ProgressListener progressListener = ProgressListener.EMPTY;
    private boolean setToComplete = true;
    private RetryOptions retryOptions = RetryOptions.getDefaults();
    private boolean updateMetadataOnly = false;
    private boolean compressBlobs = false;
    private boolean systemUpdate = false;
    private boolean shouldCreateNucleusStrongRelationships = true;

    public UpdateConfiguration() {
    }

    /**
     * Metadata-only and system update are not read from config, so they keep their default of
     * false; a null config throws NullPointerException at the first getter call.
     */
    public UpdateConfiguration(UploadConfiguration config) {
        this.progressListener = config.getProgressListener();
        this.setToComplete = config.isSetToComplete();
        this.retryOptions = config.getRetryOptions();
        this.compressBlobs = config.isCompressBlobs();
        this.shouldCreateNucleusStrongRelationships = config.getShouldCreateNucleusStrongRelationships();
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * There is no null check, so a null argument replaces the empty default.
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public boolean isSetToComplete() {
        return setToComplete;
    }

    public void setSetToComplete(boolean setToComplete) {
        this.setToComplete = setToComplete;
    }

    public RetryOptions getRetryOptions() {
        return retryOptions;
    }

    public void setRetryOptions(RetryOptions retryOptions) {
        this.retryOptions = retryOptions;
    }

    public boolean isUpdateMetadataOnly() {
        return updateMetadataOnly;
    }

    public void setUpdateMetadataOnly(boolean updateMetadataOnly) {
        this.updateMetadataOnly = updateMetadataOnly;
    }

    public void setCompressBlobs(boolean compressBlobs) {
        this.compressBlobs = compressBlobs;
    }

    public boolean isCompressBlobs() {
        return compressBlobs;
    }

    public boolean isSystemUpdate() {
        return systemUpdate;
    }

    public void setSystemUpdate(boolean systemUpdate) {
        this.systemUpdate = systemUpdate;
    }

    public void setShouldCreateNucleusStrongRelationships(boolean shouldCreateNucleusStrongRelationships) {
        this.shouldCreateNucleusStrongRelationships = shouldCreateNucleusStrongRelationships;
    }

    public boolean getShouldCreateNucleusStrongRelationships() {
        return shouldCreateNucleusStrongRelationships;
    }
}
