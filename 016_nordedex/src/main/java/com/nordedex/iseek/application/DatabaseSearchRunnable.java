/*
 * Switches the owner frame to the service with the given id, then runs a basic search for the
 * query in that service's panel, dispatched through ThreadUtilities.invokeNowOrLater.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;

class DatabaseSearchRunnable implements Runnable {
	final String sourceId;
	final String query;
	final ISeekFrame$22 owner;

	DatabaseSearchRunnable(ISeekFrame$22 owner, String sourceId, String query) {
		this.owner = owner;
		this.sourceId = sourceId;
		this.query = query;
	}

	public void run() {
		owner.selectService(sourceId);
		ServicePanel panel = owner.this$0.mainFrameHelper
				.getSelectedServicePanel();
		// Fails fast when the selected panel is not a database service, since only
		// DatabaseServicePanel offers doBasicSearch.
		if (!(panel instanceof DatabaseServicePanel))
			throw new IllegalArgumentException(
					"Service is not a database service!");
		final DatabaseServicePanel searchPanel = (DatabaseServicePanel) panel;
		assert (searchPanel.getService().getUniqueID().equals(sourceId)) : "Sources panel not selected!";
		ThreadUtilities.invokeNowOrLater(new Runnable() {

			public void run() {
				searchPanel.doBasicSearch(query);
			}

		});
	}

}
