/*
 * Groups connactions into a "Connacted" section followed by a "Pending" section for
 * ConnactionAdapter, keeping input order within each. A section title is added only when its
 * section has entries.
 */
package com.zenbelio.connact.adapters;

import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.Model;
import com.zenbelio.connact.utils.Filter;

import java.util.LinkedList;
import java.util.List;

import nl.alradex.android.utils.ListUtils;

public class ConnectionAdapterSectionBuilder {

    public static List<Model> addSections(List<Connaction> connactions) {

        // Example: [A connacted, B pending, C neither] gives [Connacted, A, Pending, B]; C is left
        // out.
        List<Model> connactedConnactions = getConnactions(connactions, new Filter<Connaction>() {
            public boolean accept(Connaction element) {
                return element.isConnacted();
            }
        });

        // Filtered separately, so a connaction for which both checks are true appears in both
        // sections.
        List<Model> pendingConnactions = getConnactions(connactions, new Filter<Connaction>() {
            public boolean accept(Connaction element) {
                return element.isPendingRequest();
            }
        });

        List<Model> result = new LinkedList<>();

        if(ListUtils.isNotEmpty(connactedConnactions)){
            result.add(new SectionItem("Connacted"));
            result.addAll(connactedConnactions);
        }

        if(ListUtils.isNotEmpty(pendingConnactions)){
            result.add(new SectionItem("Pending"));
            result.addAll(pendingConnactions);
        }

        return result;
    }

    /**
     * Copies, in order, the connactions the filter accepts; typed as Model so the result can hold
     * section rows too.
     */
    private static List<Model> getConnactions(List<Connaction> connactions, Filter<Connaction> filter) {
        List<Model> result = new LinkedList<>();
        for (Connaction connaction : connactions) {
            if (filter.accept(connaction)) {
                result.add(connaction);
            }
        }
        return result;
    }


}
