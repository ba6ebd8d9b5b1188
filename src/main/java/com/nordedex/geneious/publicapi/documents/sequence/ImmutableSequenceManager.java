/*
 * Builds immutable sequence objects whose storage layout is fitted to each sequence. It measures
 * the sequence's characters, quality values, end gaps, trims and packed name, and turns them into
 * a GeneratedClassProperties key and a bit budget rounded up to whole integers. The key is then
 * used to find or create a duplicated copy of a fixed-size backing class, whose static fields hold
 * the values shared by every sequence with that key. Control runs from createImmutableSequence
 * through createStaticProperties, getImmutableSequenceInstance and
 * getImmutableSequenceConstructor, and ends with per-instance data being set on a blank instance.
 * Three static caches are shared across all calls: generated constructor accessors held weakly, a
 * ring of strong references to them, and loaded standard classes.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * All members are static; callers never create an instance, they only use the factory methods and
 * the shared caches.
 */
class ImmutableSequenceManager {

    /**
     * While false, trim intervals are ignored and trim lengths stay 0, so every annotation counts
     * as non-trim: containsOnlyInformationStorableInImmutableSequence rejects any annotated
     * sequence, and createImmutableSequence throws on annotations when asked to fail. It is not
     * final, so its value can change at runtime.
     */
    static boolean DO_WE_SUPPORT_TRIMS = false;

    /**
     * Sequence lengths at or over this value will have their lengths
     * stored in a field rather than the packed storage
     */
    static final int MINIMUM_GAPPED_LENGTH_FOR_STORING_STATIC_GAPPED_LENGTH = 100*1000;

    /**
     * Maps a full class key to the constructor accessor of its duplicated class. Values are held
     * weakly, so an accessor can disappear once nothing else refers to it. All reads and writes
     * happen inside the synchronized getImmutableSequenceConstructor.
     */
    private static WeakValueHashMapPartial<GeneratedClassProperties, ConstructorAccessor> cachedGeneratedClasses = new WeakValueHashMapPartial<GeneratedClassProperties, ConstructorAccessor>();

    static final int NUMBER_OF_CLASSES_TO_STRONGLY_CACHE = 100;
    /**
     * Ring buffer that keeps the 100 most recently generated accessors strongly reachable, so they
     * stay in the weak map even while no sequence of that class exists.
     */
    private static ConstructorAccessor[] strongCache = new ConstructorAccessor[NUMBER_OF_CLASSES_TO_STRONGLY_CACHE];
    /**
     * Next slot to overwrite; it wraps to 0 after slot 99, so the oldest entry is replaced first.
     */
    private static int strongCacheIndex = 0;

    /**
     * Drops every strong reference, so accessors held only by the ring become collectable, and
     * then has the weak map purge entries already collected. The ring index is not reset, so
     * filling resumes where it stopped.
     */
    static void clearStrongCache() {
        Arrays.fill(strongCache, null);
        cachedGeneratedClasses.clearStaleValues();
    }

    /**
     * Keyed by sequence type and truncated integer count. Entries are never removed here, and
     * access happens only through getStandardClass under the lock of
     * getImmutableSequenceConstructor.
     */
    private static Map<StandardClassProperties, Class<? extends ImmutableSequenceImplementation>> cachedStandardClasses = new HashMap<StandardClassProperties, Class<? extends ImmutableSequenceImplementation>>();

    /**
     * Shortcut for a plain nucleotide sequence: the name is packed using the standard patterns,
     * with no trims and no graph.
     */
    public static ImmutableSequence createImmutableNucleotideSequence(String sequenceName, CharSequence sequenceCharSequence) {
        CompactString compactName = CompactString.createCompactStringFromStandardPatterns(sequenceName);
        return createImmutableSequence(SequenceDocument.Alphabet.NUCLEOTIDE, compactName, SequenceCharSequence.valueOf(sequenceCharSequence), 0, 0, null);
    }

    /**
     * Returns true only when converting loses nothing. That holds for an existing
     * ImmutableSequence, or for one of the three exact default classes with no chromatogram data,
     * properties, description, displayable fields or creation date, and with either no annotations
     * or, when trims are supported, only "trimmed" ones.
     */
    public static boolean containsOnlyInformationStorableInImmutableSequence(SequenceDocument sequence) {
        if(sequence instanceof ImmutableSequence) {
            return true;
        }
        Class<? extends SequenceDocument> sequenceClass = sequence.getClass();
        // Identity comparison on the class, so subclasses of these three classes always fall
        // through to false.
        if(sequenceClass == DefaultNucleotideSequence.class || sequenceClass == DefaultAminoAcidSequence.class || sequenceClass == DefaultNucleotideGraphSequence.class) {
            if(sequence instanceof DefaultNucleotideGraphSequence) {
                DefaultNucleotideGraphSequence graphSequence = (DefaultNucleotideGraphSequence)sequence;
                // Any residue positions or values in channels 0 to 3 make the graph sequence
                // unstorable.
                if(graphSequence.hasChromatogramPositionsForResidues() || graphSequence.hasChromatogramValues(0)
                        || graphSequence.hasChromatogramValues(1) || graphSequence.hasChromatogramValues(2)
                        || graphSequence.hasChromatogramValues(3)) {
                    return false;
                }
            }
            DefaultSequenceDocument defaultSequenceDocument = (DefaultSequenceDocument)sequence;
            if(defaultSequenceDocument.hasProperties()) {
                return false;
            }
            String description = sequence.getDescription();
            if(description != null && description.length() > 0) {
                return false;
            }
            List<DocumentField> displayableFields = sequence.getDisplayableFields();
            if(displayableFields != null && !displayableFields.isEmpty()) {
                return false;
            }
            if(sequence.getCreationDate() != null) {
                return false;
            }
            // An empty list skips the annotation checks entirely; a non-empty one is rejected
            // outright unless trims are supported.
            List<SequenceAnnotation> annotations = sequence.getSequenceAnnotations();
            if(!annotations.isEmpty()) {
                if (!DO_WE_SUPPORT_TRIMS) {
                    return false;
                }
                for(SequenceAnnotation annotation : annotations) {
                    if(!"trimmed".equals(annotation.getType())) {
                        return false;
                    }
                }
            }

            return true;
        }
        return false;
    }

    public static ImmutableSequence createImmutableSequence(SequenceDocument sequence, boolean failIfContainsNonStorableData) {
        if(failIfContainsNonStorableData && !containsOnlyInformationStorableInImmutableSequence(sequence)) {
            throw new IllegalArgumentException("Data in sequence cannot be stored in an ImmutableSequence");
        }
        if(sequence instanceof ImmutableSequence) {
            return (ImmutableSequence)sequence;
        }
        // The same flag is passed on as failIfNonTrimAnnotationsFound, so with true any non-trim
        // annotation also throws during the build.
        return createImmutableSequence(sequence, CompactString.createCompactStringFromStandardPatterns(sequence.getName()), failIfContainsNonStorableData);
    }

    /**
     * Derives leading and trailing trim lengths from "trimmed" annotations and then delegates to
     * the alphabet-based factory. Intervals are 1-based and inclusive, so they are shifted to
     * 0-based before being compared with the gap boundaries.
     */
    public static ImmutableSequence createImmutableSequence(SequenceDocument sequence, CompactString compactName, boolean failIfNonTrimAnnotationsFound) {
        SequenceCharSequence charSequence = sequence.getCharSequence();
        int leadingTrimLength = 0;
        int trailingTrimLength = 0;
        for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            // With trims unsupported this condition is false for every annotation. Every
            // annotation then either throws (flag true) or is silently dropped (flag false).
            if (DO_WE_SUPPORT_TRIMS && "trimmed".equals(annotation.getType())) {
                for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    int min = interval.getMinimumIndex() - 1;
                    int max = interval.getMaximumIndex() - 1;
                    if (min <= max) {
                        // Example: with 5 leading gaps and a trimmed interval 1..8, min is 0 and
                        // max is 7. Since 0 <= 5, the leading trim becomes 7 - 5 + 1 = 3 residues.
                        if (min <= charSequence.getLeadingGapsLength()) {
                            // The 'trim' is within leadingGaps, so assume that "trimmed" does not indicate a trim at some internal position
                            leadingTrimLength = Math.max(leadingTrimLength, max - charSequence.getLeadingGapsLength() + 1);
                        }
                        // Example: with trailing gaps starting at index 20 and an interval 18..25,
                        // min is 17 and max is 24. Since 24 >= 19, the trailing trim becomes 20 -
                        // 17 = 3. A single interval can also satisfy both tests.
                        if (max >= charSequence.getTrailingGapsStartIndex() - 1) {
                            // The 'trim' is within trailingGaps, so assume that "trimmed" does not indicate a trim at some internal position
                            trailingTrimLength = Math.max(trailingTrimLength, charSequence.getTrailingGapsStartIndex() - min);
                        }
                    }
                }
            } else if (failIfNonTrimAnnotationsFound) {
                throw new IllegalArgumentException("Sequence has non-trim annotations");
            }
        }

        // Only a sequence that implements NucleotideGraph offers quality data; the target factory
        // may still discard it.
        NucleotideGraph nucleotideGraph;
        if (sequence instanceof NucleotideGraph) {
            nucleotideGraph = (NucleotideGraph) sequence;
        } else {
            nucleotideGraph = null;
        }

        return createImmutableSequence(SequenceUtilities.getAlphabet(sequence), compactName, charSequence, leadingTrimLength, trailingTrimLength, nucleotideGraph);
    }

    /**
     * Central factory. First the key and size are computed, then a blank instance is taken from
     * the cached or newly generated class, and finally per-instance data is written. The name is
     * written with the same bit count that was used for sizing, so the packed storage matches the
     * layout.
     */
    public static ImmutableSequence createImmutableSequence(SequenceDocument.Alphabet alphabet, CompactString name, SequenceCharSequence sequenceCharSequence, int leadingTrimLength, int trailingTrimLength, NucleotideGraph nucleotideGraph) {

        int bitsNeededForCompactName = name.getNumberOfBits();

        if (alphabet != SequenceDocument.Alphabet.NUCLEOTIDE) {
            nucleotideGraph = null;
        }

        // Without qualities the graph adds nothing to store, so the type stays plain Nucleotide
        // and no quality bits are budgeted.
        if (nucleotideGraph != null && !nucleotideGraph.hasSequenceQualities()) {
            nucleotideGraph = null;
        }

        // Every alphabet other than PROTEIN maps to Nucleotide here.
        SequenceDocumentType sequenceDocumentType = alphabet == SequenceDocument.Alphabet.PROTEIN ? SequenceDocumentType.AminoAcid : SequenceDocumentType.Nucleotide;
        if (nucleotideGraph != null) {
            sequenceDocumentType = SequenceDocumentType.NucleotideGraph;
        }

        GeneratedClassProperties generatedClassProperties = createStaticProperties(sequenceDocumentType, sequenceCharSequence, name, bitsNeededForCompactName, leadingTrimLength, trailingTrimLength, nucleotideGraph);
        ImmutableSequenceImplementation newSequence = getImmutableSequenceInstance(generatedClassProperties);
        newSequence.setSequenceData(sequenceCharSequence, nucleotideGraph);
        // Trim data is written only when a trim exists, which matches the hasTrims flag used to
        // size storage in createStaticProperties.
        if (leadingTrimLength > 0 || trailingTrimLength > 0) {
            newSequence.setTrimData(leadingTrimLength, trailingTrimLength);
        }
        newSequence.setCompactName(name, bitsNeededForCompactName);
        return newSequence;
    }
    
	/**
	 * Reuses the existing sequence's layout and storage size and changes only the name pattern in
	 * the key. The returned instance is blank; no sequence data is copied into it here.
	 */
	public static ImmutableSequenceImplementation getImmutableSequenceInstanceWithNameNewPattern(ImmutableSequenceImplementation sequence, CompactString.Pattern newPattern) {
		GeneratedClassProperties generatedClassProperties = createStaticProperties(sequence);
		generatedClassProperties.namePattern = newPattern;
		return getImmutableSequenceInstance(generatedClassProperties);
	}

	/**
	 * Builds a blank instance whose key and integer count fit new end-gap lengths. It starts from
	 * the existing sequence's count, subtracts the slots of the old gaps and adds those of the new
	 * ones.
	 */
	public static ImmutableSequenceImplementation getImmutableSequenceInstanceWithEndGaps(ImmutableSequenceImplementation sequence, int leadingGapsLength, int trailingGapsLength) {
		GeneratedClassProperties generatedClassProperties = createStaticProperties(sequence);
		boolean newSequenceHasEndGaps = leadingGapsLength > 0 || trailingGapsLength > 0;
		generatedClassProperties.hasEndGaps = newSequenceHasEndGaps;
		// The internal length excludes the old end gaps, so the new total is the internal length
		// plus the new leading and trailing gap lengths.
		int newSequenceLengthIncludingEndGaps = sequence.getInternalSequenceLength() + leadingGapsLength + trailingGapsLength;
		// Kept at 0 when there are no end gaps, matching keys built by createStaticProperties and
		// readObject.
		generatedClassProperties.lengthOfSequenceIncludingEndGaps = newSequenceHasEndGaps ? newSequenceLengthIncludingEndGaps : 0;

		// Remove the storage used by the existing end gaps
		if(sequence.hasEndGaps()) {
			// The old end gaps always used one integer. A second one was used for the gapped
			// length when the static length is -1, meaning it was below the threshold.
			generatedClassProperties.standardClassProperties.numberOfIntegersOfStorage--;
            if(sequence.getLengthOfSequenceIncludingEndGapsStatic() == -1) {
                // The gapped length was also held in packed storage
                generatedClassProperties.standardClassProperties.numberOfIntegersOfStorage--;
            }
        }

		// Add the storage needed by the new end gaps
		if(newSequenceHasEndGaps) {
			generatedClassProperties.standardClassProperties.numberOfIntegersOfStorage++;

			// Example: old gapped length 500 (two slots removed) and new gapped length 200,000
			// (one slot added) give a net change of -1 integer.
			if(newSequenceLengthIncludingEndGaps < MINIMUM_GAPPED_LENGTH_FOR_STORING_STATIC_GAPPED_LENGTH) {
				// We are still storing in packed storage
				generatedClassProperties.standardClassProperties.numberOfIntegersOfStorage++;
			}
        }
		return getImmutableSequenceInstance(generatedClassProperties);
	}

	/**
	 * Rebuilds a key from the static values of an existing instance. length() includes end gaps,
	 * which is why it is recorded as the gapped length. The StandardClassProperties is a new
	 * object, so callers can change its count without affecting the source sequence.
	 */
	static GeneratedClassProperties createStaticProperties(ImmutableSequenceImplementation sequence) {
		GeneratedClassProperties generatedClassProperties = new GeneratedClassProperties();
		generatedClassProperties.bitsPerCharacterIncludingQuality = sequence.getBitsPerCharIncludingQuality();
		generatedClassProperties.bitsRequiredForLength = sequence.getNumberOfBitsUsedToStoreLength();
		generatedClassProperties.characterSet = sequence.getCharacterSet();
		generatedClassProperties.hasEndGaps = sequence.hasEndGaps();
		generatedClassProperties.hasQuality = sequence instanceof NucleotideGraph;
		generatedClassProperties.hasTrims = sequence.hasTrims();
		generatedClassProperties.lengthOfSequenceIncludingEndGaps = generatedClassProperties.hasEndGaps ? sequence.length() : 0;
		generatedClassProperties.namePattern = sequence.getNamePattern();
		generatedClassProperties.standardClassProperties = new StandardClassProperties(getSequenceDocumentType(sequence), sequence.getNumberOfIntegersOfStorage());
		return generatedClassProperties;
	}

	/**
	 * Counts above 30 select the array-backed class, whose key truncates the count to 31. The real
	 * array size therefore has to be set on each instance.
	 */
	static ImmutableSequenceImplementation getImmutableSequenceInstance(GeneratedClassProperties generatedClassProperties) {
		ConstructorAccessor constructorAccessor = getImmutableSequenceConstructor(generatedClassProperties);
		ImmutableSequenceImplementation instance = createImmutableSequence(constructorAccessor);
		if (generatedClassProperties.standardClassProperties.numberOfIntegersOfStorage > 30) {
			instance.setNumberOfIntegersOfStorage(generatedClassProperties.standardClassProperties.numberOfIntegersOfStorage);
		}
		return instance;
	}

    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    /**
     * Invokes the accessor with no arguments and wraps its checked exceptions in RuntimeException.
     */
    private static ImmutableSequenceImplementation createImmutableSequence(ConstructorAccessor constructor) {
        try {
            return (ImmutableSequenceImplementation) constructor.newInstance(EMPTY_OBJECT_ARRAY);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a blank instance of exactly the same generated class through the accessor stored in
     * that class's statics, so no key is computed and no cache lookup happens.
     */
    static ImmutableSequenceImplementation createInstanceWithSameClass(ImmutableSequenceImplementation sequence) {
        ConstructorAccessor constructorAccessor = sequence.getConstructorAccessorStatic();
        ImmutableSequenceImplementation instance = createImmutableSequence(constructorAccessor);
        if (sequence.getNumberOfIntegersOfStorage() > 30) {
            instance.setNumberOfIntegersOfStorage(sequence.getNumberOfIntegersOfStorage());
        }
        return instance;
    }

    /**
     * Invokes the constructor once and discards the result, so that the accessor read back through
     * the reflective getConstructorAccessor call already exists. Every failure is rethrown as
     * RuntimeException.
     */
    private static ConstructorAccessor getConstructorAccessor(Constructor constructor) {
        try {
            constructor.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        try {
            Method method = constructor.getClass().getDeclaredMethod("getConstructorAccessor");
            method.setAccessible(true);
            return (ConstructorAccessor) method.invoke(constructor);

        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the whole lookup-and-create step under the class lock, so two threads asking for equal
     * keys do not generate two classes. On a miss it loads the standard class, duplicates it,
     * configures its statics and caches the accessor.
     */
    private static synchronized ConstructorAccessor getImmutableSequenceConstructor(GeneratedClassProperties generatedClassProperties) {
        ConstructorAccessor constructorAccessor = cachedGeneratedClasses.get(generatedClassProperties);
        if(constructorAccessor == null) {
            Class<? extends ImmutableSequenceImplementation> standardClass = getStandardClass(generatedClassProperties.standardClassProperties);
            try {
                // Each miss yields a new class with its own static fields. Sequences with equal
                // keys share these statics, while different keys can still use the same storage
                // size.
                Class<? extends ImmutableSequenceImplementation> duplicatedClass = ClassDuplicator.duplicateClass(standardClass, true);
                Constructor<? extends ImmutableSequenceImplementation> constructor = duplicatedClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                constructorAccessor = getConstructorAccessor(constructor);
                // This throwaway instance serves only as a handle for writing the duplicated
                // class's statics. The statics are set before the accessor is cached, so no caller
                // receives an unconfigured class.
                ImmutableSequenceImplementation instance = createImmutableSequence(constructorAccessor);
                instance.setCharactersAndBitsPerCharStatic(generatedClassProperties.characterSet, generatedClassProperties.bitsPerCharacterIncludingQuality);
                instance.setHasEndGapsStatic(generatedClassProperties.hasEndGaps, generatedClassProperties.lengthOfSequenceIncludingEndGaps >= MINIMUM_GAPPED_LENGTH_FOR_STORING_STATIC_GAPPED_LENGTH ? generatedClassProperties.lengthOfSequenceIncludingEndGaps : -1);
                instance.setNumberOfBitsUsedToStoreLengthStatic(generatedClassProperties.bitsRequiredForLength);
                instance.setHasTrimsStatic(generatedClassProperties.hasTrims);
                instance.setCompactNamePatternStatic(generatedClassProperties.namePattern);
                instance.setConstructorAccessorStatic(constructorAccessor);
                cachedGeneratedClasses.put(generatedClassProperties, constructorAccessor);
                // Stores the accessor in the ring and advances the index, wrapping to 0 at the end
                // so the oldest strong reference is replaced.
                strongCache[strongCacheIndex++] = constructorAccessor;
                if (strongCacheIndex >= strongCache.length) {
                    strongCacheIndex = 0;

                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        return constructorAccessor;
    }

	/**
	 * Gets the class for the supplied properties, loading and caching it if necessary
	 */
	private static Class<? extends ImmutableSequenceImplementation> getStandardClass(StandardClassProperties standardClassProperties) {
        // Because the key truncates counts, every count above 30 shares one array-backed class per
        // sequence type.
        Class<? extends ImmutableSequenceImplementation> standardClass = cachedStandardClasses.get(standardClassProperties);

        if(standardClass == null) {
            String className = getClassName(standardClassProperties.sequenceDocumentType, standardClassProperties.numberOfIntegersOfStorage);
            try {
                standardClass = (Class<? extends ImmutableSequenceImplementation>) Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            cachedStandardClasses.put(standardClassProperties, standardClass);
        }
        return standardClass;
	}

    /**
     * Example: Nucleotide with 3 integers gives the ImmutableSequence class name followed by
     * "BackedBy3IntegersNucleotide", and AminoAcid with 45 integers gives it followed by
     * "BackedByIntegerArrayAminoAcid". The class must exist, or getStandardClass fails with a
     * wrapped ClassNotFoundException.
     */
    static String getClassName(ImmutableSequenceManager.SequenceDocumentType sequenceDocumentType, int numberOfIntegers) {
        String className = ImmutableSequence.class.getName();
        if (numberOfIntegers <= 30) {
            className += "BackedBy" + numberOfIntegers + "Integers";
        } else {
            className += "BackedByIntegerArray";
        }

        if (sequenceDocumentType == SequenceDocumentType.Nucleotide) {
            className += "Nucleotide";
        } else if (sequenceDocumentType == SequenceDocumentType.NucleotideGraph) {
            className += "NucleotideGraph";
        } else {
            className += "AminoAcid";
        }
        return className;
    }

    /**
     * Returns a GeneratedClassProperties describing the supplied arguments
     */
    private static GeneratedClassProperties createStaticProperties(SequenceDocumentType sequenceDocumentType, SequenceCharSequence sequenceCharSequence, CompactString name, int bitsNeededForCompactName, int leadingTrimLength, int trailingTrimLength, NucleotideGraph nucleotideGraph) {
        // Sizes storage in bits from characters, qualities, end gaps, length, trims and the packed
        // name, and rounds up to whole integers. It rejects character data that no known set
        // covers, or that is not a nucleotide set for the nucleotide types.
        boolean hasTrims = leadingTrimLength > 0 || trailingTrimLength > 0;

        GeneratedClassProperties generatedClassProperties = new GeneratedClassProperties();
        generatedClassProperties.hasTrims = hasTrims;
        generatedClassProperties.namePattern = name.getPattern();

        // The character set covers only the region between the end gaps; for this implementation
        // the internal sequence is scanned over its full length instead.
        if (sequenceCharSequence instanceof DefaultSequenceCharSequence) {
            CharSequence internalSequence = ((DefaultSequenceCharSequence) sequenceCharSequence).getInternalCharSequence();
            generatedClassProperties.characterSet = SequenceCharacterSets.getCharacterSet(internalSequence, 0, internalSequence.length());
        } else {
            generatedClassProperties.characterSet = SequenceCharacterSets.getCharacterSet(sequenceCharSequence, sequenceCharSequence.getLeadingGapsLength(), sequenceCharSequence.getTrailingGapsStartIndex());
        }
        if(generatedClassProperties.characterSet == null) {
            throw new IllegalArgumentException("Invalid characters for a " + sequenceDocumentType);
        }
        if(sequenceDocumentType != SequenceDocumentType.AminoAcid && !generatedClassProperties.characterSet.isValidNucleotideSet()) {
            throw new IllegalArgumentException("Invalid characters for a " + sequenceDocumentType);
        }

        // Each position stores a combined character-and-quality state. Example: maximum quality 60
        // with a 4-character set gives 61 * 4 = 244 states, which is 8 bits per position. Without
        // qualities it is 1 * 4 = 4 states, or 2 bits.
        int numberOfUniqueQualityValues = 1;
        if (nucleotideGraph != null && nucleotideGraph.hasSequenceQualities() && nucleotideGraph.hasSequenceQualities()) {
            generatedClassProperties.hasQuality = true;
            int startIndex = sequenceCharSequence.getLeadingGapsLength();
            int endIndex = sequenceCharSequence.getTrailingGapsStartIndex();
            int maxQuality = 0;
            for(int i = startIndex; i < endIndex; i++) {
                int quality = nucleotideGraph.getSequenceQuality(i);
                // todo It would be better to calculate a histogram to see how many different values there are (may be a lot lower than the max value)
                if(quality > maxQuality) {
                    maxQuality = quality;
                }
            }
            numberOfUniqueQualityValues = maxQuality + 1;
        }

        int totalStates = numberOfUniqueQualityValues * (generatedClassProperties.characterSet.getCharacterSet().length);
        
        generatedClassProperties.bitsPerCharacterIncludingQuality = getBitsRequired(totalStates);
        int internalLength = sequenceCharSequence.getInternalSequenceLength();
        int dataStorageRequiredInBits = generatedClassProperties.bitsPerCharacterIncludingQuality * internalLength;
        boolean hasEndGaps = sequenceCharSequence.getLeadingGapsLength() > 0 || sequenceCharSequence.getTrailingGapsLength() > 0;
        int gappedLength = sequenceCharSequence.length();
        // End gaps cost one 32-bit value, plus a second one for the gapped length while that
        // length is below 100,000.
        if(hasEndGaps) {
            dataStorageRequiredInBits += 32;
            if(gappedLength < MINIMUM_GAPPED_LENGTH_FOR_STORING_STATIC_GAPPED_LENGTH) {
                dataStorageRequiredInBits += 32;
            }
        }


        // Example: an internal length of 1000 gives getBitsRequired(1001), which is 10 bits,
        // because 1000 lies between 512 and 1023.
        int bitsRequiredForLength = getBitsRequired(internalLength + 1);  // Add 1 so a length equal to internalLength can be stored
        // An internal length of 0 gives getBitsRequired(1), which is 0, so it is raised to 1 bit.
        if (bitsRequiredForLength == 0) {
            bitsRequiredForLength = 1;  // Always store at least one bit, as the length may need to be stored as 0
        }
        dataStorageRequiredInBits += bitsRequiredForLength;
        if(hasTrims) {
            dataStorageRequiredInBits += (bitsRequiredForLength*2);  // Two trims to store, one for each end: each takes bitsRequiredForLength
        }

        dataStorageRequiredInBits += bitsNeededForCompactName;

        // Rounds up to whole integers. Example: 1000 bases at 2 bits, plus 10 length bits and 20
        // name bits, make 2030 bits; (2030 + 31) / 32 = 64 integers, which selects the
        // array-backed class.
        int dataStorageRequiredInIntegers = (dataStorageRequiredInBits + 31) / 32;

        generatedClassProperties.bitsRequiredForLength = bitsRequiredForLength;
        if(hasEndGaps) {
            generatedClassProperties.hasEndGaps = true;
            generatedClassProperties.lengthOfSequenceIncludingEndGaps = gappedLength;
        }
        generatedClassProperties.standardClassProperties = new StandardClassProperties(sequenceDocumentType, dataStorageRequiredInIntegers);
        
        return generatedClassProperties;
    }

    /**
     * Counts the bits of n - 1, which is the width needed to encode values 0..n-1. For example, n
     * = 1 gives 0, n = 2 gives 1 and n = 244 gives 8. For n = 0 the value becomes -1, and the
     * unsigned shift then runs 32 times, returning 32.
     */
    private static int getBitsRequired(int totalNumberOfStates) {
        totalNumberOfStates--;
        int bitsRequired = 0;
        while(totalNumberOfStates > 0) {
            totalNumberOfStates = totalNumberOfStates >>> 1;  // We're working with unsigned 32 bit integers here
            bitsRequired++;
        }
        return bitsRequired;
    }
            
    /**
     * Fixed per-constant hash values feed StandardClassProperties.hashCode. The ordinal is what
     * gets serialized, so the order of the constants must stay stable.
     */
    enum SequenceDocumentType {
        Nucleotide(524524347), AminoAcid(43534543), NucleotideGraph(11233453);

        public final int customHashCode;

        SequenceDocumentType(int customHashCode) {
            this.customHashCode = customHashCode;
        }

    }

    /**
     * The graph interface is tested first, so a sequence implementing both graph and nucleotide
     * interfaces is classed as NucleotideGraph. Any other sequence type throws.
     */
    private static SequenceDocumentType getSequenceDocumentType(SequenceDocument sequence) {
        if (sequence instanceof NucleotideGraphSequenceDocument) {
            return SequenceDocumentType.NucleotideGraph;
        } else if (sequence instanceof NucleotideSequenceDocument) {
            return SequenceDocumentType.Nucleotide;
        } else if (sequence instanceof AminoAcidSequenceDocument) {
            return SequenceDocumentType.AminoAcid;
        }
        throw new IllegalArgumentException("sequence " + sequence.getClass() + " is not a nucleotide or amino acid sequence");
    }

    /**
     * Key for loaded standard classes: the sequence type plus the integer count. The exact count
     * is kept for sizing instances, while equality uses the truncated count.
     */
    static class StandardClassProperties {
        SequenceDocumentType sequenceDocumentType;

        int numberOfIntegersOfStorage;

        private StandardClassProperties(SequenceDocumentType sequenceDocumentType, int numberOfIntegersOfStorage) {
            this.sequenceDocumentType = sequenceDocumentType;
            this.numberOfIntegersOfStorage = numberOfIntegersOfStorage;
        }

        // Truncated so that the lengths of arrays of more than 30 integers don't differentiate classes
        private int getNumberOfIntegersOfStorageTruncated() {
            // Example: counts 31, 45 and 200 all become 31, so they compare equal and share one
            // hash.
            if (hasVariableLength()) {
                return 31;
            } else {
                return numberOfIntegersOfStorage;
            }
        }

        boolean hasVariableLength() {
            return numberOfIntegersOfStorage > 30;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StandardClassProperties that = (StandardClassProperties) o;

            if (getNumberOfIntegersOfStorageTruncated() != that.getNumberOfIntegersOfStorageTruncated()) return false;
            if (sequenceDocumentType != that.sequenceDocumentType) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = sequenceDocumentType.customHashCode;
            result = 31 * result + getNumberOfIntegersOfStorageTruncated();
            return result;
        }

        @Override
        public String toString() {
            return "StandardClassProperties{" +
                    "sequenceDocumentType=" + sequenceDocumentType +
                    ", numberOfIntegersOfStorage=" + numberOfIntegersOfStorage +
                    '}';
        }
        
    }

    /**
     * Full key for a generated class. Its fields are mutable so the factory methods can adjust a
     * key after building it and before the lookup.
     */
    static class GeneratedClassProperties {
        StandardClassProperties standardClassProperties;
        CompactString.Pattern namePattern;
        boolean hasTrims;
        boolean hasQuality;
        public boolean hasEndGaps;
        SequenceCharacterSets.CharacterSet characterSet;
        int bitsPerCharacterIncludingQuality;
        public int lengthOfSequenceIncludingEndGaps;
        public int bitsRequiredForLength;

        /**
         * Writes the fields in a fixed order that readObject must mirror exactly.
         */
        public void writeObject(GeneiousObjectOutputStream out) throws IOException {
            out.writeInt(standardClassProperties.sequenceDocumentType.ordinal());
            out.writeInt(standardClassProperties.numberOfIntegersOfStorage);      // todo Convert to more compact bit storage?
            out.writePattern(namePattern);
            out.writeBoolean(hasTrims);
            out.writeBoolean(hasQuality);
            out.writeBoolean(hasEndGaps);
            out.writeInt(characterSet.getIndexInCharacterSetList());
            out.writeInt(bitsPerCharacterIncludingQuality);
            out.writeInt(lengthOfSequenceIncludingEndGaps);                // todo only if hasEndGaps?
            out.writeInt(bitsRequiredForLength);
        }

        public static GeneratedClassProperties readObject(GeneiousObjectInputStream in) throws IOException {
            GeneratedClassProperties properties = new GeneratedClassProperties();
            SequenceDocumentType type = SequenceDocumentType.values()[in.readInt()];
            properties.standardClassProperties = new StandardClassProperties(type, in.readInt());
            properties.standardClassProperties.sequenceDocumentType = type;
            properties.namePattern = in.readPattern();
            properties.hasTrims = in.readBoolean();
            properties.hasQuality = in.readBoolean();
            properties.hasEndGaps = in.readBoolean();
            properties.characterSet = SequenceCharacterSets.getCharacterSetForIndex(in.readInt());
            properties.bitsPerCharacterIncludingQuality = in.readInt();
            properties.lengthOfSequenceIncludingEndGaps = in.readInt();
            // The gapped length is zeroed when there are no end gaps, so read keys match keys
            // built in memory.
            if (!properties.hasEndGaps) {
                properties.lengthOfSequenceIncludingEndGaps = 0;
            }
            properties.bitsRequiredForLength = in.readInt();

            return properties;
        }

        /**
         * The gapped length is compared only when end gaps exist and either side is at or above
         * 100,000, because below that the length lives in per-instance storage. For example, 500
         * and 800 give equal keys, but 150,000 and 200,000 do not.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GeneratedClassProperties that = (GeneratedClassProperties) o;

            if (bitsPerCharacterIncludingQuality != that.bitsPerCharacterIncludingQuality) return false;
            if (bitsRequiredForLength != that.bitsRequiredForLength) return false;
            if (hasEndGaps != that.hasEndGaps) return false;
            if (hasQuality != that.hasQuality) return false;
            if (hasTrims != that.hasTrims) return false;
            if (hasEndGaps && lengthOfSequenceIncludingEndGaps >= MINIMUM_GAPPED_LENGTH_FOR_STORING_STATIC_GAPPED_LENGTH && lengthOfSequenceIncludingEndGaps != that.lengthOfSequenceIncludingEndGaps) return false;
            if (hasEndGaps && that.lengthOfSequenceIncludingEndGaps >= MINIMUM_GAPPED_LENGTH_FOR_STORING_STATIC_GAPPED_LENGTH && lengthOfSequenceIncludingEndGaps != that.lengthOfSequenceIncludingEndGaps) return false;
            if (characterSet != null ? !characterSet.equals(that.characterSet) : that.characterSet != null)
                return false;
            if (namePattern != null ? !namePattern.equals(that.namePattern) : that.namePattern != null) return false;
            if (standardClassProperties != null ? !standardClassProperties.equals(that.standardClassProperties) : that.standardClassProperties != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = standardClassProperties != null ? standardClassProperties.hashCode() : 0;
            result = 31 * result + (namePattern != null ? namePattern.hashCode() : 0);
            result = 31 * result + (hasTrims ? 1 : 0);
            result = 31 * result + (characterSet != null ? characterSet.hashCode() : 0);
            result = 31 * result + (hasQuality ? 1 : 0);
            result = 31 * result + bitsPerCharacterIncludingQuality;
            result = 31 * result + (hasEndGaps ? 1 : 0);
            result = 31 * result + bitsRequiredForLength;
            return result;
        }

        @Override
        public String toString() {
            return "GeneratedClassProperties{" +
                    "standardClassProperties=" + standardClassProperties +
                    ", namePattern=" + namePattern +
                    ", hasTrims=" + hasTrims +
                    ", hasQuality=" + hasQuality +
                    ", hasEndGaps=" + hasEndGaps +
                    ", characterSet=" + characterSet +
                    ", bitsPerCharacterIncludingQuality=" + bitsPerCharacterIncludingQuality +
                    ", lengthOfSequenceIncludingEndGaps=" + lengthOfSequenceIncludingEndGaps +
                    ", bitsRequiredForLength=" + bitsRequiredForLength +
                    '}';
        }

    }
}
