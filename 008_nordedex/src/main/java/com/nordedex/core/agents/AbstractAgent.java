/*
 * Runs an agent's performAction again and again, every frequency seconds, while the agent is
 * enabled. enable or setNextTime starts the cycle: scheduleNextAction sets a one-shot
 * java.util.Timer, and the timer calls runAction. runAction hands a low-priority Task to
 * TaskScheduler, and that task records lastTime, calls performAction and, if the agent is still
 * running, schedules the next run from lastTime. Timer threads, the task and outside callers all
 * share isRunning, nextTime and lastTime. toXML and fromXML save and restore frequency, both
 * times, running state and service ID, with times stored as epoch milliseconds.
 */
package com.nordedex.core.agents;

import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.core.services.ServicesManager;
import com.nordedex.core.tasks.Task;
import com.nordedex.core.tasks.TaskScheduler;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.jdom.Element;

/**
 * Abstract class for implementing agents
 */
public abstract class AbstractAgent implements Agent {


    /**
     * Rejects frequencies below MIN_FREQUENCY seconds; the new agent is disabled and has no last
     * or next run time.
     */
    public AbstractAgent(GeneiousService service, int frequency) {
        this.service = service;
        this.frequency = frequency;
        if (frequency < MIN_FREQUENCY) {
            throw new IllegalArgumentException("Minimum wait between successive queries is " + MIN_FREQUENCY + " seconds");
        }
        lastTime = null;
    }

    /**
     * Leaves every field at its default (no service, not running, frequency 0) until fromXML fills
     * them.
     */
    public AbstractAgent() {
    }

    /**
     * Falls back to a fixed placeholder name when no service is set, which is the case after
     * fromXML if no service has the saved ID.
     */
    public String getServiceName() {
        if (service == null) {
            return "unkown";
        } else {
            return service.getName();
        }
    }

    /**
     * Sets up a Timer task to run the next action frequency seconds after the given
     * start time, or frequency seconds from now if that time has already passed.
     */
    public void scheduleNextAction(Date startTime) {
        // The base time is startTime only when startTime plus frequency is still in the future;
        // otherwise it is now. Example with frequency 60: start 10:00:00 and now 10:00:30 gives a
        // run at 10:01:00, but start 10:00:00 and now 10:02:00 gives a run at 10:03:00.
        Calendar now = new GregorianCalendar();
        Calendar next = new GregorianCalendar();
        //-- set start time if needed. If the next time (time start + period)
        //-- is already passed now, then take now as the time
        if (startTime != null) {
            next.setTime(startTime);
            next.add(Calendar.SECOND, frequency);
            if (next.getTime().after(now.getTime())) {
                now.setTime(startTime);
            }
        }
        now.add(Calendar.SECOND, frequency);
        nextTime = now.getTime();
        // Each call makes its own one-shot timer on a non-daemon thread; runAction checks
        // isRunning again when it fires, so disable stops the pending run from doing work.
        Timer timerA = new Timer(false);
        timerA.schedule(new TimerTask() {
            public void run() {
                runAction();
            }
        }, nextTime);

    }

    public Date getLastTime() {
        return lastTime;
    }

    /**
     * Returns null while disabled even if a timer is pending, and also from the start of runAction
     * until its task reschedules.
     */
    public Date getNextTime() {
        if (!isRunning) {
            return null;
        }
        return nextTime;
    }


    /**
     * Schedules only when no run is pending; starting from now, the first run comes frequency
     * seconds later.
     */
    public void enable() {
        isRunning = true;
        if (nextTime == null) {
            scheduleNextAction(new Date());
        }
    }

    public void disable() {
        isRunning = false;
    }


    public void runAction() {
        if (!isRunning) {
            System.out.println("will not run action because agent is not running");
            return;
        }
        // With nextTime null the agent counts as having no pending run until the task reschedules,
        // so a later enable schedules afresh.
        nextTime = null;
        Task t = new Task(getServiceName(), "Agent running...", Task.LOW) {
            public Task.TaskStatus performTask() {
                // lastTime is taken before performAction, so the next run comes frequency seconds
                // after this one started, or frequency seconds after it ended if performAction
                // took longer than that.
                lastTime = new GregorianCalendar().getTime();
                performAction();
                if (isRunning) {
                    scheduleNextAction(lastTime);
                }
                return COMPLETED;
            }
        };
        TaskScheduler.scheduleTask(t);
    }

    public abstract void performAction();

    public abstract void cancelSearch();

    public int getFrequency() {
        return frequency;
    }

    /**
     * While running, reschedules from the last run, or from now when there was none;
     * fireStatusChanged then tells listeners and saves the agent through AgentStore.
     */
    public void setFrequency(int frequency) {
        this.frequency = frequency;
        if (isRunning) {
            scheduleNextAction(lastTime);
        }
        fireStatusChanged();
    }

    public String getID() {
        return id;
    }

    public void setNextTime(Date nextTime) {
        if (!isRunning) {
            return;
        }
        // Null or a past date runs the action at once; a future date becomes the next run time.
        Date now = new Date();
        Calendar startTime = new GregorianCalendar();
        Boolean runIt = false;
        if (nextTime == null) {
            this.nextTime = null;
            runIt = true;
        } else {
            startTime.setTime(nextTime);
        }
        if (startTime.getTime().before(now)) {
            runIt = true;
        }
        if (runIt) {
            runAction();
        } else {
            // Subtracting frequency here cancels the addition in scheduleNextAction. Example: a
            // target of 10:05 with frequency 300 passes 10:00, and scheduleNextAction adds 300
            // seconds back to get 10:05.
            startTime.add(Calendar.SECOND, -1 * frequency);
            scheduleNextAction(startTime.getTime());
        }
    }


    public boolean isRunning() {
        return isRunning;
    }

    public void setID(String id) {
        this.id = id;
    }

    public void fireStatusChanged() {
        AgentStore.fireAgentStatusChanged(this);
    }

    /**
     * Both times are written as epoch milliseconds or the text null; because getNextTime is null
     * when disabled, a disabled agent saves no next time.
     */
    public Element toXML() {
        Element root = new Element("agent");

        root.setAttribute("id", getID());
        root.setAttribute("geneiousVersion", Program.getNameAndVersion());

        Element freq = new Element("frequency");
        freq.setText(getFrequency() + "");
        root.addContent(freq);

        Element time = new Element("nextTime");
        Date nextTime = getNextTime();
        String nextTimeString = "null";
        if (nextTime != null) {
            nextTimeString = "" + nextTime.getTime();
        }
        time.setText(nextTimeString);
        root.addContent(time);

        time = new Element("lastTime");
        // The local variable is reused here to hold the last run time.
        nextTime = getLastTime();
        String lastTimeString = "null";
        if (nextTime != null) {
            lastTimeString = "" + nextTime.getTime();
        }
        time.setText(lastTimeString);
        root.addContent(time);

        Element ir = new Element("isRunning");
        ir.setText(String.valueOf(isRunning()));
        root.addContent(ir);
        Element service = new Element("serviceID");
        service.setText(getServiceID());
        root.addContent(service);
        return root;
    }

    /**
     * frequency and isRunning must be set before setNextTime, which does nothing for a disabled
     * agent and, for a running one, either runs at once or schedules the saved time.
     */
    public void fromXML(Element root) {
        id = root.getAttribute("id").getValue();
        String serviceID = root.getChild("serviceID").getText();
        frequency = Integer.parseInt(root.getChild("frequency").getText());
        isRunning = Boolean.valueOf(root.getChild("isRunning").getText());

        String nextTimeString = root.getChild("nextTime").getText();
        Date nextTime = null;
        if (!nextTimeString.equals("null")) {
            nextTime = new Date(Long.valueOf(nextTimeString));
        }
        setNextTime(nextTime);
        // A saved null leaves lastTime at its current value.
        if (!root.getChild("lastTime").getText().equals("null")) {
            this.lastTime = new Date(Long.valueOf(root.getChild("lastTime").getText()));
        }
        // If no service has the saved ID, the service field keeps its previous value.
        ServiceWrapper serviceWrapper = ServicesManager.getServiceById(serviceID);
        if (serviceWrapper != null) {
            service = serviceWrapper.getService();
        }
    }

    /**
     * Instance constant in seconds, checked against frequency in the constructor.
     */
    public final long MIN_FREQUENCY = 60L;

    public Date nextTime;
    public Date lastTime;
    public int frequency;// in seconds
    private GeneiousService service = null;
    public boolean isRunning;
    public String id;

}
