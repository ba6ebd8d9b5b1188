package com.nordedex.geneious.publicapi.components;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Zoom controls for a viewer: zoom out and in buttons with a slider between, a button that zooms
 * out to fit the view and optionally one that zooms to the selection. The zoom level is a factor
 * between the fit-to-screen level (the minimum) and a maximum; the slider moves along it on a
 * logarithmic scale.
 */
public class ZoomPanel extends GPanel {
    private static final int SLIDER_STEPS = 1000;

    private double minimumZoomLevel = 1.0;
    private double maximumZoomLevel = 1.0;
    private double zoomLevel = 1.0;
    /** Each zoom in multiplies the level by this. */
    private final double zoomStepFactor;
    private final JSlider slider = new JSlider(0, SLIDER_STEPS, 0);
    private boolean updatingSlider = false;
    private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
    private final List<ActionListener> zoomToSelectionListeners = new ArrayList<ActionListener>();

    /**
     * Zoom buttons and slider, fit to screen button, no zoom to selection; zooming in twice doubles
     * the level.
     */
    public ZoomPanel() {
        this(true, true, false, 2);
    }

    /**
     * @param showZoomButtons           true for the zoom in and out buttons.
     * @param showFitToScreenButton     true for the button that zooms out to fit the view.
     * @param showZoomToSelectionButton true for the button that zooms to the selection (see
     *                                  {@link #addZoomToSelectionActionListener(ActionListener)}).
     * @param zoomStepsToDouble         how many zoom ins double the zoom level.
     */
    public ZoomPanel(boolean showZoomButtons, boolean showFitToScreenButton, boolean showZoomToSelectionButton, int zoomStepsToDouble) {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        zoomStepFactor = Math.pow(2, 1.0 / Math.max(1, zoomStepsToDouble));
        if (showZoomButtons) {
            JButton zoomOut = new GButton("-");
            zoomOut.setToolTipText("Zoom out");
            zoomOut.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    zoomOut();
                }
            });
            add(zoomOut);
        }
        slider.setOpaque(false);
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (!updatingSlider) {
                    setZoomLevel(levelForSlider(slider.getValue()));
                }
            }
        });
        add(slider);
        if (showZoomButtons) {
            JButton zoomIn = new GButton("+");
            zoomIn.setToolTipText("Zoom in");
            zoomIn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    zoomIn();
                }
            });
            add(zoomIn);
        }
        if (showFitToScreenButton) {
            JButton fit = new GButton("Fit");
            fit.setToolTipText("Zoom out to fit the view");
            fit.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setZoomLevel(minimumZoomLevel);
                }
            });
            add(fit);
        }
        if (showZoomToSelectionButton) {
            JButton toSelection = new GButton("Selection");
            toSelection.setToolTipText("Zoom to the selection");
            toSelection.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    for (ActionListener listener : new ArrayList<ActionListener>(zoomToSelectionListeners)) {
                        listener.actionPerformed(e);
                    }
                }
            });
            add(toSelection);
        }
    }

    private double levelForSlider(int value) {
        if (maximumZoomLevel <= minimumZoomLevel) {
            return minimumZoomLevel;
        }
        double logMin = Math.log(minimumZoomLevel);
        double logMax = Math.log(maximumZoomLevel);
        return Math.exp(logMin + (logMax - logMin) * value / SLIDER_STEPS);
    }

    private int sliderForLevel(double level) {
        if (maximumZoomLevel <= minimumZoomLevel) {
            return 0;
        }
        double logMin = Math.log(minimumZoomLevel);
        double logMax = Math.log(maximumZoomLevel);
        return (int) Math.round(SLIDER_STEPS * (Math.log(level) - logMin) / (logMax - logMin));
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Sets the zoom level, kept between the minimum and maximum, and tells the listeners if it
     * changed.
     */
    public void setZoomLevel(double zoomLevel) {
        double clamped = Math.max(minimumZoomLevel, Math.min(maximumZoomLevel, zoomLevel));
        boolean changed = clamped != this.zoomLevel;
        this.zoomLevel = clamped;
        updatingSlider = true;
        try {
            slider.setValue(sliderForLevel(clamped));
        } finally {
            updatingSlider = false;
        }
        if (changed) {
            ChangeEvent event = new ChangeEvent(this);
            for (ChangeListener listener : new ArrayList<ChangeListener>(changeListeners)) {
                listener.stateChanged(event);
            }
        }
    }

    public void zoomIn() {
        setZoomLevel(zoomLevel * zoomStepFactor);
    }

    public void zoomOut() {
        setZoomLevel(zoomLevel / zoomStepFactor);
    }

    /**
     * @param maximumZoomLevel the largest zoom level.
     */
    public void setMaximumZoomLevel(int maximumZoomLevel) {
        this.maximumZoomLevel = Math.max(maximumZoomLevel, minimumZoomLevel);
        setZoomLevel(zoomLevel);
    }

    /**
     * Sets the zoom level at which the whole view fits, which is the smallest level. A view that was
     * fitted stays fitted.
     */
    public void setMinimumAndFitToScreenZoomLevel(double fitToScreenZoomLevel) {
        boolean wasFitted = zoomLevel <= minimumZoomLevel;
        minimumZoomLevel = fitToScreenZoomLevel;
        if (maximumZoomLevel < minimumZoomLevel) {
            maximumZoomLevel = minimumZoomLevel;
        }
        setZoomLevel(wasFitted ? minimumZoomLevel : zoomLevel);
    }

    /**
     * The listener is told whenever the zoom level changes.
     */
    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    /**
     * The listener is told when the zoom to selection button is pressed.
     */
    public void addZoomToSelectionActionListener(ActionListener listener) {
        zoomToSelectionListeners.add(listener);
    }
}
