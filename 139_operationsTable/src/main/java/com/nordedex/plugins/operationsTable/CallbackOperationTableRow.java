/*
 * Wraps a running local operation's callback as one row of the operations table, or rebuilds a
 * finished row from XML. The live constructor listens to the callback's progress frame, so
 * progress, indeterminate state and title changes go into the row's fields and then out as
 * row-change events. When progress reaches 1, updateProgressNow records Finished or Canceled,
 * drops the frame and button, and notifies the single operation-done listener. From then on, and
 * for rows read from XML, the row is deletable but not cancelable, and toXML and equalsElement
 * handle only name, start time and status text.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.utilities.CallSoon;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import jebl.math.MachineAccuracy;
import jebl.util.ProgressListener;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * Operation Table row based on a linked OperationManagerCallback object (i.e. which gives access to the ProgressFrame)
 */
public class CallbackOperationTableRow extends OperationTableRow implements XMLSerializable {

    /**
     * Null for rows rebuilt from XML, which is why getRemoteJobId and getService check it.
     */
    private OperationManagerCallback operationCallbackImplementation;
    private String name;
    private JButton showHideProgressFrameButton;
    /**
     * Non-null only while the operation is live; nulling it on completion is what turns
     * isCancelable false and isDeletable true.
     */
    private ProgressFrame progressFrame;
    private Date startDate;
    /**
     * Stays null until completion, then holds FINISHED or CANCELED; for XML rows it holds the
     * saved text.
     */
    private String progressMessage;
    /**
     * Null until the first progress report, and always null for rows rebuilt from XML.
     */
    private Double currentProgress = null;
    private boolean isProgressIndeterminate = false;

    private static final String NAME = "name";
    private static final String START_DATE = "startDate";
    private static final String PROGRESS = "progress";

    private static final String CANCELED = "Canceled";
    private static final String FINISHED = "Finished";

    public CallbackOperationTableRow(final OperationManagerCallback operationCallbackImplementation) {
        if (operationCallbackImplementation == null) {
            throw new IllegalArgumentException("operationCallbackImplementation is null");
        }
        this.operationCallbackImplementation = operationCallbackImplementation;
        // The display name starts as the operation's toolbar name and is replaced by any title the
        // progress frame later sets.
        name = operationCallbackImplementation.getOperation().getActionOptions().getToolbarName();
        startDate = new Date();

        progressFrame = operationCallbackImplementation.getProgressFrame();
        // Without a progress frame the row gets no listener and no pop-out button, so
        // updateProgressNow never runs for it.
        if (progressFrame == null) {
            showHideProgressFrameButton = null;
        } else {
            progressFrame.addProgressListener(new ProgressListener() {
                @Override
                protected void _setProgress(double fractionComplete) {
                    currentProgress = fractionComplete;
                    isProgressIndeterminate = false;
                    // Progress changes are handed to CallSoon instead of firing at once;
                    // updateProgressNow is already assigned here because instance field
                    // initializers run before the constructor body.
                    CallSoon.add(updateProgressNow, 50, false);
                }

                @Override
                protected void _setIndeterminateProgress() {
                    isProgressIndeterminate = true;
                    fireRowChanged();
                }

                @Override
                protected void _setMessage(String message) {}

                @Override
                public boolean isCanceled() {
                    // todo: notify ourselves, even though the operation callback probably already knows.
                    return false;
                }

                @Override
                public void setTitle(String title) {
                    name = title;
                    fireRowChanged();
                }
            });

            showHideProgressFrameButton = new JButton("Pop Out");

            showHideProgressFrameButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The frame is nulled on completion, so a click on a button the table still
                    // holds after that does nothing.
                    if(progressFrame == null){
                        return;
                    }
                    Window w = progressFrame.getWindow();
                    if(w == null) {
                        return;
                    }
                    w.setVisible(true);
                }
            });

            showHideProgressFrameButton.setFocusable(false);
            showHideProgressFrameButton.setRolloverEnabled(false);
            showHideProgressFrameButton.setFocusPainted(false);
        }

    }


    private Runnable updateProgressNow = new Runnable() {
        @Override
        public void run() {
            // Once a final status is set, later calls return here, so fireOperationDone runs at
            // most once and the nulled progressFrame is never dereferenced below.
            if (FINISHED.equals(progressMessage) || CANCELED.equals(progressMessage)) {
                return;
            }


            // Completion is decided by the fraction alone; the frame's cancel flag only picks the
            // label, e.g. progress 1 with the frame canceled gives Canceled, otherwise Finished.
            if (MachineAccuracy.same(currentProgress, 1.00d)) {
                if (progressFrame.isCanceled()) {
                    progressMessage = CANCELED;
                } else {
                    progressMessage = FINISHED;
                }
                showHideProgressFrameButton = null;
                progressFrame = null;

                // The listener is told before the final row-change event fires.
                fireOperationDone();
            }
            fireRowChanged();
        }
    };

    @Override
    protected void attemptCancel() {
        // After completion progressFrame is null, so cancel requests on a finished row are
        // ignored.
        if(progressFrame != null) {
            progressFrame.cancel();
        }
    }

    /**
     * Rebuilds a completed row from an element written by toXML; with no callback, frame or button
     * it is deletable and reports null progress, job id and service.
     */
    public CallbackOperationTableRow(Element element) throws XMLSerializationException {
        super();
        // A missing child makes getText be called on null, and a non-numeric start time makes
        // parseLong throw; both are wrapped in XMLSerializationException.
        try{
            name = element.getChild(NAME).getText();
            progressMessage = element.getChild(PROGRESS).getText();
            String startTimeMillis = element.getChild(START_DATE).getText();
            startDate = new Date(Long.parseLong(startTimeMillis));

            showHideProgressFrameButton = null;
            progressFrame = null;
        } catch (Exception e) {
            throw new XMLSerializationException(e);
        }
    }

    public Element toXML() {
        Element rootElement = new Element("callbackOperationTableRow");

        rootElement.addContent(new Element(NAME).setContent(new CDATA(name)));
        // The start date is stored as epoch milliseconds in decimal text, e.g. a Date of 1000 ms
        // becomes "1000", which the Element constructor reads back with Long.parseLong.
        rootElement.addContent(new Element(START_DATE).setText("" + startDate.getTime()));
        rootElement.addContent(new Element(PROGRESS).setContent(new CDATA(progressMessage)));

        return rootElement;
    }

    /**
     * Matches only when all three children exist with text equal to this row's name, start-time
     * millis string and status; a null name or status gives false.
     */
    public boolean equalsElement(Element element) {

        Element elementName = element.getChild(NAME);
        if(elementName == null || !elementName.getText().equals(name)){
            return false;
        }

        Element elementStartTime = element.getChild(START_DATE);
        if(elementStartTime == null || !elementStartTime.getText().equals("" + startDate.getTime())) {
            return false;
        }

        Element elementProgress = element.getChild(PROGRESS);
        return elementProgress != null && elementProgress.getText().equals(progressMessage);

    }


    /**
     * Rows are restored through the Element constructor instead; this method always throws.
     */
    public void fromXML(Element element)throws XMLSerializationException {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean isCancelable() {
        return progressFrame != null;
    }

    @Override
    public boolean isDeletable() {
        return progressFrame == null;
    }

    @Override
    public String getRemoteJobId() {
        if(operationCallbackImplementation == null) {
            return null;
        }
        return operationCallbackImplementation.getRemoteJobId();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Date getDateStarted() {
        return startDate;
    }

    @Override
    public Double getProgress() {
        return currentProgress;
    }

    @Override
    public String getStatusMessage() {
        return progressMessage;
    }


    @Override
    public boolean isProgressIndeterminate() {
        return isProgressIndeterminate;
    }

    @Override
    public GeneiousRemoteService getService() {
        if(operationCallbackImplementation == null) {
            return null;
        }
        return operationCallbackImplementation.getGeneiousRemoteService();
    }

    @Override
    public String getExtraColumnLabel(String columnTag) {
        return null;
    }

    @Override
    public AbstractAction getExtraColumnAction(String columnTag) {
        return null;
    }

    @Override
    public JButton getProgressFrameButton() {
        return showHideProgressFrameButton;
    }



    public interface OperationDoneListener {
        void operationDone(CallbackOperationTableRow callbackOperationTableRow);
    }

    private OperationDoneListener operationDoneListener;

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOperationDoneListener(OperationDoneListener listener) {
        this.operationDoneListener = listener;
    }

    private void fireOperationDone() {
        if (operationDoneListener != null) {
            operationDoneListener.operationDone(this);
        }
    }

}
