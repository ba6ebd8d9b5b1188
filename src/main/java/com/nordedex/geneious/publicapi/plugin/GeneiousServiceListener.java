package com.nordedex.geneious.publicapi.plugin;

/**
 * Told of changes to a {@link GeneiousService}: its status, name, label and icons, messages it wants
 * shown, and child services added or removed. A service tells its listeners through
 * {@link GeneiousService#getGeneiousServiceListener()}.
 */
public interface GeneiousServiceListener {

    void statusChanged(GeneiousService.ServiceStatus newStatus);

    void nameChanged();

    void serviceTreeLabelChanged();

    void iconsChanged();

    void childServiceAdded(GeneiousService newService);

    void childServiceRemoved(GeneiousService serviceRemoved);

    /**
     * @param formattedString a message to show for the service, or null to clear it.
     */
    void setMessage(String formattedString);
}
