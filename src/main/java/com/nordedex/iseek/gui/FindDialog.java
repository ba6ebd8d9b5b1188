/*
 * Non-modal search dialog that finds text in whichever document view is active. The target is
 * worked out again on each search from the focused frame and the menu target. A view offering a
 * Findable is searched on a background thread through that interface, using its own extra options
 * panel, progress bar and cancel button. A plain text component or text pane is searched directly
 * by string matching over its visible text, and the match is selected. The find-next and
 * find-previous actions, also handed out to callers, funnel into doFind, and findComplete reports
 * the outcome in the status bar and stores the search text in preferences and the field's history.
 * Volatile fields carry progress and cancellation between the worker thread and the dialog.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.CloseButton;
import com.nordedex.components.StatusBar;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.utilities.CallSoon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;

/**
 * A Find Dialog that provides the UI to find in document operations.
 */

public class FindDialog extends JDialog {

    /**
     * Search field whose text is restored from preferences at construction; each completed search
     * is passed to its saveDictionaryWord.
     */
    private HistorySearchField findText = new HistorySearchField("findDialog", "Enter text to find in document");
    /**
     * Shown only when the target supplies no extra Findable options; when unchecked, the
     * text-component search lowercases both sides, and its state is also passed in
     * Findable.FindOptions.
     */
    private JCheckBox caseSensitiveChkbx = new JCheckBox("Case Sensitive");

    // if non null, use this instead of findable
    private JTextComponent textComponent = null;

    // if non null, use this instead of textComponent
    private Findable findable = null;

    private final StatusBar statusBar = new StatusBar();
    private final CloseButton cancelButton;
    private final JProgressBar progressBar;

    /**
     * Per-user preferences node keyed by this class's package, holding the last search text under
     * KEY_PREV_FIND_TEXT.
     */
    private final static Preferences PREFS = Preferences.userNodeForPackage(FindDialog.class);
    private final static String KEY_PREV_FIND_TEXT = "previousFindText";

    JButton findNextBtn;
    JButton findPrevBtn;
    private MenuHelper menuHelper;

    /**
     * Wrapper whose Findable is in use; it is given focus before a Findable search starts.
     */
    private DocumentViewerWrapper findableComponent = null;

    /**
     * Extra options from the current Findable, or null for text targets; they replace the
     * case-sensitive checkbox in optionsComponent and are saved to preferences before each
     * Findable search.
     */
    private Options findableAdditionalOptions;
    private final JPanel optionsComponent = new JPanel();

    /**
     * Creates a new instance.
     *
     * @param frame      the Frame this dialog is linked to.
     * @param menuHelper used to look up the current menu target component.
     */
    public FindDialog(Frame frame, MenuHelper menuHelper) {
        super(frame);

        // statusBar is a field initializer, so it already exists here; all field initializers,
        // including the actions and caretListener used later, run before this constructor body.
        setStatusMessage("Enter search text");

        this.menuHelper = menuHelper;

        findText.setColumns(20);
        // An empty field results when no earlier search was stored; selecting the text lets new
        // typing replace it.
        findText.setText(PREFS.get(KEY_PREV_FIND_TEXT, ""));
        findText.selectAll();

        optionsComponent.setBorder(new EmptyBorder(10, 10, 10, 10));

        setModal(false);
        setTitle("Find in Document");

        // The cancel button only raises the flag; the worker sees it through
        // progressListener.isCanceled, and findRunnable clears it at the start of every search.
        cancelButton = new CloseButton(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                cancelSearch = true;
            }
        });
        cancelButton.setIcon(new ImageIcon(IconUtilities.getImage("cancel11.gif")));
        cancelButton.setRolloverIcon(new ImageIcon(IconUtilities.getImage("cancel11_roll.png")));
        // The range is 0..10000 so updateProgressNow can map a fraction to hundredths of a
        // percent.
        progressBar = new JProgressBar(0, 10000);

        // initDialog must run before pack so that pack sizes the finished layout.
        initDialog();
        pack();

        // center the dialogue on the parent
        setLocationRelativeTo(frame);

        // make the find dialog non-resizable
        setResizable(false);

        // When the dialog gains focus, the opposite window is the one that just lost it, so the
        // search target is resolved from that window rather than from the dialog itself.
        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                getCurrentFindableComponent(e.getOppositeWindow());
            }

            public void windowLostFocus(WindowEvent e) {
            }
        });

        // Closing from the window frame also cancels a running search and re-enables the owner and
        // the controls that setFindingNow(true) disabled.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelSearch = true;
                setFindingNow(false);
            }
        });
    }

    private void initDialog() {
        findPrevBtn = new JButton(findPrevAction);
        findPrevBtn.setMnemonic('p');

        findNextBtn = new JButton(findNextAction);
        findNextBtn.setMnemonic('n');

        final JButton closeButton = new JButton("Close");
        closeButton.setMnemonic('d');

        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelSearch = true;
                setFindingNow(false);
                closeDialog();
            }
        });

        // WHEN_IN_FOCUSED_WINDOW makes these keys work wherever focus is inside the dialog, not
        // only in the field; Escape clicks the Close button so both paths cancel and hide in the
        // same way.
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeFindDialog");
        findText.getActionMap().put("closeFindDialog", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                closeButton.doClick();
            }
        });

        // Add Find Next & Previous Actions
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "findNext");
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK), "findNext");
        findText.getActionMap().put("findNext", findNextAction);

        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_MASK), "findPrevious");
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | KeyEvent.SHIFT_MASK), "findPrevious");
        findText.getActionMap().put("findPrevious", findPrevAction);

        // With no stored text the find controls start disabled; caretListener enables them once
        // text is typed, after showDialog has attached it.
        if (findText.getText().length() < 1) {
            findBtnAction.setEnabled(false);
            findNextBtn.setEnabled(false);
            findPrevBtn.setEnabled(false);
        }

        getRootPane().setDefaultButton(findNextBtn);

        caseSensitiveChkbx.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // steal the default button back if it has been stolen
                getRootPane().setDefaultButton(findNextBtn);
            }
        });

        // main dialog
        getContentPane().setLayout(new BorderLayout());
        // options
        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new GridBagLayout());
        optionsPanel.setBorder(new EmptyBorder(8, 0, 0, 0));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(0, 15, 0, 15);
        // Row one holds the label and field, row two holds optionsComponent, whose content
        // checkOptionsPanelContainsCorrectComponent swaps between the checkbox and Findable
        // options; REMAINDER puts each on its own row.
        Box findHorizontalBox = Box.createHorizontalBox();
        findLabel = new JLabel("Find");
        findHorizontalBox.add(findLabel);
        findHorizontalBox.add(Box.createHorizontalStrut(5));
        findHorizontalBox.add(findText);
        optionsPanel.add(findHorizontalBox, constraints);
        optionsPanel.add(optionsComponent, constraints);
        // button panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.setBorder(new EmptyBorder(8, 8, 8, 8));

        JPanel findButtonPanel = new JPanel(new BorderLayout(8, 8));
        findButtonPanel.add(findNextBtn, BorderLayout.CENTER);
        findButtonPanel.add(findPrevBtn, BorderLayout.SOUTH);
        buttonPanel.add(findButtonPanel, BorderLayout.NORTH);

        // An empty filler takes the spare height, so the find buttons sit at the top and Close at
        // the bottom.
        buttonPanel.add(new JPanel(), BorderLayout.CENTER);

        buttonPanel.add(closeButton, BorderLayout.SOUTH);

        // add default button
        getRootPane().setDefaultButton(findNextBtn);

        //  add panels
        getContentPane().add(optionsPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.EAST);


        JPanel outerStatusPanel = new JPanel(new BorderLayout());

        // The cancel button and progress bar are hidden by showDialog and by setFindingNow(false),
        // and are shown only by updateProgressNow during a search.
        JPanel statusAndProgressPanel = new JPanel(new BorderLayout());
        statusAndProgressPanel.add(cancelButton, BorderLayout.WEST);
        statusAndProgressPanel.add(progressBar, BorderLayout.CENTER);

        outerStatusPanel.add(statusAndProgressPanel, BorderLayout.WEST);
        outerStatusPanel.add(statusBar, BorderLayout.CENTER);

        // status bar
        getContentPane().add(outerStatusPanel, BorderLayout.SOUTH);
    }


    /**
     * A text comparison is performed on each caret change in the find text, to enable/disable
     * the find buttons
     */
    CaretListener caretListener = new CaretListener() {
        // Runs on every caret move in the field, so the find controls track whether the text is
        // empty; it also reclaims the default button so Enter triggers Find Next.
        public void caretUpdate(CaretEvent caretEvent) {
            boolean b = findText.getText().length() > 0;

            findBtnAction.setEnabled(b);
            findNextBtn.setEnabled(b);
            findPrevBtn.setEnabled(b);

            getRootPane().setDefaultButton(findNextBtn);
        }
    };

    /**
     * Shows the Dialog
     */
    public void showDialog() {
        // The listener is detached while the dialog is prepared and attached again at the end, so
        // repeated calls never register it twice and the selectAll below triggers no update.
        findText.removeCaretListener(caretListener);

        // Nothing in the focused window is searchable, so the dialog is not shown at all.
        if (getCurrentFindableComponent(null) == NO_FIND) {
            return;
        }

        findText.selectAll();

        if (textComponent != null) {
            textComponent.requestFocusInWindow();
        }
        if (findableComponent != null) {
            findableComponent.requestFocusInWindow();
        }

        requestFocus();

        // Progress controls stay hidden until a Findable search is still running after the short
        // wait in doFind.
        cancelButton.setVisible(false);
        progressBar.setVisible(false);

        setVisible(true);
        findText.requestFocusInWindow();
        findText.addCaretListener(caretListener);
    }

    /**
     * Closes the Dialog
     */
    public void closeDialog() {
        setVisible(false);
    }

    /// -- Dialog Helpers ----------------------------------------------------------------------

    private String getVisibleText(JTextComponent textComponent) {
        // Components other than a JTextPane return their raw text unchanged.
        if (textComponent instanceof JTextPane == false) {
            return textComponent.getText();
        }

        // deal with HTML content
        JTextPane tmpTextPane = new JTextPane();
        tmpTextPane.setContentType("text/html");
        tmpTextPane.setText(textComponent.getText());
        tmpTextPane.selectAll();
        String selectedText = tmpTextPane.getSelectedText();
        if (selectedText == null) {
            return "";
        }

        return selectedText;
    }

    /**
     * Result of the last lookup, returned unchanged while the dialog itself holds focus.
     */
    private int lastComponentType = NO_FIND;

    /**
     * Gets the current Findable Component, either by retrieving it from the Menu Target Component
     * or getting the Viewer within that component.
     *
     * @return a constant from this class
     */
    private int getCurrentFindableComponent(Window window) {
        // With no window given and the dialog focused, the focused window would be this dialog, so
        // the cached type is returned and the target fields keep their values.
        if(window == null && isFocused()) {
            return lastComponentType;
        }

        Window under;
        if (window == null) {
            under = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        } else {
            under = window;
        }

        AbstractFrame frame;

        // Windows that are not an AbstractFrame, such as this dialog, fall back to the
        // application's main frame.
        if (under instanceof AbstractFrame) {
            frame = (AbstractFrame) under;
        } else {
            frame = GuiUtilities.getMainFrame();
        }

        JComponent targetComponent = menuHelper.getMenuTargetComponent();
        // textComponent is cleared on every full lookup and set again only by a branch returning
        // TEXT_COMPONENT_FIND.
        textComponent = null;

        JComponent component = frame.getExportableComponent();

        // Priority order is the wrapper's Findable, then a text component nested in the wrapper,
        // then a JTextPane menu target, then a JTextPane exportable component; anything else gives
        // NO_FIND.
        if (component instanceof DocumentViewerWrapper) {
            DocumentViewerWrapper wrapper = (DocumentViewerWrapper)component;

            Findable findable = wrapper.getFindable();
            if(findable != null) {
                // Options are fetched and their preferences restored only when the Findable
                // instance changes, so settings adjusted for the same viewer survive repeated
                // lookups; the supplier lets the Findable read the field's current text whenever
                // it calls it.
                if(findable != this.findable) {
                    this.findable = findable;
                    Callable<String> textSupplier = new Callable<String>() {
                        public String call() throws Exception {
                            return findText.getText();
                        }
                    };
                    findableAdditionalOptions = this.findable.getAdditionalOptions(textSupplier);
                    findableAdditionalOptions.restorePreferences();
                    findableComponent = wrapper;
                    checkOptionsPanelContainsCorrectComponent();
                }
                lastComponentType = FINDABLE_FIND;
                return FINDABLE_FIND;

            } else {
                this.findable = null;
                findableComponent = null;
                findableAdditionalOptions = null;

                // Without a Findable, the viewer is searched as text if a chain of single children
                // under it ends in a text component.
                JTextComponent viewerTextComponent = getJTextComponentChild(wrapper.getComponent());
                if (viewerTextComponent != null) {
                    textComponent = viewerTextComponent;
                    checkOptionsPanelContainsCorrectComponent();
                    lastComponentType = TEXT_COMPONENT_FIND;
                    return TEXT_COMPONENT_FIND;
                }
            }


        } else {
            findable = null;
            findableComponent = null;
            findableAdditionalOptions = null;
        }

        // Reached when the wrapper offered nothing or the component is not a wrapper; with the
        // options cleared above, this puts the checkbox back before the JTextPane checks.
        checkOptionsPanelContainsCorrectComponent();
        
        if (targetComponent instanceof JTextPane) {
            textComponent = (JTextPane) targetComponent;
            lastComponentType = TEXT_COMPONENT_FIND;
            return TEXT_COMPONENT_FIND;

        } else if (component instanceof JTextPane) {
            textComponent = (JTextPane) component;
            lastComponentType = TEXT_COMPONENT_FIND;
            return TEXT_COMPONENT_FIND;
        }

        lastComponentType = NO_FIND;
        return NO_FIND;
    }

    /**
     * Starts as a fresh Options object that no lookup returns, so the first check always builds
     * the panel.
     */
    private Options findableAdditionalOptionsWhenLastChecked = new Options(FindDialog.class);
    private JLabel findLabel;

    private void checkOptionsPanelContainsCorrectComponent() {
        // Identity check: the panel is rebuilt and the dialog repacked only when the options
        // object changes, including changes to or from null.
        if(findableAdditionalOptions == findableAdditionalOptionsWhenLastChecked) {
            return;
        }

        findableAdditionalOptionsWhenLastChecked = findableAdditionalOptions;

        optionsComponent.removeAll();
        if(findableAdditionalOptions != null) {
            optionsComponent.setLayout(new BorderLayout());
            optionsComponent.add(findableAdditionalOptions.getPanel(), BorderLayout.CENTER);

        } else {
            optionsComponent.setLayout(new FlowLayout());
            optionsComponent.add(caseSensitiveChkbx);
        }
        pack();
    }

    /**
     * Searches for a child JTextComponent within the passed Container
     *
     * @param container the container to search
     * @return a JTextComponent if one was found, null otherwise
     */
    private JTextComponent getJTextComponentChild(Container container) {
        // Descends only through scroll-pane views and containers with exactly one child; a
        // container with several children yields null even if one of them is a text component.
        // Example: a panel holding only a JScrollPane whose view is a JTextArea returns that text
        // area.
        Component[] components = container.getComponents();

        if (container instanceof JScrollPane) {
            Component c = ((JScrollPane) container).getViewport().getView();
            if (c instanceof JTextComponent) {
                return (JTextComponent) c;

            } else if (c instanceof Container) {
                return getJTextComponentChild((Container) c);
            }

            return null;
        }

        if (components.length == 0) {
            return null;

        } else if (components.length == 1) {
            if (components[0] instanceof JTextComponent) {
                return (JTextComponent) components[0];

            } else if (components[0] instanceof Container) {
                return getJTextComponentChild((Container) components[0]);
            }

            return null;
        }

        return null;
    }

    /**
     * Searches forward from the start of the document; its enabled state tracks whether the search
     * field has text.
     */
    private Action findBtnAction = new AbstractAction("Find") {
        public void actionPerformed(ActionEvent e) {
            doFind(true, true);
        }
    };

    private Action findAction = new AbstractAction("Find in Document...") {
        public void actionPerformed(ActionEvent e) {
            showDialog();
        }
    };

    /**
     * This shortcut matches the menu-mask+G binding installed on the field in initDialog; the
     * Shift variant below is Find Previous.
     */
    private final GeneiousActionOptions findNextOptions = new GeneiousActionOptions("Find Next")
            .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK));

    /**
     * Continues from the current match rather than from the start of the document.
     */
    private GeneiousAction findNextAction = new GeneiousAction(findNextOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            doFind(false, true);
        }

    };

    private final GeneiousActionOptions findPrevOptions = new GeneiousActionOptions("Find Previous")
            .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | KeyEvent.SHIFT_MASK)
            );

    private GeneiousAction findPrevAction = new GeneiousAction(findPrevOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            doFind(false, false);
        }
    };

    private void setStatusMessage(String message) {
        statusBar.setExtraMessage(message);
    }

    /**
     * Bundles the field text, the case flag and the current Findable options for Findable.find;
     * the options are null when the target has none.
     */
    private Findable.FindOptions getCurrentFindOptions(boolean startFromBeginning, boolean isForward) {
        return new Findable.FindOptions(findText.getText(),
                caseSensitiveChkbx.isSelected(),
                startFromBeginning,
                isForward,
                findableAdditionalOptions);
    }

    /**
     * Return codes of getCurrentFindableComponent, also cached in lastComponentType.
     */
    private static final int TEXT_COMPONENT_FIND = 1;
    private static final int FINDABLE_FIND = 2;
    private static final int NO_FIND = 0;

    /**
     * Called when the user presses the Find Next or Previous buttons to actually find the text.  Searches either the
     * current text component directly, or calls through to the Findable implementation provided by the active document
     * viewer on a separate thread.  The Findable implementation is held in {@link #findable}.
     * @param startFromBeginning if true, the viewer will be set back to the beginning of the document before searching.
     * @param isForward if true, search forwards, otherwise search backwards.
     */
    private void doFind(boolean startFromBeginning, boolean isForward) {
        // Resolves the target again before every search, which also refreshes textComponent,
        // findable and the option fields used below.
        final int componentType = getCurrentFindableComponent(null);

        String searchText = findText.getText();

        if (componentType == TEXT_COMPONENT_FIND) {
            // do the finding on a text component
            textComponent.requestFocusInWindow();
            String text = getVisibleText(textComponent);

            // Case-insensitive search lowercases both sides, and searchText keeps that lowercase
            // form for the selection length and findComplete.
            if (caseSensitiveChkbx.isSelected() == false) {
                // turn the text into lowercase
                text = text.toLowerCase();
                // convert search text to lowercase
                searchText = searchText.toLowerCase();
            }

            // Handle the case where there is an existing selection
            int selectionStart = 0;
            if (startFromBeginning == false) {
                // haven't started from the beginning yet
                String selectedText = textComponent.getSelectedText();

                if (selectedText != null && caseSensitiveChkbx.isSelected() == false) {
                    // turn the selected text to lowercase
                    selectedText = selectedText.toLowerCase();
                }

                // Only a selection equal to the search text counts as the previous match to skip;
                // any other selection is ignored and the whole text is searched.
                if (selectedText != null && selectedText.equals(searchText)) {
                    // the current selection is a search match

                    if (isForward == true) {
                        // if searching forward dont search the current selection
                        selectionStart = textComponent.getSelectionEnd();
                        // Forward search cuts the text after the match and adds the offset back
                        // when selecting. Example: text "abcabc", search "abc", selection 0..3
                        // gives selectionStart 3, the remainder "abc" gives index 0, and 3..6 is
                        // selected. Backward search only truncates the end, so selectionStart
                        // stays 0 and the offsets stay absolute.
                        text = text.substring(selectionStart);
                    } else {
                        // if searching backwards only search up to the current selection
                        text = text.substring(0, textComponent.getSelectionStart());
                    }
                }
            }

            // perform the find
            int index;

            if (isForward == true) {
                index = text.indexOf(searchText);
            } else {
                // lastIndexOf returns the match nearest the cut point, which is the previous
                // occurrence.
                index = text.lastIndexOf(searchText);
            }

            boolean found = index != -1;

            if (found == true) {
                // found the text so select it
                textComponent.requestFocusInWindow();
                textComponent.select(selectionStart + index, selectionStart + index + searchText.length());
            }
            // Not-found results are reported as the end or start of the document unless the search
            // began at the start.
            findComplete(startFromBeginning, isForward, found, searchText);

        } else if (componentType == FINDABLE_FIND) {
            // do the finding using the findable implementation

            if(findableComponent != null) {
                findableComponent.requestFocusInWindow();
            }
            
            // Options are saved before searching so that a later restorePreferences brings them
            // back.
            if (findableAdditionalOptions != null) {
                findableAdditionalOptions.savePreferences();
            }
            
            final Findable.FindOptions currentFindOptions = getCurrentFindOptions(startFromBeginning, isForward);

            final boolean finalStartFromBeginning = startFromBeginning;
            final boolean finalIsForward = isForward;
            final String finalSearchText = searchText;

            // When the dialog is hidden, progress goes to a separate ProgressFrame created with
            // the dialog's owner instead of to the dialog's own bar.
            final boolean closeOnCancel = !this.isVisible();
            final ProgressListener progressListener;
            if(closeOnCancel) {
                progressListener = new ProgressFrame("Searching", "Searching...", 500, true, getOwner());                    
            } else {
                progressListener = this.progressListener;
            }
            
            // setFindingNow(true) disables the owner window; when progress goes to a separate
            // frame, this task re-enables the owner 600 ms after the start unless the worker's
            // finally block cancels it first.
            final Runnable restoreOwner = new Runnable() {
                public void run() {
                    Window owner = getOwner();
                    if(owner != null) {
                        owner.setEnabled(true);
                    }
                }
            };
            if(closeOnCancel) {    
                CallSoon.add(restoreOwner, 600, false);
            }

            // Both the worker and this thread use it only under its own lock, so
            // setFindingNow(true) below cannot run after the worker's setFindingNow(false) and
            // leave the UI disabled.
            final AtomicBoolean done = new AtomicBoolean(false);

            Runnable findRunnable = new Runnable() {
                public void run() {
                    try {
                        // Progress state is reset for this search before any update is scheduled.
                        cancelSearch = false;
                        isIndeterminate = true;
                        currentProgressMessage = "";
                        currentProgress = 0;
                        updateProgressSoon();
                        boolean found = findable.find(currentFindOptions, progressListener);
                        findComplete(finalStartFromBeginning, finalIsForward, found, finalSearchText);
                    } finally {
                        // The finally block clears the busy state, completes the progress listener
                        // and drops the owner-restore task even when find throws.
                        synchronized (done) {
                            setFindingNow(false);
                            done.set(true);
                        }
                        progressListener.setProgress(1.0);
                        CallSoon.cancel(restoreOwner);
                    }
                }
            };

            Thread thread = new Thread(findRunnable, "Find Dialog");
            thread.start();

            // Waits about 100 ms in 30 ms sleeps; a search that finishes within that time returns
            // without the controls ever being disabled.
            final long t = System.currentTimeMillis();

            while(System.currentTimeMillis() - t < 100) {
                if(done.get()) {
                    return;
                }
                try {
                    Thread.sleep(30);
                } catch (InterruptedException ignore) {
                }
            }

            synchronized (done) {
                if(!done.get()) {
                    setFindingNow(true);
                }
            }
        }

    }

    /**
     * Written by one thread and read by another, hence volatile; cancelSearch is what
     * progressListener reports as canceled.
     */
    volatile private boolean cancelSearch = false;
    volatile private double currentProgress = 0;
    volatile private String currentProgressMessage = "";
    volatile private boolean isIndeterminate = true;

    /**
     * Does nothing unless a search is marked busy, so an update that arrives after completion
     * leaves the hidden bar and the final status alone. Example: progress 0.25 with message "x"
     * sets the bar to 2500 and the status to "25% x"; an empty message becomes "Searching ...".
     */
    private Runnable updateProgressNow = new Runnable() {
        public void run() {
            if(!isFindingNow) {
                return;
            }

            if (!progressBar.isVisible()) {
                progressBar.setVisible(true);
                cancelButton.setVisible(true);
            }

            int progressValue = (int)(currentProgress * 10000.0);
            progressBar.setIndeterminate(isIndeterminate);
            if (!isIndeterminate) {
                progressBar.setValue(progressValue);
            }
            String message = currentProgressMessage;
            if (message.length() == 0) {
                message = "Searching ...";
            }
            if (isIndeterminate) {
                setStatusMessage(message);
            } else {
                setStatusMessage(String.format("%1.0f%% %s", currentProgress * 100.0, message));
            }
        }
    };

    /**
     * Handed to Findable.find while the dialog is visible; each callback only stores its value in
     * the volatile fields and schedules updateProgressNow, which updates the widgets.
     */
    private ProgressListener progressListener = new ProgressListener() {
        protected void _setProgress(double value) {
            isIndeterminate = false;
            currentProgress = value;
            updateProgressSoon();
        }

        protected void _setIndeterminateProgress() {
            isIndeterminate = true;
            updateProgressSoon();
        }

        protected void _setMessage(String value) {
            currentProgressMessage = value;
            updateProgressSoon();
        }

        @Override
        public boolean isCanceled() {
            return cancelSearch;
        }
    };

    /**
     * Schedules the refresh through CallSoon with a 100 ms delay instead of touching widgets from
     * the caller's thread.
     */
    private void updateProgressSoon() {
        CallSoon.add(updateProgressNow, 100, false);
    }

    private boolean isFindingNow = false;
    /**
     * While busy, the owner window, Findable options, find buttons, label and field are disabled;
     * clearing busy re-enables them and hides the progress controls.
     */
    private void setFindingNow(boolean isFindingNow) {
        this.isFindingNow = isFindingNow;
        if(!isFindingNow) {
            cancelButton.setVisible(false);
            progressBar.setVisible(false);
        }

        boolean enable = !isFindingNow;

        Window owner = getOwner();
        if(owner != null) {
            owner.setEnabled(enable);
        }
        if(findableAdditionalOptions != null) {
            findableAdditionalOptions.setEnabled(enable);
        }
        findNextBtn.setEnabled(enable);
        findPrevBtn.setEnabled(enable);
        findLabel.setEnabled(enable);
        findText.setEnabled(enable);
    }
    
    private void findComplete(boolean startFromBeginning, boolean isForward, boolean found, String searchText) {
        setFindingNow(false);
        
        // Preferences.put rejects values longer than Preferences.MAX_VALUE_LENGTH (8192), so
        // longer searches go only to the field's history.
        if (searchText.length() <= 8192) {
            // only store limited-length text into preferences
            PREFS.put(KEY_PREV_FIND_TEXT, searchText);
        }
        // save the current text to the findText Dictionary
        findText.saveDictionaryWord(searchText);

        // Not found from the start means the text is absent; otherwise the search ran past the end
        // or start in its direction.
        if (found == false) {
            // set the default button back to find next
            if (startFromBeginning == true) {
                // the text isnt in this document
                setStatusMessage("\"" + searchText + "\" not found");
            } else {
                // we have reached the end
                if (isForward == true) {
                    setStatusMessage("end of document");
                } else {
                    setStatusMessage("start of document");
                }
            }
            getRootPane().setDefaultButton(findNextBtn);
        } else {
            setStatusMessage("\"" + searchText + "\" found");
        }
    }

    /**
     * Gets the Action to launch this Dialog
     * @return an Action
     */
    public Action getFindAction() {
        return findAction;

    }

    /**
     * Gets the Action to perform the next find operation
     * @return an Action
     */
    public GeneiousAction getFindNextAction() {
        return findNextAction;
    }

    /**
     * Gets the Action to perform the previous find operation
     * @return an Action
     */
    public GeneiousAction getFindPrevAction() {
        return findPrevAction;
    }

    /**
     * Check whether Find actions should be enabled or disabled based upon appropriate display focusables
     * being present
     */
    public void checkActionEnabledStates() {
        // Besides deciding enablement, this lookup refreshes the dialog's target fields.
        if (getCurrentFindableComponent(null) == NO_FIND) {
            Logs.fine("find disable");
            findAction.setEnabled(false);
            findNextAction.setEnabled(false);
            findPrevAction.setEnabled(false);
        } else {
            Logs.fine("find enable: " + findable + ", " + textComponent);
            findAction.setEnabled(true);
            findNextAction.setEnabled(true);
            findPrevAction.setEnabled(true);
        }
    }

    /**
     * When the request focus is issued, if Find Dialog is already open, it will place focus on
     * the find text.
     */
    @Override
    public void requestFocus() {
        // Any focus request, including the one in showDialog, ends with the caret in the search
        // field.
        super.requestFocus();
        findText.grabFocus();
    }
}
