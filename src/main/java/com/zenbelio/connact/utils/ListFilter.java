package com.zenbelio.connact.utils;

import java.util.ArrayList;
import java.util.List;

public class ListFilter<E> {

    /**
     * Returns the elements the filter accepts, in their order, in a new list.
     */
    public List<E> filter(List<E> list, Filter<E> filter) {
        List<E> result = new ArrayList<E>();
        for (E element : list) {
            if (filter.accept(element)) {
                result.add(element);
            }
        }
        return result;
    }
}
