/*
 * Single-method predicate: accept returns true for elements that pass.
 */
package com.zenbelio.connact.utils;

public interface Filter<E> {
    public boolean accept(E e);
}
