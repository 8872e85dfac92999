// Stand-in for the support library's ArraySet, which no registry serves at the version the app uses:
// a Set that hands every operation on to the framework's android.util.ArraySet (API 23+; that class
// is final, so it is wrapped). Below API 23 a HashSet takes its place.
package android.support.v4.util;

import android.os.Build;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class ArraySet<E> extends AbstractSet<E> {

    private final Set<E> set;

    public ArraySet() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            set = new android.util.ArraySet<>();
        } else {
            set = new HashSet<>();
        }
    }

    @Override
    public boolean add(E value) {
        return set.add(value);
    }

    @Override
    public boolean remove(Object value) {
        return set.remove(value);
    }

    @Override
    public boolean contains(Object value) {
        return set.contains(value);
    }

    @Override
    public void clear() {
        set.clear();
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }
}
