/*
 * Stand-in for the support library's android.support.v4.util.ArraySet, which the 19.1.0 jar lacks:
 * a working Set that hands its work on to the JDK's LinkedHashSet.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order, unlike the support ArraySet.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
