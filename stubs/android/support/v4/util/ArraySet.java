// Stand-in for the support library's ArraySet, which no registry serves at the version the app uses:
// a plain java.util set serves the app (minSdk 21 is below the framework's own ArraySet).
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
