/*
 * Resolves name clashes between enzymes from documents and the enzyme set held by
 * EnzymeSetDocumentCache, and tells the user which copies were left out. The import paths use
 * findUniqueEnzymes, which drops every document enzyme whose name matches an unequal enzyme. The
 * cache rebuild uses mergeDocumentEnzymes, which keeps one copy per name and prefers the reference
 * copy. Both methods group enzymes by name through groupEnzymesByName. Dialogs are shown later
 * through CallSoon, and the static currentDialog field skips any new notice while another one is
 * pending or open. The database-duplicate notice also checks a per-user preference listing enzyme
 * names to ignore.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public final class RestrictionEnzymeDuplicationHandler {
    private RestrictionEnzymeDuplicationHandler() {
    }

    /**
     * Builds one EnzymeSetDocument per map entry, named by the entry key and holding only the
     * enzymes that findUniqueEnzymes keeps. A document is still created when every one of its
     * enzymes is dropped. Dropped enzymes from all entries are gathered and reported together in
     * one not-imported dialog after the loop. getGeneiousEnzymes throws IllegalStateException if
     * the cache's set is empty.
     */
    public static List<AnnotatedPluginDocument> buildEnzymeSetDocuments(Map<String, List<RestrictionEnzyme>> enzymesByName) {
        final List<AnnotatedPluginDocument> enzymeSetDocuments = new ArrayList<>();
        final Set<RestrictionEnzyme> duplicateEnzymes = new HashSet<>();
        final List<String> duplicateDocumentNames = new ArrayList<>();
        EnzymeSet geneiousEnzymes = getGeneiousEnzymes();
        for (Map.Entry<String, List<RestrictionEnzyme>> entry : enzymesByName.entrySet()) {
            String documentName = entry.getKey();
            // Copying into a set removes repeated equal enzymes within one document before the
            // name check.
            Set<RestrictionEnzyme> documentEnzymes = new HashSet<>(entry.getValue());
            Set<RestrictionEnzyme> noDuplicates = findUniqueEnzymes(documentEnzymes, geneiousEnzymes);
            enzymeSetDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(
                    new EnzymeSetDocument(noDuplicates, documentName)
            ));
            final Set<RestrictionEnzyme> importedEnzymes = noDuplicates;
            // The dropped enzymes are found as a set difference, so each is counted once even when
            // the input list repeated it.
            final Set<RestrictionEnzyme> thisDocsDuplicateEnzymes = documentEnzymes.stream()
                    .filter(e -> !importedEnzymes.contains(e))
                    .collect(Collectors.toSet());
            if (thisDocsDuplicateEnzymes.size() > 0) {
                duplicateDocumentNames.add(documentName);
                duplicateEnzymes.addAll(thisDocsDuplicateEnzymes);
                // For each document that lost enzymes, a message with the dropped, total and
                // reference counts is passed to b.a.
                b.a(
                        "Found " + thisDocsDuplicateEnzymes.size() + " duplicate enzymes (of " +
                                documentEnzymes.size() + ") that won't be added. Geneious had " +
                                geneiousEnzymes.size() + " enzymes."
                );
            }
        }
        // The dialog is built here, but showDialog defers the actual display through CallSoon.
        if (duplicateEnzymes.size() > 0) {
            showNotImportedDialog(
                    duplicateDocumentNames,
                    duplicateEnzymes,
                    geneiousEnzymes
            );
        }
        return enzymeSetDocuments;
    }

    /**
     * Filters a single set the same way and returns only the kept enzymes. Unlike
     * buildEnzymeSetDocuments, it schedules the whole dialog construction through CallSoon, so
     * documentNames must be non-empty when that later runs or EnzymeNotImportedDialog throws.
     */
    public static Set<RestrictionEnzyme> filterDuplicateEnzymes(List<String> documentNames, Set<RestrictionEnzyme> enzymes) {
        EnzymeSet geneiousEnzymes = getGeneiousEnzymes();
        Set<RestrictionEnzyme> unique = findUniqueEnzymes(enzymes, geneiousEnzymes);
        if (enzymes.size() != unique.size()) {
            Set<RestrictionEnzyme> duplicates = enzymes.stream()
                    .filter(e -> !unique.contains(e))
                    .collect(Collectors.toSet());
            CallSoon.add(
                () -> showNotImportedDialog(
                        documentNames,
                        duplicates,
                        geneiousEnzymes
                )
            );
        }
        return unique;
    }

    /**
     * Used by the cache rebuild. Collects enzymes from every loaded document whose class is
     * EnzymeSetDocument or a supertype of it, keeps one copy per name with the reference copy
     * winning, and returns the kept set. Documents whose content getDocumentOrNull returns as null
     * are skipped. The returned set also includes the reference enzymes, because they take part in
     * the grouping.
     */
    public static Set<RestrictionEnzyme> mergeDocumentEnzymes(
            List<AnnotatedPluginDocument> list,
            EnzymeSet allEnzymesAlreadyInGeneious
    ) {
        // A new EnzymeSet over the reference enzymes; it is used for the split and also passed to
        // the later dialog as the reference copies.
        EnzymeSet returned = new EnzymeSet(allEnzymesAlreadyInGeneious.name(), allEnzymesAlreadyInGeneious);

        Set<RestrictionEnzyme> allEnzymesFromDocuments = new HashSet<>();
        // Records every document that holds each enzyme, so duplicates can be traced back to
        // document names for the dialog.
        Map<RestrictionEnzyme, Set<AnnotatedPluginDocument>> enzymeDocumentMap = new HashMap<>();
        for (AnnotatedPluginDocument d : list) {
            if (d.getDocumentClass().isAssignableFrom(EnzymeSetDocument.class)) {
                PluginDocument document = d.getDocumentOrNull();
                if (document == null) continue;
                EnzymeSetDocument enzymeSetDocument = (EnzymeSetDocument) document;
                EnzymeSet e_ = enzymeSetDocument.a();
                allEnzymesFromDocuments.addAll(e_);
                for (RestrictionEnzyme restrictionEnzyme : e_) {
                    // Calling putIfAbsent and then get gives each enzyme one shared document set,
                    // which each holding document is added to.
                    enzymeDocumentMap.putIfAbsent(restrictionEnzyme, new HashSet<>());
                    Set<AnnotatedPluginDocument> apdSet = enzymeDocumentMap.get(restrictionEnzyme);
                    apdSet.add(d);
                }
            }
        }

        EnzymeSplit split = partitionDuplicates(allEnzymesFromDocuments, returned);

        Set<AnnotatedPluginDocument> duplicateDocuments = new HashSet<>();
        for (RestrictionEnzyme restrictionEnzyme : split.getDuplicateEnzymes()) {
            Set<AnnotatedPluginDocument> docs = enzymeDocumentMap.get(restrictionEnzyme);
            duplicateDocuments.addAll(docs);
        }
        // A dialog is scheduled only when duplicates exist, and it is scheduled through CallSoon
        // rather than shown during this call.
        if (split.getDuplicateEnzymes().size() > 0) {
            List<String> duplicatedDocNames = duplicateDocuments
                    .stream()
                    .map(AnnotatedPluginDocument::getName)
                    .collect(Collectors.toList());
            CallSoon.add(
                () ->
                    showDuplicateInGeneiousDialog(
                            duplicatedDocNames,
                            split.getDuplicateEnzymes(),
                            returned
                    )
            );
        }

        return split.getUniqueEnzymes();
    }

    /**
     * For each name, keeps the first group member found in the reference set, or the first member
     * if none is, and puts every other member into the duplicates. Example: the reference has R
     * for name X, and the documents hold D1 equal to R and D2 unequal to it. The group is [R, D2],
     * so R is kept and D2 is a duplicate. With no reference copy, the first document copy in the
     * group wins, in whatever order listToClean iterates.
     */
    static EnzymeSplit partitionDuplicates(Set<RestrictionEnzyme> listToClean, EnzymeSet referenceEnzymes) {
        Map<String, List<RestrictionEnzyme>> nameMap = groupEnzymesByName(listToClean, referenceEnzymes);
        Set<RestrictionEnzyme> uniqueEnzymes = new HashSet<>();
        Set<RestrictionEnzyme> duplicateEnzymes = new HashSet<>();
        for (List<RestrictionEnzyme> conflictedList : nameMap.values()) {
            RestrictionEnzyme uniqueCopy = conflictedList
                    .stream()
                    .filter(referenceEnzymes::contains)
                    .findFirst()
                    .orElseGet(() -> conflictedList.get(0));
            uniqueEnzymes.add(uniqueCopy);
            duplicateEnzymes
                    .addAll(
                            conflictedList
                            .stream()
                            .filter(e -> !e.equals(uniqueCopy))
                            .collect(Collectors.toSet())
                    )
            ;
        }
        return new EnzymeSplit(uniqueEnzymes, duplicateEnzymes);
    }

    /**
     * Keeps an enzyme from listToClean only when its name group has one member, meaning no unequal
     * enzyme of that name exists in either input. Example: document enzymes A (equal to the
     * reference A) and B2 (named B, unequal to the reference B) give groups [A] and [B, B2], so
     * only A is kept. Unlike partitionDuplicates, two unequal document enzymes that share a name,
     * with no reference copy, are both dropped.
     */
    public static Set<RestrictionEnzyme> findUniqueEnzymes(Set<RestrictionEnzyme> listToClean, EnzymeSet referenceEnzymes) {
        Map<String, List<RestrictionEnzyme>> nameMap = groupEnzymesByName(listToClean, referenceEnzymes);
        Set<RestrictionEnzyme> uniqueEnzymes = new HashSet<>();
        for (RestrictionEnzyme listToCleanEnzyme : listToClean) {
            // This lookup is never null, because groupEnzymesByName added every listToClean enzyme
            // to the map.
            List<RestrictionEnzyme> conflictedList = nameMap.get(listToCleanEnzyme.f());
            if (conflictedList.size() == 1) {
                uniqueEnzymes.add(listToCleanEnzyme);
            }
        }
        return uniqueEnzymes;
    }

    /**
     * Groups both inputs by f(), adding reference enzymes first so they lead each list. An enzyme
     * equal to one already in its group is not added again, so a group of size one holds no
     * conflicting copies.
     */
    static Map<String, List<RestrictionEnzyme>> groupEnzymesByName(Set<RestrictionEnzyme> listToClean, EnzymeSet referenceEnzymes) {
        final HashMap<String, List<RestrictionEnzyme>> nameMap = new HashMap<>();
        java.util.function.Consumer<RestrictionEnzyme> adder = r -> {
            String name = r.f();
            // The fresh list is put into the map only once something is added to it.
            List<RestrictionEnzyme> listOfEnzyme = nameMap.getOrDefault(name, new ArrayList<>());
            if (!listOfEnzyme.contains(r)) {
                listOfEnzyme.add(r);
                nameMap.put(name, listOfEnzyme);
            }
        };
        for (RestrictionEnzyme restrictionEnzyme : referenceEnzymes) {
            adder.accept(restrictionEnzyme);
        }

        for (RestrictionEnzyme restrictionEnzyme : listToClean) {
            adder.accept(restrictionEnzyme);
        }
        return nameMap;
    }

    /**
     * Reads the cache's current set and throws IllegalStateException when it is empty. Otherwise
     * returns a new EnzymeSet with the same name, built from that set.
     */
    private static EnzymeSet getGeneiousEnzymes() {
        EnzymeSet enzymeSet = EnzymeSetDocumentCache.INSTANCE.getAllEnzymes();
        if (enzymeSet.isEmpty()) {
            throw new IllegalStateException("All enzymes in Geneious is currently empty. It should only be invoked after the enzyme list has been populated once.");
        }
        return new EnzymeSet(enzymeSet.name(), enzymeSet);
    }

    private static void showNotImportedDialog(List<String> documentNames, Set<RestrictionEnzyme> invalidEnzymes, EnzymeSet geneiousEnzymes) {
        // An open or pending dialog suppresses this notice entirely; it is not queued for later.
        if (currentDialog.get() != null) {
            return;
        }
        showDialog(
            "Duplicate Restriction Enzymes",
            new EnzymeNotImportedDialog(
                documentNames,
                invalidEnzymes,
                geneiousEnzymes
            ),
            null
        );
    }

    /**
     * Shows the database-duplicate notice unless every duplicate name is already in the ignored
     * list, and lists only the names not yet ignored. Example: ignored names {EcoRI} and
     * duplicates named {EcoRI, BamHI} give a dialog with just the BamHI row.
     */
    private static void showDuplicateInGeneiousDialog(List<String> documentNames, Set<RestrictionEnzyme> invalidEnzymes, EnzymeSet geneiousEnzymes) {
        if (currentDialog.get() != null) {
            return;
        }
        java.util.prefs.Preferences prefs = getPreferences();
        List<String> ignoredNames = StringUtilities.stringToList(
                prefs.get(IGNORED_DUPLICATES_KEY, "")
        );
        Set<String> invalidNames = invalidEnzymes
                .stream()
                .map(RestrictionEnzyme::f)
                .collect(Collectors.toSet())
        ;
        if (!ignoredNames.containsAll(invalidNames)) {
            // createIfAbsent returns empty while an earlier instance still exists, so at most one
            // of these dialogs is built until resetInstance runs.
            Optional<EnzymeDuplicateInGeneiousOptions> optionalDuplicateInGeneiousOptions =
                    EnzymeDuplicateInGeneiousOptions
                            .createIfAbsent(
                                    documentNames,
                                    invalidEnzymes
                                            .stream()
                                            .filter(e -> !ignoredNames.contains(e.f()))
                                            .collect(Collectors.toSet()),
                                    geneiousEnzymes
                            );

            optionalDuplicateInGeneiousOptions.ifPresent(
                dialog -> showDialog(
                    "Duplicate Restriction Enzymes In Geneious",
                        dialog,
                        () -> {
                            // This callback runs only when the dialog returned a response. When
                            // the box is ticked, every duplicate name from this call is appended
                            // to the saved list, including names that were already ignored.
                            if (dialog.isIgnoreChecked()) {
                                ignoredNames.addAll(invalidNames);
                                prefs.put(IGNORED_DUPLICATES_KEY, StringUtilities.listToString(new ArrayList<>(ignoredNames)));
                            }
                            EnzymeDuplicateInGeneiousOptions.resetInstance();
                        }
                )
            );
        }
    }

    /**
     * Holds the Options of the dialog currently scheduled or on screen, or null when there is
     * none. It is set before scheduling and cleared after the dialog closes.
     */
    private final static AtomicReference<Options> currentDialog = new AtomicReference<>(null);

    /**
     * Marks options as current right away, then shows a modal OK-only dialog on a later CallSoon
     * run. The callback runs only if Dialogs.showDialog returned non-null, and currentDialog is
     * cleared whatever the response.
     */
    private static void showDialog(String title, Options options, Runnable callback) {
        currentDialog.set(options);
        CallSoon.add(
            () -> {
                boolean response = Dialogs.showDialog(
                        new Dialogs.DialogOptions(
                            Dialogs.OK_ONLY,
                            title
                        ),
                        options.getPanel()
                ) != null;
                if (response & callback != null) {
                    callback.run();
                }
                currentDialog.set(null);
            }
        );
    }

    /**
     * Dialog body for database enzymes that differ from the reference copy of the same name, with
     * a checkbox to stop future notices for those names. Only one instance exists at a time:
     * createIfAbsent hands it out and resetInstance drops it.
     */
    private static final class EnzymeDuplicateInGeneiousOptions extends Options {
        private final JCheckBox dontNotifyCheckBox;

        /**
         * The single live instance, or null when a new one may be created.
         */
        private static EnzymeDuplicateInGeneiousOptions instance = null;
        private EnzymeDuplicateInGeneiousOptions(
               List<String> documentNamesWithDuplicateEnzymes,
               Set<RestrictionEnzyme> enzymesDuplicated,
               EnzymeSet geneiousEnzymes
        ) {
            // Wraps the passed set in a new EnzymeSet before handing it to the table.
            geneiousEnzymes = new EnzymeSet(geneiousEnzymes.name(), geneiousEnzymes);
            // This check runs only when Java assertions are enabled.
            assert enzymesDuplicated.size() > 0;
            final int oneOrMoreEnzymes = enzymesDuplicated.size();
            final boolean isPlural = oneOrMoreEnzymes != 1;
            final int sizeOfDocumentNames = documentNamesWithDuplicateEnzymes.size();
            String documentName;
            // The document phrase depends on the count. No names gives "Some documents", one name
            // gives "The document" plus the quoted name, and more gives the first name plus a
            // count of the others. For example, three names give the first name and "2 other
            // documents".
            if (sizeOfDocumentNames == 0) {
                documentName = "Some documents";
            } else {
                String nameOfFirstDoc = documentNamesWithDuplicateEnzymes.get(0);
                String quotedName = '"' + nameOfFirstDoc + '"';
                if (sizeOfDocumentNames == 1) {
                    documentName = "The document " + quotedName;
                } else {
                    int count = sizeOfDocumentNames - 1;
                    documentName = quotedName + " and " + count + " other document" + (count > 1 ? "s" : "");
                }
            }

            GPanel positionDescriptionPanel = new GPanel();
            FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT);
            flowLayout.setVgap(0);
            positionDescriptionPanel.setLayout(flowLayout);
            positionDescriptionPanel.add(
                    new GLabel(
                            "<html><strong>" +
                                    oneOrMoreEnzymes +
                                    " duplicate restriction enzyme" + (isPlural ? "s" : "") + " detected</strong></html>"
                    )
            );
            positionDescriptionPanel.add(RestrictionEnzymeDuplicationHandler.createDuplicateHelpButton());

            String htmlText = "<html><br />" + documentName + " in the database contain restriction enzymes that have the same name but different " +
                    "recognition information compared to the copy used by Geneious.<br /><br />For these enzymes, the recognition information " +
                    "listed under \"Geneious' copy\" will be used.</html>";

            GEditorPane textPane = new GEditorPane(
                    "text/html",
                    htmlText
            );
            textPane.putClientProperty("JEditorPane.honorDisplayProperties", true);
            textPane.setFont(new JLabel().getFont());
            textPane.setOpaque(false);
            // The text area is 120 pixels tall on Windows and 150 elsewhere.
            textPane.setPreferredSize(new Dimension(450, SystemUtilities.isWindows() ? 120 : 150));
            textPane.setEditable(false);

            GPanel positionSecondaryPanel = new GPanel(new BorderLayout());
            positionSecondaryPanel.add(positionDescriptionPanel, BorderLayout.NORTH);
            positionSecondaryPanel.add(textPane);
            positionSecondaryPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

            addCustomComponent(positionSecondaryPanel);

            DuplicateEnzymesTable table = new DuplicateEnzymesTable(enzymesDuplicated, geneiousEnzymes);
            JScrollPane scrollPane = new JScrollPane(table);
            scrollPane.setPreferredSize(new Dimension(450, 250));
            addCustomComponent(scrollPane);


            JPanel checkboxPanel = new JPanel();
            FlowLayout checkboxLayout = new FlowLayout(FlowLayout.LEFT);
            checkboxLayout.setHgap(1);
            checkboxLayout.setVgap(1);
            checkboxPanel.setLayout(checkboxLayout);
            String label = "Don\'t notify me about these enzymes again";
            this.dontNotifyCheckBox = new JCheckBox();
            this.dontNotifyCheckBox.setText(label);

            checkboxPanel.add(this.dontNotifyCheckBox);

            GButton helpButtonForCheckbox = GuiUtilities.createHelpButton();
            // This help button explains the checkbox in a plain message dialog titled with the
            // checkbox label.
            helpButtonForCheckbox.addActionListener(e ->
                    JOptionPane.showMessageDialog(
                            null,
                            "<html>By enabling this option, Geneious will silently ignore the duplicated restriction" +
                    "<br />enzymes shown in the table." +
                    "<br />This means this notification will only be shown if new enzyme duplicates are detected." +
                    "<br /><br />You can clear all previously ignored duplicate enzymes using <b>Tools -> Preferences <br />-> " +
                    "Reset All Preferences</b>.</html>",
                            label,
                            JOptionPane.PLAIN_MESSAGE
                    )
            );
            checkboxPanel.add(helpButtonForCheckbox);

            addCustomComponent(checkboxPanel);
        }

        public boolean isIgnoreChecked() {
            return this.dontNotifyCheckBox.isSelected();
        }

        /**
         * Creates and returns the instance only if none exists; otherwise returns empty, so the
         * caller shows nothing.
         */
        public static Optional<EnzymeDuplicateInGeneiousOptions> createIfAbsent(
                List<String> documentNamesWithDuplicateEnzymes,
                Set<RestrictionEnzyme> enzymesDuplicated,
                EnzymeSet geneiousEnzymes
        ) {
            if (instance == null) {
                instance = new EnzymeDuplicateInGeneiousOptions(
                        documentNamesWithDuplicateEnzymes,
                        enzymesDuplicated,
                        geneiousEnzymes
                );
                return Optional.of(instance);
            }
            return Optional.empty();
        }
        /**
         * Clears the checkbox and releases the instance, so the next createIfAbsent can build a
         * fresh one.
         */
        public static void resetInstance() {
            instance.dontNotifyCheckBox.setSelected(false);
            instance = null;
        }
    }

    private static final String REBASE_URL = "http://rebase.neb.com/rebase/rebase.html";

    /**
     * Preference key under which the ignored enzyme names are saved as one string.
     * StringUtilities.listToString writes that string and stringToList reads it back.
     */
    private static final String IGNORED_DUPLICATES_KEY = "ignoredDuplicateEnzymeNames";

    /**
     * Dialog body listing the enzymes dropped on import, each beside the reference copy with the
     * same name.
     */
    private static final class EnzymeNotImportedDialog extends Options {

        private EnzymeNotImportedDialog(
                List<String> documentNames,
                Set<RestrictionEnzyme> enzymesNotImported,
                EnzymeSet geneiousEnzymes
        ) {
            geneiousEnzymes = new EnzymeSet(geneiousEnzymes.name(), geneiousEnzymes);
            assert enzymesNotImported.size() > 0;
            final int oneOrMoreEnzymes = enzymesNotImported.size();
            final boolean isPlural = oneOrMoreEnzymes != 1;

            String documentName;
            // Requires at least one document name. One name gives the quoted file name, more give
            // a count such as "3 imported documents", and none throws IllegalArgumentException.
            if (documentNames.size() == 1) {
                documentName = "the imported file \"" + documentNames.get(0) + "\"";
            } else if (documentNames.size() > 1) {
                documentName = documentNames.size() + " imported documents";
            } else {
                throw new IllegalArgumentException("Document names cannot be empty!");
            }

            GPanel descriptionPositionPanel = new GPanel();
            FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT);
            flowLayout.setVgap(0);
            descriptionPositionPanel.setLayout(flowLayout);
            descriptionPositionPanel.add(
                    new GLabel(
                            "<html><strong>" +
                            oneOrMoreEnzymes +
                            " restriction enzyme" + (isPlural ? "s" : "") + " not imported</strong></html>"
                    )
            );
            descriptionPositionPanel.add(RestrictionEnzymeDuplicationHandler.createDuplicateHelpButton());

            GEditorPane textPane = new GEditorPane(
                    "text/html",
                    "<html><br />Some enzymes in " + documentName + " have the " +
                            "same name but a different recognition information compared to the copy used by Geneious." +
                            "<br /><br />The table below shows all the enzymes not imported. If you would like to " +
                            "import an enzyme with that recognition information, change the enzyme name and re-import the file.</html>"
            );
            textPane.putClientProperty("JEditorPane.honorDisplayProperties", true);
            textPane.setFont(new JLabel().getFont());
            textPane.setOpaque(false);
            // The text area is 130 pixels tall on Windows and 160 elsewhere.
            textPane.setPreferredSize(new Dimension(450, SystemUtilities.isWindows() ? 130 : 160));
            textPane.setEditable(false);
            textPane.setFont(new JLabel().getFont());

            GPanel positionPanel = new GPanel(new BorderLayout());
            positionPanel.add(descriptionPositionPanel, BorderLayout.NORTH);
            positionPanel.add(textPane);
            positionPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

            addCustomComponent(positionPanel);

            DuplicateEnzymesTable table = new DuplicateEnzymesTable(enzymesNotImported, geneiousEnzymes);
            JScrollPane scrollPane = new JScrollPane(table);
            scrollPane.setPreferredSize(new Dimension(450, 250));
            addCustomComponent(scrollPane);
        }
    }

    /**
     * Result of partitionDuplicates; both sets are exposed as unmodifiable views.
     */
    static final class EnzymeSplit {
        private final Set<RestrictionEnzyme> uniqueEnzymes;
        private final Set<RestrictionEnzyme> duplicateEnzymes;

        public EnzymeSplit(Set<RestrictionEnzyme> uniqueEnzymes, Set<RestrictionEnzyme> duplicateEnzymes) {
            this.uniqueEnzymes = Collections.unmodifiableSet(uniqueEnzymes);
            this.duplicateEnzymes = Collections.unmodifiableSet(duplicateEnzymes);
        }

        public Set<RestrictionEnzyme> getUniqueEnzymes() {
            return uniqueEnzymes;
        }

        public Set<RestrictionEnzyme> getDuplicateEnzymes() {
            return duplicateEnzymes;
        }
    }

    /**
     * The help button opens the explanation text through showDialog. While that dialog is open,
     * currentDialog is set, so other duplicate notices are skipped.
     */
    private static GButton createDuplicateHelpButton() {
        GButton helpButton = GuiUtilities.createHelpButton();
        helpButton.addActionListener(e -> showDialog(
                "Duplicated Restriction Enzymes In Geneious",
                new HyperlinkDialog(DUPLICATE_HELP_TEXT),
                null
        ));
        return helpButton;
    }


    /**
     * Help text shown by createDuplicateHelpButton; its link target is built from REBASE_URL.
     */
    private final static String DUPLICATE_HELP_TEXT =
            "<html>By default, Geneious loads a list of restriction enzymes provided by <a href=\"" +
                    REBASE_URL + "\">Rebase</a> " +
                    "and keeps this internal enzyme set updated on a monthly basis. " +
                    "In addition, all restriction enzymes from enzyme documents" +
                    " (both in local files as well as shared databases) are added " +
                    "automatically if they are accessible. This means Geneious will " +
                    "automatically discover and add new restriction enzymes as you " +
                    "connect to shared databases." +
                    "<br /><br />" +
                    "Rebase may update recognition information of some restriction " +
                    "enzymes over time. When this happens, some enzymes in your " +
                    "database(s) will have a different recognition information than " +
                    "the copy from Rebase. In this case, the old enzymes will be " +
                    "considered duplicates. Geneious will always prefer the " +
                    "recognition information provided by Rebase when handling " +
                    "duplications like these." +
                    "<br /><br />" +
                    "To resolve this issue, you can manually edit the affected " +
                    "document externally by changing the affected enzyme name, then " +
                    "re-import the affected document again. Alternatively, they can " +
                    "be safely ignored." +
                    "<br /><br />" +
                    "This issue can also occur if two enzyme documents provide " +
                    "duplicated enzyme information.</html>";

    /**
     * Options holding one read-only HTML pane, used for text that contains a link.
     */
    private static final class HyperlinkDialog extends Options {
        public HyperlinkDialog(String stringWithHyperlink) {
            addCustomComponent(
                    () -> {
                        GEditorPane textPane = new GEditorPane(
                                "text/html",
                                stringWithHyperlink
                        );
                        textPane.putClientProperty("JEditorPane.honorDisplayProperties", true);
                        textPane.setEditable(false);
                        textPane.setOpaque(false);
                        textPane.setFont(new JLabel().getFont());
                        // A DefaultHyperlinkListener is attached so that activating the link in
                        // the pane reaches a listener.
                        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
                        textPane.setPreferredSize(new Dimension(500, SystemUtilities.isWindows() ? 260 : 360));
                        return textPane;
                    }
            );

        }
    }

    /**
     * Per-user preferences node for this class's package, where the ignored names are stored.
     */
    private static java.util.prefs.Preferences getPreferences() {
        return java.util.prefs.Preferences.userNodeForPackage(RestrictionEnzymeDuplicationHandler.class);
    }


    /**
     * Read-only table that pairs each given enzyme with the reference enzyme of the same name.
     */
    private static final class DuplicateEnzymesTable extends JTable {
        /**
         * isCellEditable returns false for every cell, so no cell in the table can be edited.
         */
        private final DefaultTableModel tableModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        /**
         * Reference enzymes keyed by f(); when two share a name, the one iterated last replaces
         * the earlier one.
         */
        private final Map<String, RestrictionEnzyme> enzymesUsedByGeneious;

        public DuplicateEnzymesTable(
                Set<RestrictionEnzyme> enzymesFromDocument,
                EnzymeSet enzymesUsedByGeneious
        ) {
            super();
            this.tableModel.addColumn("Duplicated Enzyme");
            this.tableModel.addColumn("Recognition Info");
            this.tableModel.addColumn("Geneious' Copy");

            this.setModel(this.tableModel);

            this.enzymesUsedByGeneious = new HashMap<>();
            for (RestrictionEnzyme restrictionEnzyme : enzymesUsedByGeneious) {
                this.enzymesUsedByGeneious.put(restrictionEnzyme.f(), restrictionEnzyme);
            }

            enzymesFromDocument.forEach(this::addRow);
        }

        /**
         * Fills three columns: the enzyme's f(), its n() as text, and the n() text of the
         * reference enzyme with the same f(). The third column shows "(none)" when no such
         * reference enzyme exists.
         */
        public void addRow(RestrictionEnzyme enzymeToAdd) {
            RestrictionEnzyme enzymeToShow = this.enzymesUsedByGeneious.get(enzymeToAdd.f());

            String geneiousCopy;
            if (enzymeToShow == null) {
                geneiousCopy = "(none)";
            } else {
                geneiousCopy = enzymeToShow.n().toString();
            }

            Object[] objects = {
                    enzymeToAdd.f(),
                    enzymeToAdd.n().toString(),
                    geneiousCopy
            };

            this.tableModel.addRow(objects);
        }
    }


}
