/*
 * Shows sequence searches as jobs of a remote service: running searches come from
 * SequenceSearchManager.getCallbacks and finished ones from completedJobs. A listener registered
 * in the constructor adds a job when a search starts and, when it finishes, sets its final status,
 * fires an update and hands a serializable copy to completedJobs. Shutdown defers to the manager,
 * which first answers canShutdown and then saves its searches from _shutdown. Cancelling finds
 * running callbacks by id, while deleting works only on the completedJobs store.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.r;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.Q;
import com.nordedex.utilities.SerializedXmlSerializableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * @see GeneiousRemoteService
 */
public class SequenceSearchShutdownHookService extends GeneiousRemoteService {

    private final SequenceSearchManager manager;

    /**
     * Stores the completed Sequence Searches so they still show up in the Operations Table after restarting Geneious.
     *
     * @see GeneiousRemoteService#getJobs()
     */
    private final Q<SearchCallbackAsRemoteJobSerializable> completedJobs = new Q<SearchCallbackAsRemoteJobSerializable>("sequenceSearchCompletedJobs.xml", SearchCallbackAsRemoteJobSerializable.class);

    /**
     * Creates our Sequence Searches Remote Service, which shows the Sequence Searches in the Operations Table.
     *
     * @param manager The manager that is managing the running Sequence Searches
     */
    public SequenceSearchShutdownHookService(SequenceSearchManager manager) {
        this.manager = manager;
        // The manager calls the one-argument a from notifyStarted and the two-argument a from
        // onSearchFinished, so every start and finish reaches the job table.
        manager.addListener(new d() {
            @Override
            public void a(SequenceSearchRetrieveCallback callback) {
                fireAddRemoteJobs(Collections.singletonList(callback.a(SequenceSearchShutdownHookService.this)));
            }

            @Override
            public void a(SequenceSearchRetrieveCallback callback, boolean success) {
                RemoteJob remoteJob = callback.a(SequenceSearchShutdownHookService.this);
                // Failure wins over cancellation: a search reported unsuccessful shows FAILED even
                // if cancelled, and only a successful finish checks isCanceled to choose CANCELLED
                // over DONE.
                JobStatus status = JobStatus.DONE;
                if(!success) {
                    status = JobStatus.FAILED;
                }
                else if(callback.isCanceled()) {
                    status = JobStatus.CANCELLED;
                }
                remoteJob.setStatus(status);
                fireNotifyJobsUpdated(Collections.singletonList(remoteJob));
                // Copied after setStatus, so the stored record keeps the final status.
                SearchCallbackAsRemoteJobSerializable completedJob = new SearchCallbackAsRemoteJobSerializable(remoteJob);
                try {
                    completedJobs.a(completedJob);
                } catch (JDOMException e) {
                    // Both failures are only logged; the job is still shown for this session.
                    r.a("Error saving data for completed Sequence Search, it will not show up in the Operations Table after restarting Geneious", e);
                } catch (IOException e) {
                    r.a("Error saving data for completed Sequence Search, it will not show up in the Operations Table after restarting Geneious", e);
                }
            }
        });
    }

    public boolean canShutdown() {
        // With no manager there is nothing to ask about, so shutdown is allowed.
        return manager == null || manager.canShutdown();
    }

    protected void _shutdown() {
        if (manager != null) {
            // Runs after canShutdown has agreed, so resumable searches are written and
            // non-resumable ones get b_3.
            manager.saveSearches();
        }
    }

    public boolean showInServiceTree() {
        return false;
    }

    @Override
    public String getUniqueID() {
        return "sequenceSearchShutdownHookService";
    }

    @Override
    public String getName() {
        return "Local";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "";
    }

    public Icons getIcons() {
        return null;
    }

    /**
     * @see GeneiousRemoteService#getJobs()
     */
    public List<RemoteJob> getJobs() {
        List<RemoteJob> jobs = new ArrayList<RemoteJob>();
        // Add the running ones
        for(SequenceSearchRetrieveCallback callback : manager.getCallbacks()) {
            jobs.add(callback.a(this));
        }
        // And the completed ones
        for(SearchCallbackAsRemoteJobSerializable serialisedJob : completedJobs.a("Some previously run Sequence Searches will be missing from the Operations Table.")) {
            // Finished jobs are rebuilt from stored fields with this service as owner, so they are
            // listed beside the running ones.
            jobs.add(new RemoteJob(serialisedJob.id, serialisedJob.name, serialisedJob.status, serialisedJob.created, this));
        }
        return jobs;
    }

    public void cancelJobs(List<RemoteJob> jobs) throws SomeJobsFailedException, UnsupportedOperationException {
        List<RemoteJob> failedJobs = new ArrayList<RemoteJob>();
        // For each of the jobs to cancel find the running callback and cancel it
        for(RemoteJob job : jobs) {
            boolean cancelled = false;
            for(SequenceSearchRetrieveCallback callback : manager.getCallbacks()) {
                // Matches on a_7() equal to the job id; the assert expects at most one running
                // callback per id.
                if(callback.a_7().equals(job.getId())) {
                    assert(cancelled==false);
                    callback.b_3();
                    cancelled = true;
                }
            }
            if(!cancelled) {
                // We can't find it, this job must have finished, add it to the failed list
                failedJobs.add(job);
            }
        }
        // Every requested job is tried before throwing, so jobs that were found are handled even
        // when others are missing.
        if(!failedJobs.isEmpty()) {
            throw new SomeJobsFailedException("Couldn't find some sequence searches to cancel", failedJobs);
        }
    }

    public void deleteJobs(List<RemoteJob> jobs) throws SomeJobsFailedException {
        List<SearchCallbackAsRemoteJobSerializable> removedSearches = new ArrayList<SearchCallbackAsRemoteJobSerializable>();
        // Collect the finished jobs to remove
        for(RemoteJob job : jobs) {
            // Only checked when assertions are enabled; otherwise non-final jobs are passed on
            // too.
            assert(job.getStatus().isFinal()); // Only jobs in a final state are deleted
            removedSearches.add(new SearchCallbackAsRemoteJobSerializable(job));
        }
        // Remove the searches from our local store of completed searches
        try {
            // On either failure the whole request is reported as failed and no removal event is
            // fired.
            completedJobs.a(removedSearches);
        } catch (JDOMException e) {
            throw new SomeJobsFailedException("Error deleting Sequence Search jobs", e, jobs);
        } catch (IOException e) {
            throw new SomeJobsFailedException("Error deleting Sequence Search jobs", e, jobs);
        }
        // Fired only after completedJobs has accepted the removal, so the table and the store stay
        // in step.
        fireRemoveRemoteJobs(jobs);
    }

    public void requestRefresh() {
    }

    public boolean isRefreshable() {
        return false;
    }

    public boolean supportsOperation(DocumentOperation operation) {
        return false;
    }

    public JPanel getPanel() {
        return null;
    }

    /**
     * Serializable version of a {@link GeneiousRemoteService.RemoteJob}
     */
    public static class SearchCallbackAsRemoteJobSerializable implements SerializedXmlSerializableList.XMLSerializableWithEqualsMethod {
        // Fields
        private String id;
        private String name;
        private GeneiousRemoteService.JobStatus status;
        private Date created;

        // Constants for serialisation
        private static final String ID = "id";
        private static final String NAME = "name";
        private static final String STATUS = "status";
        private static final String CREATED = "created";

        /**
         * Create a copy of the given Job
         */
        SearchCallbackAsRemoteJobSerializable(RemoteJob job) {
            // Takes a snapshot of the job's four fields, which a() later compares against stored
            // XML.
            this.id = job.getId();
            this.name = job.getName();
            this.status = job.getStatus();
            this.created = job.getCreated();
        }

        public SearchCallbackAsRemoteJobSerializable(Element element) {
            this.id = element.getChild(ID).getText();
            this.name = element.getChild(NAME).getText();
            // valueOf throws IllegalArgumentException for a status name not in JobStatus, and a
            // missing id or name child leaves getChild returning null before getText.
            this.status = GeneiousRemoteService.JobStatus.valueOf(element.getChildText(STATUS));
            String dateString = element.getChildText(CREATED);
            // created is stored as epoch milliseconds text, as toXML writes it, e.g. 0 gives the
            // epoch itself.
            this.created = new Date(Long.parseLong(dateString));
        }

        /**
         * Matches stored XML only when all four children exist and equal this object's values as
         * text, with status compared by enum name and created by its millisecond string.
         */
        public boolean a(Element element) {
            Element idElement = element.getChild(ID);
            if(idElement == null || !idElement.getText().equals(id)) {
                return false;
            }

            Element nameElement = element.getChild(NAME);
            if(nameElement == null || !nameElement.getText().equals(name)) {
                return false;
            }
            Element statusElement = element.getChild(STATUS);
            if(statusElement == null || !statusElement.getText().equals(status.name())) {
                return false;
            }

            Element createdElement = element.getChild(CREATED);
            return createdElement != null && createdElement.getText().equals("" + created.getTime());

        }

        public Element toXML() {
            Element rootElement = new Element("serialisedSearchCallbackAsRemoteJob");
            // id, name and status are wrapped in CDATA, while created is plain text of its
            // millisecond value.
            rootElement.addContent(new Element(ID).setContent(new CDATA(id)));
            rootElement.addContent(new Element(NAME).setContent(new CDATA(name)));
            rootElement.addContent(new Element(CREATED).setText(created.getTime() + ""));
            rootElement.addContent(new Element(STATUS).setContent(new CDATA(status.name())));
            return rootElement;
        }

        public void fromXML(Element root) throws XMLSerializationException {
            // Stored records are read through the Element constructor, so this method is never the
            // way back from XML.
            throw new UnsupportedOperationException();
        }
    }
}
