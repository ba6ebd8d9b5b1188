/*
 * Holds a FolderDetails together with a CreateFolderRequest.CreatedFolderInfo as two final,
 * package-visible fields set once in the constructor.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.nucleus.rest.model.FolderDetails;
import com.nordedex.plugins.cloud.workspace.requests.CreateFolderRequest;

class CreatedFolder {
    final FolderDetails details;
    final CreateFolderRequest.CreatedFolderInfo detailsRequest;

    CreatedFolder(FolderDetails details, CreateFolderRequest.CreatedFolderInfo detailsRequest) {
        this.details = details;
        this.detailsRequest = detailsRequest;
    }

}
