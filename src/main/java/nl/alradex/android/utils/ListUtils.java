package nl.alradex.android.utils;

import java.util.Collection;

/**
 * Null-safe checks on collections.
 */
public class ListUtils {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}
}
