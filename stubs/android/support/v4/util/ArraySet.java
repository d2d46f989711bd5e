/*
 * Stand-in for the support library's ArraySet: a set kept in a plain list, meant for few entries
 * (android.util.ArraySet needs API 23; the app runs from API 21).
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ArraySet<E> extends AbstractSet<E> {

    private final List<E> elements = new ArrayList<>();

    public ArraySet() {
    }

    @Override
    public boolean add(E element) {
        if (elements.contains(element)) {
            return false;
        }

        return elements.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
