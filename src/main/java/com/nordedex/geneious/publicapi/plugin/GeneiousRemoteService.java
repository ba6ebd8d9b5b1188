package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JTextPane;

/**
 * This class is used to represent services that remotely execute jobs.  An example of this may be a service which sends
 * tasks (such as sequence alignments) to a remote server to be run and then retrieves the results when it they are done.
 */
public abstract class GeneiousRemoteService extends GeneiousServiceWithPanel {

    /**
     * <strong>Optional</strong>. Override to specify which labels to use for the information shown in the job information
     * Popup.  Actions for each JobInfoItem are retrieved using getAction();
     * @return The labels for the information shown in the job information popup (and their associated code for that particular
     * info item) as a map of info item code to label.
     */
    public Map<String, String> getJobInfoItemNames(){
        // By default no job info items are listed. The returned map is empty and cannot be
        // modified, so subclasses must override rather than add to it.
        return Collections.emptyMap();
    }

    public abstract List<RemoteJob> getJobs();

    /**
     * <p>Optional. Use to allow user to cancel jobs send to and running on this service</p>
     * <p>This method should attempt to cancel the specified jobs. If any jobs fail to be cancelled then it should throw
     * a {@link SomeJobsFailedException} containing the jobs that failed to be cancelled</p>
     *
     * @param jobs The jobs to cancel
     * @throws SomeJobsFailedException If not all jobs were able to be cancelled
     */
    public void cancelJobs(List<RemoteJob> jobs) throws SomeJobsFailedException {
        // This default throws an unchecked exception, not SomeJobsFailedException, so callers
        // catching only the checked exception will not handle a service that lacks cancel support.
        throw new UnsupportedOperationException("deleting jobs is not supported by the service " + getName());
    }

    /**
     * <p>Optional. Use to allow user to remove jobs from the jobs table on this service</p>
     * <p>This method should attempt to remove the specified jobs from the jobs table. If any jobs fail to be removed then it should throw
     * a {@link SomeJobsFailedException} containing the jobs that failed to be removed.</p>
     *
     * @param jobs The jobs to remove from the jobs table.
     * @throws SomeJobsFailedException If not all jobs were able to be removed
     */
    public void deleteJobs(List<RemoteJob> jobs) throws SomeJobsFailedException {
        // This default throws an unchecked exception, not SomeJobsFailedException, so callers must
        // be ready for services that do not support removal.
        throw new UnsupportedOperationException("deleting jobs is not supported by the service " + getName());
    }

    public abstract void requestRefresh();

    /**
     * This builds a new list on each call, keeping the order of the registered services and
     * including only GeneiousRemoteService instances. Callers may modify it freely.
     */
    public static List<GeneiousRemoteService> getRemoteServices(){
        List<GeneiousService> allServices = PluginUtilities.getGeneiousServices();
        List<GeneiousRemoteService> remoteServices = new ArrayList<GeneiousRemoteService>();
        for(GeneiousService service : allServices){
            if(service instanceof GeneiousRemoteService){
                remoteServices.add((GeneiousRemoteService)service);
            }
        }
        return remoteServices;
    }

    /**
     * This is a plain ArrayList iterated by the fire methods. Adding or removing a callback from
     * inside a callback while a fire is in progress throws ConcurrentModificationException.
     */
    private List<RemoteJobsCallback> remoteJobsCallbacks = new ArrayList<RemoteJobsCallback>();

    public void addJobsCallback(RemoteJobsCallback callback){
        // Duplicates are not checked. A callback added twice is notified twice, and one remove
        // call drops only one occurrence.
        remoteJobsCallbacks.add(callback);
    }

    public void removeJobsCallback(RemoteJobsCallback callback){
        remoteJobsCallbacks.remove(callback);
    }

    /**
     * Every callback receives the same list instance, so a callback that modifies it changes what
     * later callbacks see.
     */
    protected void fireSetRemoteJobs(List<RemoteJob> jobs){
        for (RemoteJobsCallback remoteJobsCallback : remoteJobsCallbacks) {
            remoteJobsCallback.setRemoteJobs(this, jobs);
        }
    }

    protected void fireAddRemoteJobs(List<RemoteJob> jobs){
        for (RemoteJobsCallback remoteJobsCallback : remoteJobsCallbacks) {
            remoteJobsCallback.addRemoteJobs(this, jobs);
        }
    }

    protected void fireRemoveRemoteJobs(List<RemoteJob> jobs){
        for (RemoteJobsCallback remoteJobsCallback : remoteJobsCallbacks) {
            remoteJobsCallback.removeRemoteJobs(this, jobs);
        }
    }

    protected void fireNotifyJobsUpdated(List<RemoteJob> jobs){
        for (RemoteJobsCallback remoteJobsCallback : remoteJobsCallbacks) {
            remoteJobsCallback.notifyJobsUpdated(this, jobs);
        }
    }

    /**
     * @param operation the operation to check
     * @return true if this service can run the given operation remotely
     */
    public abstract boolean supportsOperation(DocumentOperation operation);

    public static abstract class RemoteJobsCallback{
        public abstract void setRemoteJobs(GeneiousRemoteService service, List<RemoteJob> jobs);

        public abstract void addRemoteJobs(GeneiousRemoteService service, List<RemoteJob> jobs);

        public abstract void removeRemoteJobs(GeneiousRemoteService service, List<RemoteJob> jobs);

        public abstract void notifyJobsUpdated(GeneiousRemoteService service, List<RemoteJob> jobs);
    }

    public static class JobInfoItem{
        private String label;

        private AbstractAction action;

        public JobInfoItem(String label, AbstractAction action){
            this.label = label;
            this.action = action;
        }

        public String getLabel(){
            return label;
        }

        public AbstractAction getAction(){
            return action;
        }
    }

    /**
     * The id, created date and owning service are fixed at construction. Only the name and status
     * can change afterwards.
     */
    public static class RemoteJob{

        private String id;

        private String name;

        private JobStatus status;

        private Date created;

        /**
         * The service that this job was fetched from.
         */
        private GeneiousRemoteService service;

        private Map<String, JobInfoItem> jobInfoItems = new HashMap<String, JobInfoItem>();

        public RemoteJob(String id, String name, JobStatus status, Date created, GeneiousRemoteService service) {
            this.id = id;
            this.name = name;
            this.status = status;
            this.created = created;
            this.service = service;
        }

        public String getId(){
            return id;
        }

        public String getName(){
            return name;
        }

        public JobStatus getStatus(){
            return status;
        }

        public Date getCreated(){
            return created;
        }

        public GeneiousRemoteService getService(){
            return service;
        }
        
        /**
         * A second item with the same code replaces the first. Codes are the keys also used by
         * getJobInfoItemNames.
         */
        public void addJobInfoItem(String code, JobInfoItem infoItem){
            jobInfoItems.put(code, infoItem);
        }
        
        /**
         * This returns null when no item was added for the code.
         */
        public JobInfoItem getJobInfoItem(String code){
            return jobInfoItems.get(code);
        }

        public void setName(String name){
            this.name = name;
        }

        public void setStatus(JobStatus status){
            this.status = status;
        }
    }

    /**
     * DONE, CANCELLED and FAILED are the only final statuses. All others may still change.
     */
    public enum JobStatus{
        UNKNOWN("Unknown", false),
        PENDING("Pending", false),
        QUEUED("Queued", false),
        RUNNINNG("Running", false),
        PAUSED("Paused", false),
        DONE("Done", true),
        CANCELLED("Canceled", true),
        FAILED("Failed", true);

        private String title;
        private final boolean isFinal;

        JobStatus(String title, boolean isFinal){
            this.title = title;
            this.isFinal = isFinal;
        }

        public String getTitle(){
            return title;
        }

        public boolean isFinal() {
            return isFinal;
        }

        /**
         * This returns the display title, not the constant name, so valueOf(toString()) does not
         * round-trip, for example "Canceled" versus CANCELLED.
         */
        @Override
        public String toString(){
            return title;
        }
    }

    public static class SomeJobsFailedException extends Exception{

        /**
         * Both constructors replace this initial list with the caller's list, so the getter
         * returns whatever was passed in.
         */
        List<RemoteJob> jobsThatFailed = new ArrayList<RemoteJob>();

        public SomeJobsFailedException(String message, List<RemoteJob> jobsThatFailed) {
            super(message);
            this.jobsThatFailed = jobsThatFailed;
        }

        public SomeJobsFailedException(String message, Throwable cause, List<RemoteJob> jobsThatFailed) {
            super(message, cause);
            this.jobsThatFailed = jobsThatFailed;
        }

        public List<RemoteJob> getJobsThatFailed(){
            return jobsThatFailed;
        }
    }

    /**
     * The message is inserted into HTML without escaping, so it may contain markup, and any
     * literal '<' or '&' in it must already be escaped.
     */
    public JPanel getPanelThatTellsPeopleToLookAtTheOpsTable(String message){
        JTextPane textPane = new JTextPane();
        textPane.setContentType("text/html");
        URL opsTableIconUrl = IconUtilities.createIconUrl(IconUtilities.getIcons("activity16.png").getIcon16());
        textPane.setText("<html>"
                    + GuiUtilities.getHtmlHead()
                    + "<body>"
                        + "<center>"
                        + "<br>" + message + " &nbsp;<img src=\"" + opsTableIconUrl.toString() + "\" alt=\"\" >" + "&nbsp;Operations Table"
                                + "</center>"
                    + "</body>"
                + "</html>");
        JPanel roundedBorderPanel = new JPanel(new BorderLayout());
        roundedBorderPanel.setBorder(new RoundedShadowBorder());
        roundedBorderPanel.add(textPane, BorderLayout.CENTER);
        // Height is capped at 100 so layouts that honour maximum size do not stretch the panel
        // vertically. Width is unbounded.
        roundedBorderPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
        Dimension textPanePreferredSize = textPane.getPreferredSize();
        // This must run after setText, because the text pane's preferred size depends on its
        // content. The extra 50 in each direction leaves room for the shadow border.
        roundedBorderPanel.setPreferredSize(new Dimension(textPanePreferredSize.width + 50, textPanePreferredSize.height + 50));
        // JPanel's default FlowLayout keeps the bordered panel at its preferred size and centres
        // it instead of stretching it.
        JPanel roundedBorderPanelWrapper = new JPanel();
        roundedBorderPanelWrapper.add(roundedBorderPanel);
        return roundedBorderPanelWrapper;
    }
}
