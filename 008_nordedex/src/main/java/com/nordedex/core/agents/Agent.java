/*
 * Contract for a scheduled agent: enable or disable it, run or cancel its action, read and set its
 * timing, name its service and destination, and save it as XML.
 */
package com.nordedex.core.agents;

import com.nordedex.core.repository.Repository;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;

import java.util.Date;

/**
 * The interface defining the public interface to an Agent.
 */

public interface Agent extends XMLSerializable {

    public void enable();

    public void disable();

    public void shutdown();

    public void runAction();

    public String getName();

    public String getServiceID();

    public String getServiceName();

    public Icons getServiceIcons();

    public void cancelSearch();

    public Date getLastTime();

    public Date getNextTime();

    public int getFrequency();

    public String getID();

    public boolean isRunning();

    public boolean onlyStoreNew();

    public boolean isSearching();
    public String getDescription();

    public Repository getDestination();

    public String getStatus();

    public void resetReceivedDocs();

    public void setFrequency(int freq);

    /**
     * In AbstractAgent, null or a past date runs the action at once and a future date schedules
     * the next run for that time.
     */
    public void setNextTime(Date date);

    public void setID(String id);

    public void fireStatusChanged();
}
