package com.nordedex.plugins.alignment.trimannotations;

/**
 * Counts mismatches against another sequence and compares the count to a limit.
 */
abstract class MismatchCounter {
    private int count = 0;
    private final int limit;

    MismatchCounter(int limit) {
        this.limit = limit;
    }

    /**
     * @return Whether the position at the given index matches.
     */
    abstract boolean matches(int rightIndex);

    void increment() {
        // Callers stop incrementing once the count is over the limit, so the count never passes
        // limit + 1.
        assert count <= limit;
        count++;
    }

    void decrement() {
        count--;
        assert count >= 0;
    }

    boolean isOverLimit() {
        return count > limit;
    }
}
