package com.nordedex.geneious.privateApi;

import java.util.Objects;

/**
 * Two items held together. Pairs are equal when both their items are equal, so a pair can be a map key.
 */
public class Pair<A, B> {
    private final A itemA;
    private final B itemB;

    public Pair(A itemA, B itemB) {
        this.itemA = itemA;
        this.itemB = itemB;
    }

    public A getItemA() {
        return itemA;
    }

    public B getItemB() {
        return itemB;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(itemA, other.itemA) && Objects.equals(itemB, other.itemB);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemA, itemB);
    }

    @Override
    public String toString() {
        return "(" + itemA + ", " + itemB + ")";
    }
}
