/*
 * Keeps one CategoryOperation per category in a static map, created on first request. The booleans
 * from addToCategory and removeFromCategory tell when the category action itself is to be added or
 * dropped. Menu options, help and signatures are rebuilt on each call from a snapshot of the
 * members, so they follow later changes. Running it offers one page per matching member, then
 * hands the chosen page to the member whose unique id the method option names.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Gathers the operations of one category (alignment, tree building...) under a single action.
 * The category operation lets the user choose one of them as the method, and runs it.
 */
class OperationCategoryManager {
    /**
     * Only the synchronized getCategoryOperation touches this map, so two threads asking for one
     * category get the same instance.
     */
    private static final Map<GeneiousActionOptions.Category, CategoryOperation> categoryOperations =
            new EnumMap<GeneiousActionOptions.Category, CategoryOperation>(GeneiousActionOptions.Category.class);

    static synchronized CategoryOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        CategoryOperation operation = categoryOperations.get(category);
        if (operation == null) {
            operation = new CategoryOperation(category);
            categoryOperations.put(category, operation);
        }
        return operation;
    }

    /**
     * @return true if the operation is the first of its category, so the category operation is to
     * be registered.
     */
    static boolean addToCategory(DocumentOperation operation) {
        // A second operation of the same category returns false, since the shared instance already
        // has a member.
        return getCategoryOperation(operation.getActionOptions().getCategory()).addToCategory(operation);
    }

    static class CategoryOperation extends DocumentOperation {
        private static final String METHOD = "method";
        private final GeneiousActionOptions.Category category;
        /**
         * Members are kept in order of addition. Readers loop over the copy from getOperations, so
         * a member added meanwhile does not disturb them.
         */
        private final List<DocumentOperation> operations = new ArrayList<DocumentOperation>();

        CategoryOperation(GeneiousActionOptions.Category category) {
            this.category = category;
        }

        synchronized boolean addToCategory(DocumentOperation operation) {
            operations.add(operation);
            // True only when the list has just gone from empty to one. The first Alignment
            // operation gives true and the next gives false; after every member is removed, a new
            // one gives true again.
            return operations.size() == 1;
        }

        /**
         * @return true if it was the last operation of the category, so the category operation is
         * to be removed too.
         */
        synchronized boolean removeFromCategory(DocumentOperation operation) {
            // List.remove drops only the first equal entry, so an operation added twice leaves one
            // copy and the category is not reported empty.
            operations.remove(operation);
            return operations.isEmpty();
        }

        synchronized List<DocumentOperation> getOperations() {
            return new ArrayList<DocumentOperation>(operations);
        }

        @Override
        public String getUniqueId() {
            return "Category_" + category.name();
        }

        /**
         * The first operation's menu place and icons, under the category's name.
         */
        @Override
        public GeneiousActionOptions getActionOptions() {
            List<DocumentOperation> members = getOperations();
            GeneiousActionOptions first = members.isEmpty() ? null : members.get(0).getActionOptions();
            GeneiousActionOptions options = new GeneiousActionOptions(categoryName(), first == null ? null : first.getDescription(),
                    first == null ? null : first.getIcons());
            if (first != null && first.getMainMenuLocation() != null) {
                options.setMainMenuLocation(first.getMainMenuLocation(), first.getMainMenuPosition());
            }
            return options;
        }

        private String categoryName() {
            switch (category) {
                case Alignment: return "Alignment...";
                case TreeBuilding: return "Build Tree...";
                case GenomeVsGenomeAlignment: return "Genome Alignment...";
                case StructureAlignment: return "Structure Alignment...";
                default: return category.name() + "...";
            }
        }

        @Override
        public String getHelp() {
            StringBuilder help = new StringBuilder();
            for (DocumentOperation operation : getOperations()) {
                if (operation.getHelp() != null) {
                    // Members' help texts are joined with a blank line between them, and null help
                    // is skipped. If no member gives help, the result is the empty string.
                    help.append(help.length() > 0 ? "<br><br>" : "").append(operation.getHelp());
                }
            }
            return help.toString();
        }

        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            List<DocumentSelectionSignature> signatures = new ArrayList<DocumentSelectionSignature>();
            for (DocumentOperation operation : getOperations()) {
                signatures.addAll(Arrays.asList(operation.getSelectionSignatures()));
            }
            return signatures.toArray(new DocumentSelectionSignature[signatures.size()]);
        }

        @Override
        public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
            return getOptions(new DocumentOperationInput(documents));
        }

        /**
         * One page of options for each operation that can run on the documents, chosen by the
         * "method" option.
         */
        @Override
        public Options getOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
            Options options = new Options(CategoryOperation.class, category.name());
            List<AnnotatedPluginDocument> documents = Arrays.asList(operationInput.getInputDocumentsArray());
            for (DocumentOperation operation : getOperations()) {
                // Members whose signatures don't match these documents get no page, so the method
                // choice lists only methods that can run.
                if (DocumentSelectionSignature.matches(operation.getSelectionSignatures(), documents)) {
                    Options operationOptions = operation.getOptions(operationInput);
                    options.addChildOptions(operation.getUniqueId(), operation.getActionOptions().getName(), operation.getHelp(),
                            operationOptions != null ? operationOptions : new Options());
                }
            }
            if (options.getChildOptions().isEmpty()) {
                throw new DocumentOperationException("No " + categoryName().replace("...", "") + " method can run on the selected documents.");
            }
            // The chooser is added after the pages it chooses between. performOperation relies on
            // the chosen value's name being the page key, which is the member's unique id.
            options.addChildOptionsPageChooser(METHOD, "Method", Collections.emptyList(), Options.PageChooserType.COMBO_BOX, true);
            return options;
        }

        @Override
        public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options,
                                     SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
            String chosen = ((Options.OptionValue) options.getValue(METHOD)).getName();
            for (DocumentOperation operation : getOperations()) {
                if (operation.getUniqueId().equals(chosen)) {
                    operation.performOperation(documents, progressListener, options.getChildOptions().get(chosen), sequenceSelection, callback);
                    return;
                }
            }
            // Reached when no current member has the chosen id, for example if that operation was
            // removed from the category after the options were made.
            throw new DocumentOperationException("The chosen method is no longer available.");
        }
    }
}
