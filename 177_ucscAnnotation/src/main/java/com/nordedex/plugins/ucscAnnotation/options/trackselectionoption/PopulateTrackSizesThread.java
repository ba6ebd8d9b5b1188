/*
 * Runs in the background over a map from tree nodes to URLs. For each entry it appends the
 * resource's reported size to the node's label and tells the tree model that the node changed. The
 * cancel flag is checked before each URL and again before each tree update.
 */
package com.nordedex.plugins.ucscAnnotation.options.trackselectionoption;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import jebl.util.Cancelable;

class PopulateTrackSizesThread extends Thread {
    final Map nodeUrls;
    final Cancelable cancelable;

    final TrackSelectionOption option;

    PopulateTrackSizesThread(TrackSelectionOption option, String name, Map urls, Cancelable cancelable) {
        super(name);
        this.option = option;
        nodeUrls = urls;
        this.cancelable = cancelable;
    }

    @Override
    public void run() {
        for(final Map.Entry entry : (Set<Map.Entry>)nodeUrls.entrySet()) {
            if(cancelable.isCanceled()) {
                return;
            }
            // A malformed URL or an I/O failure leaves that node's label as it was and moves on to
            // the next entry.
            try {
                URLConnection connection = new URL((String)entry.getValue()).openConnection();
                // Follows at most one redirect: if the first response names a Location, the size
                // is read from a connection to that address instead.
                String redirected = connection.getHeaderField("Location");
                if(redirected != null) {
                    connection = new URL(redirected).openConnection();
                }
                ((SelectableTreeNode)entry.getKey()).setUserObject(((SelectableTreeNode)entry.getKey()).getUserObject() + " (" + StringUtilities.bytesToString(connection.getContentLength()) + ")");
                // The label is changed on this worker thread, but the model notification is handed
                // to ThreadUtilities so that it runs on the Swing thread.
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        if(cancelable.isCanceled()) {
                            return;
                        }
                        ((DefaultTreeModel)option.tree.getModel()).nodeChanged((TreeNode)entry.getKey());
                    }
                });
            } catch(MalformedURLException e1) {
            } catch(final IOException e) {
            }
        }
    }
}
