/*
 * Wraps a base Primer3 output and lets callers override values per tag, index and type marker,
 * storing them in an OutputOverrides object while the base is left unchanged. Each read checks the
 * overrides first and falls back to the base. An override may hold a value whose class differs
 * from the tag's value type; the getValue family throws UnsafelySubstitutedTagException for such
 * values, so callers test with isUnsafelyOverridden and read them through getPossiblyUnsafeValue.
 * Overloads without an index use 0, and those without a marker use null.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A modified Primer3 output.
 * Allows for modifications to the values of a Primer3 output, without having to create an entirely new
 * Primer3 output.
 */
public class ModifiedOutput extends Output {
    private final Output base;
    /**
     * Holds every override; it can be passed in by the caller and is returned by getOverrides, so
     * changes made through either reference are seen here.
     */
    private final OutputOverrides overrides;

    public ModifiedOutput(Output base) {
        this(base, new OutputOverrides());
    }

    public ModifiedOutput(Output base, OutputOverrides overrides) {
        super();
        this.base = base;
        this.overrides = overrides;
    }

    public OutputOverrides getOverrides() {
        return overrides;
    }

    @Override
    public <E, T extends TagValueType<E>> E getValue(final OutputTag<E, T> tag, int i, TypeMarker marker) {
        // The type check runs first, so the unchecked cast below only sees overrides assignable to
        // the tag's value class, null overrides, or values from the base.
        checkSubstitution(tag, i, marker, true);
        return (E)getPossiblyUnsafeValue(tag, i, marker);
    }

    @Override
    public <E, T extends TagValueType<E>> E getValue(final OutputTag<E, T> tag, int i) {
        return getValue(tag, i, null);
    }

    @Override
    public <E, T extends TagValueType<E>> E getValue(final OutputTag<E, T> tag, TypeMarker marker) {
        return getValue(tag, 0, marker);
    }

    @Override
    public <E, T extends TagValueType<E>> E getValue(final OutputTag<E, T> tag) {
        return getValue(tag, 0, null);
    }

    @Override
    public <E, T extends TagValueType<E>> int getCount(final OutputTag<E, T> tag) {
        // Counts come from the base alone, so overrides set at indices beyond the base's count are
        // not counted.
        return base.getCount(tag);
    }

    public Object getPossiblyUnsafeValue(final OutputTag<?, ? extends TagValueType<?>> tag, int index, TypeMarker marker) {
        // No type check is made here, so the result may be of a class other than the tag's value
        // type.
        if(overrides.containsValue(tag, index, marker)) {
            return overrides.getValue(tag, index, marker);
        } else {
            return base.getValue(tag, index, marker);
        }
    }

    public Object getPossiblyUnsafeValue(final OutputTag<?, ? extends TagValueType<?>> tag, int index) {
        return getPossiblyUnsafeValue(tag, index, null);
    }

    public Object getPossiblyUnsafeValue(final OutputTag<?, ? extends TagValueType<?>> tag, TypeMarker marker) {
        return getPossiblyUnsafeValue(tag, 0, marker);
    }

    public Object getPossiblyUnsafeValue(final OutputTag<?, ? extends TagValueType<?>> tag) {
        return getPossiblyUnsafeValue(tag, 0, null);
    }

    public boolean hasOverride(final OutputTag<?, ? extends TagValueType<?>> tag, int i, TypeMarker marker) {
        return overrides.containsValue(tag, i, marker);
    }

    public boolean hasOverride(final OutputTag<?, ? extends TagValueType<?>> tag, int i) {
        return hasOverride(tag, i, null);
    }

    public boolean hasOverride(final OutputTag<?, ? extends TagValueType<?>> tag, TypeMarker marker) {
        return hasOverride(tag, 0, marker);
    }

    public boolean hasOverride(final OutputTag<?, ? extends TagValueType<?>> tag) {
        return hasOverride(tag, 0, null);
    }

    public boolean isUnsafelyOverridden(final OutputTag<?, ? extends TagValueType<?>> tag, int i, TypeMarker marker) {
        return checkSubstitution(tag, i, marker, false);
    }

    public boolean isUnsafelyOverridden(final OutputTag<?, ? extends TagValueType<?>> tag, int i) {
        return isUnsafelyOverridden(tag, i, null);
    }

    public boolean isUnsafelyOverridden(final OutputTag<?, ? extends TagValueType<?>> tag, TypeMarker marker) {
        return isUnsafelyOverridden(tag, 0, marker);
    }

    public boolean isUnsafelyOverridden(final OutputTag<?, ? extends TagValueType<?>> tag) {
        return isUnsafelyOverridden(tag, 0, null);
    }

    public <T, V extends TagValueType<T>> void setValue(OutputTag<T, V> tag, Object value, int i, TypeMarker marker) {
        // Writes only to the overrides, never to the base. The value is typed Object, so a value
        // of another class can be stored, after which getValue throws for this slot.
        overrides.setValue(tag, value, i, marker);
    }

    public <T, V extends TagValueType<T>> void setValue(OutputTag<T, V> tag, Object value, int i) {
        setValue(tag, value, i, null);
    }

    public <T, V extends TagValueType<T>> void setValue(OutputTag<T, V> tag, Object value, TypeMarker marker) {
        setValue(tag, value, 0, marker);
    }

    public <T, V extends TagValueType<T>> void setValue(OutputTag<T, V> tag, Object value) {
        setValue(tag, value, 0, null);
    }

    public void resetValues(OutputTag<?, ? extends TagValueType<?>> tag) {
        // Goes up to the base's count for the tag and writes a null override at each index, once
        // per type marker, or once with a null marker when the tag has none; checkSubstitution
        // treats a null override as safe.
        for(int i=0; i < base.getCount(tag); i++){
            if(tag.getTypeMarkers().isEmpty()) {
                setValue(tag, null, i, null);
            } else {
                for(TypeMarker marker : tag.getTypeMarkers()) {
                    setValue(tag, null, i, marker);
                }
            }
        }
    }

    /**
     * Copies any overrides from one ModifiedOutput to another.
     *
     * @param tags The tags to copy
     * @param targetIndex The copied overrides will be copied to this index
     * @param sourceOverrides The output to copy from
     * @param sourceIndex The overrides will be copied from this index
     */
    public void copyOverridesFrom(Iterable<OutputTag<?, ? extends TagValueType<?>>> tags, int targetIndex, ModifiedOutput sourceOverrides, int sourceIndex) {
        for(OutputTag tag : tags) {
            // Tags whose acceptsNumber is false are skipped, and a tag with no type markers copies
            // nothing because the inner loop has no marker to visit.
            if(!tag.acceptsNumber()) {
                continue;
            }

            for(TypeMarker marker : (List<TypeMarker>) tag.getTypeMarkers()) {
                Object overrideValue;
                // Unsafe overrides are read through getPossiblyUnsafeValue to avoid the exception;
                // otherwise getValue falls back to the source's base, so the target gets the
                // source's effective value even where the source had no override.
                if(sourceOverrides.isUnsafelyOverridden(tag, sourceIndex, marker)) {
                    overrideValue = sourceOverrides.getPossiblyUnsafeValue(tag, sourceIndex, marker);
                } else {
                    overrideValue = sourceOverrides.getValue(tag, sourceIndex, marker);
                }
                overrides.setValue(tag, overrideValue, targetIndex, marker);
            }
        }
    }

    @Override
    public Set<OutputTag<?, ? extends TagValueType<?>>> getTags() {
        // The LinkedHashSet keeps the base tags first, in their order, then tags found only in the
        // overrides; a tag present in both appears once.
        Set<OutputTag<?, ? extends TagValueType<?>>> allTags = new LinkedHashSet<OutputTag<?, ? extends TagValueType<?>>>();
        allTags.addAll(base.getTags());
        for(OutputTag<?, ?> tag : overrides.getTags()) {
            allTags.add(tag);
        }
        return allTags;
    }

    boolean checkSubstitution(final OutputTag<?, ? extends TagValueType<?>> tag, int i, TypeMarker marker, boolean shouldBlow) {
        Object substitutedValue = overrides.getValue(tag, i, marker);
        Class<?> tagType = tag.getType().getValueClass();

        // Unsafe means a non-null override whose class is not assignable to the tag's value class.
        // Example: with Integer values, an override of the String "12" is unsafe, while Integer 12
        // or null is not.
        boolean tagSubstituted = substitutedValue != null && !(tagType.isAssignableFrom(substitutedValue.getClass()));
        // shouldBlow chooses between throwing, as getValue asks, and only reporting, as
        // isUnsafelyOverridden asks.
        if (tagSubstituted && shouldBlow) {
            throw new UnsafelySubstitutedTagException(
                "The tag " + tag.getName() + " has been substituted with a value of a different type. " +
                    "It is unsafe to invoke getValue(...) directly. Check for this using the isUnsafelyOverridden(...) family of methods, " +
                    "and safely get the replaced value using the " +
                    "getPossiblyUnsafeValue(...) family of methods.\n" +
                "Old type: " + tagType + "\n" +
                "Overridden type: " + substitutedValue.getClass() + "\n");
        }
        return tagSubstituted;
    }

    /**
     * Unchecked because it extends IllegalArgumentException, so callers of getValue are not forced
     * to catch it.
     */
    public static class UnsafelySubstitutedTagException extends IllegalArgumentException {

        public UnsafelySubstitutedTagException(String s) {
            super(s);
        }
    }
}
