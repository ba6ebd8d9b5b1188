package com.nordedex.geneious.publicapi.databaseservice;

import java.util.List;

/**
 * A query joining several queries with AND or OR.
 */
public interface CompoundSearchQuery extends Query {

    enum Operator {
        AND, OR
    }

    List<? extends Query> getChildren();

    Operator getOperator();
}
