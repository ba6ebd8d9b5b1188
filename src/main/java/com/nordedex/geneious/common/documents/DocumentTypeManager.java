/*
 * Maps document classes to human-readable type names and icons, and keeps the enumeration values
 * of the shared document type field in line with the registered names. A lookup for a class tries
 * its exact entry in the primary maps, then in the fallback maps, then any registered supertype,
 * primary entries before fallback ones. A class found through a supertype is cached in the
 * fallback maps, and a class with no match is cached in a negative set. Adding a type clears those
 * negative sets and refreshes the field. Registration and lookup methods synchronize on the class
 * to guard the shared static maps.
 */
package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;
import com.nordedex.geneious.publicapi.documents.types.TreeDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndAminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndNucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

/**
 * Keeps track of the DocumentTypes
 */
public class DocumentTypeManager {
    /**
     * Every registered name, primary or fallback, maps back to its class; registering the same
     * name again replaces the earlier class.
     */
    private static Map<String, Class> classesByName = new HashMap<String, Class>();
    private static Map<Class, String> namesByClass = new HashMap<Class, String>();
    /**
     * Classes registered with null icons get no entry here, so icon lookups for them go on to
     * supertypes and then to defaultIcons.
     */
    private static Map<Class, Icons> iconsByClass = new HashMap<Class, Icons>();
    /**
     * Holds both explicit fallback registrations and classes whose name was resolved through a
     * supertype.
     */
    private static Map<Class, String> fallbackNamesByClass = new HashMap<Class, String>();
    private static Map<Class, Icons> fallbackIconsByClass = new HashMap<Class, Icons>();
    /**
     * Negative caches of classes for which no icon or name was found, so the supertype scan is
     * skipped next time; add clears both.
     */
    private static Set<Class> classesWithoutIcons = new HashSet<Class>();
    private static Set<Class> classesWithoutNames = new HashSet<Class>();

    /**
     * Recomputes the enumeration values from the current names on each call, so the field reflects
     * types added since the last call.
     */
    public static DocumentField getDocumentTypeField() {
        DocumentType.DOCUMENT_TYPE_FIELD.setEnumerationValues(getNames());
        return DocumentType.DOCUMENT_TYPE_FIELD;
    }

    public synchronized static void add(DocumentType docType) {
        register(docType.classOfDocument, docType.humanReadableName, docType.documentIcon);
        classesWithoutNames.clear();//to force a recalculation of the classes that previously had no names
        classesWithoutIcons.clear();//to force a recalculation of the classes that previously had no icons
        getDocumentTypeField();//force the document field to update
    }

    /**
     * Overwrites any earlier primary name for the class; null icons leave any existing icon entry
     * in place.
     */
    private synchronized static void register(Class aClass, String humanName, Icons icons) {
        classesByName.put(humanName, aClass);
        namesByClass.put(aClass, humanName);
        if(icons != null) {
            iconsByClass.put(aClass, icons);
        }
    }

    /**
     * An exact fallback match is used before any supertype match, but a primary supertype match
     * wins over a fallback supertype match.
     */
    private synchronized static void registerFallback(Class aClass, String humanName, Icons icons) {
        classesByName.put(humanName, aClass);
        fallbackNamesByClass.put(aClass, humanName);
        if(icons != null) {
            fallbackIconsByClass.put(aClass, icons);
        }
    }


    /**
     * Checks to see if there is a document type for the given class
     * @param aClass The class to check
     * @return true, if there is a DocumentType registered for exactly this class
     */
    public synchronized static boolean hasTypeForClass(Class aClass) {
        // Searches the values of classesByName, which also hold fallback registrations, so
        // fallback types count as registered too.
        return classesByName.values().contains(aClass);
    }

    /**
     * Sorted without regard to case; this array becomes the enumeration values of the type field.
     */
    public synchronized static String[] getNames() {
        List<String> names = new ArrayList<String>(classesByName.keySet());
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names.toArray(new String[names.size()]);
    }

    /**
     * The last parameter is the negative cache to read and fill, and getIcons passes the icon set
     * in it. When several registered supertypes match, the first met in the HashMap's iteration
     * order wins.
     */
    private static Object findByAssignability(Class aClass, Map<Class, ?> classObjectMap, Map<Class, ?> fallbackClassObjectMap, Set<Class> classesWithoutNames) {
        Object value = classObjectMap.get(aClass);
        if(value == null) {
            value = fallbackClassObjectMap.get(aClass);
        }

        if(value == null && !classesWithoutNames.contains(aClass)) {
            Map.Entry<Class,?> classObjectEntry = null;
            for(Map.Entry<Class,?> entry : classObjectMap.entrySet()) {
                if(entry.getKey().isAssignableFrom(aClass)) {
                    classObjectEntry = entry;
                    break;
                }
            }

            if(classObjectEntry == null) {
                for(Map.Entry<Class,?> entry : fallbackClassObjectMap.entrySet()) {
                    if(entry.getKey().isAssignableFrom(aClass)) {
                        classObjectEntry = entry;
                        break;
                    }
                }
            }

            if(classObjectEntry != null) {
                value = classObjectEntry.getValue();
            } else {
                // Later calls then return null without scanning, until add clears the set.
                classesWithoutNames.add(aClass);
            }
        }

        return value;
    }

    public synchronized static String getName(Class aClass) {
        String nameOfClass = (String)findByAssignability(aClass, namesByClass, fallbackNamesByClass, classesWithoutNames);
        // A name found through a supertype is stored as a fallback for this exact class, so the
        // next call is a direct map hit.
        if(nameOfClass != null && !namesByClass.containsKey(aClass)) {
            fallbackNamesByClass.put(aClass, nameOfClass);
        }
        return nameOfClass;
    }

    public synchronized static Icons getIcons(Class aClass) {
        Icons iconsForClass = (Icons)findByAssignability(aClass, iconsByClass, fallbackIconsByClass, classesWithoutIcons);
        if(iconsForClass != null && !iconsByClass.containsKey(aClass)) {
            fallbackIconsByClass.put(aClass, iconsForClass);
        }
        // A class with no icons on any registered supertype gets defaultIcons.
        if(iconsForClass == null) {
            iconsForClass = defaultIcons;
        }
        return iconsForClass;
    }

    /**
     * Declared before the static block, so it is already set when the block runs.
     */
    private static Icons defaultIcons = IconUtilities.getIcons("document.png");

    static {
        // Unlike register, add also clears the negative caches and refreshes the type field.
        add(DocumentType.OLIGO_DOC_TYPE);
        register(MolecularStructureDocument.class, "3D structure", StandardIcons.structure.getIcons());
        register(TreeDocument.class, "Tree", IconUtilities.getIcons("tree32.png"));
        register(CombinedAlignmentAndAminoAcidSequenceDocument.class,"Sequence search protein hit", IconUtilities.getIcons("proteinHit16.png", "proteinHit32.png"));        
        register(CombinedAlignmentAndNucleotideSequenceDocument.class,"Sequence search nucleotide hit", IconUtilities.getIcons("nucleotideHit16.png", "nucleotideHit32.png"));
        try {
            // The nested class is looked up by name; if it is missing, the RuntimeException makes
            // class initialization fail, so the manager cannot be used at all.
            register(Class.forName("com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument$Contig"),"Contig", IconUtilities.getIcons("contig16.png", "contig32.png"));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        // The general sequence type gets a name but no icons, so its icon comes from a more
        // specific match or from defaultIcons.
        registerFallback(SequenceDocument.class, "Sequence", null);
        registerFallback(NucleotideSequenceDocument.class, "Nucleotide Sequence", StandardIcons.nucleotide.getIcons());
        registerFallback(AminoAcidSequenceDocument.class, "Amino Acid Sequence", StandardIcons.protein.getIcons());
        registerFallback(SequenceAlignmentDocument.class, "Alignment", IconUtilities.getIcons("alignment32.png"));
        registerFallback(TaxonomyDocument.class, "Taxonomy", IconUtilities.getIcons("tree32.png"));
        registerFallback(JournalArticleDocument.class, "Article", null);
        registerFallback(PublicationDocument.class, "Publication", IconUtilities.getIcons("publication32.png"));
        registerFallback(SequenceListDocument.class, "Sequence list", IconUtilities.getIcons("nucleotideList16.png", "nucleotideList32.png"));
        try {
            register(Class.forName("com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument$ProteinSequenceList"), "Protein Sequence List", IconUtilities.getIcons("proteinList16.png", "proteinList32.png"));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        // Pushes every name registered above into the document type field once setup ends.
        getDocumentTypeField();
    }

    public static Icon getIconForDocuments(Class<? extends PluginDocument>[] documentClasses) {
        Icon icon32;

        icon32 = StandardIcons.document.getIcons().getIcon32();
        // With a single class, its 32-pixel icon is used when present; otherwise the generic
        // document icon stays.
        if(documentClasses.length == 1) {
            Icons iconsForClass = getIcons(documentClasses[0]);
            if(iconsForClass != null) {
                Icon fromDocType = iconsForClass.getIcon32();
                if(fromDocType != null) {
                    icon32 = fromDocType;
                }
            }
        } else {
            //ok, there were more than one -- we'll use the icons only if they are all the same
            Icons commonIcons = getIcons(documentClasses[0]);
            for(Class aClass : documentClasses) {
                // Compared by identity, so classes resolved to the same registered Icons object
                // count as equal; for example, two classes both resolved to the nucleotide
                // fallback keep its icon, while any mismatch leaves the generic document icon.
                if(getIcons(aClass) != commonIcons) {
                    commonIcons = null;
                    break;
                }
            }

            if(commonIcons != null) {
                icon32 = commonIcons.getIcon32();
            }
        }
        return icon32;
    }

    /**
     * Produces a comma-terminated list of the registered type names of the document's class, its
     * superclasses and every interface they implement, as the value indexed for the type field.
     */
    public static String getValueToIndexForDocumentTypeField(AnnotatedPluginDocument doc) {
        StringBuilder builder = new StringBuilder();
        appendTypeNames(doc.getDocumentClass(), builder);
        return builder.toString();
    }

    private static void appendTypeNames(Class docClass, StringBuilder builder) {
        // Stops at the top of the hierarchy and at PluginDocument itself, so that base type is
        // never listed.
        if (docClass == null || docClass == Object.class || docClass == PluginDocument.class) {
            return;
        }

        if(hasTypeForClass(docClass)) {
            String type = getName(docClass) + ",";
            // A name is appended only if the builder does not already contain it, so a type
            // reached through several paths, such as an interface implemented by both a class and
            // its superclass, appears once.
            if(builder.indexOf(type) < 0) builder.append(type);
        }
        // Depth first: the class's own name comes first, then everything found from its superclass
        // chain, and then its own interfaces.
        appendTypeNames(docClass.getSuperclass(), builder);
        for(Class anInterface : docClass.getInterfaces()) {
            appendTypeNames(anInterface, builder);
        }
    }


}
