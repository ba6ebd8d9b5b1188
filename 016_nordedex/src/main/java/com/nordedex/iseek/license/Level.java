package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Product;

/**
 * Every level currently uses the product name as its description.
 */
enum Level {
    Standard(Product.productName()),
    Pro(Product.productName()),
    Premium(Product.productName()),
    ;
    private final String description;

    Level(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
