/*
 * Labels the states of a path, each with a one-letter display string. The three coupled states set
 * whether the parent emits and the child receives, and decoupled variants copy those flags from
 * their coupled state and keep a link back to it. start and end set both flags false.
 */
package com.nordedex.plugins.tkfAlignment.msa;

public enum SequenceState {
    match(true, true, "M"),
    delete(true, false, "D"),
    insert(false, true, "I"),

    decoupledMatch(match, "m"),
    decoupledDelete(delete, "d"),
    decoupledInsert(insert, "i"),

    start("S"),
    decoupledStart(start, "s"),
    end("E");

    public final boolean parentEmits;
    public final boolean childReceives;
    public final boolean isDecoupled;
    private final String name;

    /**
     * Set only by the decoupled constructor, and left null for the coupled, start and end states.
     */
    private SequenceState correspondingCoupledState;

    SequenceState(String name) {
        this(false, false, false, name);
    }

    SequenceState(boolean parentEmits, boolean childReceives, boolean isDecoupled, String name) {
        this.parentEmits = parentEmits;
        this.childReceives = childReceives;
        this.isDecoupled = isDecoupled;
        this.name = name;
    }

    SequenceState(boolean parentEmits, boolean childReceives, String name) {
        this(parentEmits, childReceives, false, name);
        correspondingCoupledState = null;
    }

    /**
     * The argument must be a constant declared earlier in the enum so that it is already
     * initialised. For example, decoupledDelete takes parentEmits true and childReceives false
     * from delete.
     */
    SequenceState(SequenceState correspondingCoupledState, String name) {
        this(correspondingCoupledState.parentEmits, correspondingCoupledState.childReceives, true, name);
        this.correspondingCoupledState = correspondingCoupledState;
    }

    @Override
    public final String toString() {
        return name;
    }
}
