/*
 * Stand-in for the maker's commons library (it.ghero.commons), which is not served: only the
 * array helpers that this project calls.
 */
package it.ghero.commons;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public final class ArrayLib {

	private ArrayLib() {
	}

	public static <T> boolean contains(T[] array, T value) {
		for (T element : array) {
			if (Objects.equals(element, value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Array tipizzato con gli elementi della collezione, nel suo ordine.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] getArray(Collection<T> collection, Class<T> type) {
		return collection.toArray((T[]) Array.newInstance(type, collection.size()));
	}

	public static <K> K[] getArrayOfKeys(Map<K, ?> map, Class<K> type) {
		return getArray(map.keySet(), type);
	}

	public static String[] getStringArray(Collection<String> collection) {
		return getArray(collection, String.class);
	}

	/**
	 * Testo degli elementi: prefix, poi ogni elemento tra itemPrefix e itemSuffix, separati da
	 * separator, infine suffix. Un parametro null non aggiunge nulla.
	 */
	public static String toString(Object[] array, String prefix, String suffix, String separator, String itemPrefix, String itemSuffix) {
		StringBuilder buf = new StringBuilder(Objects.toString(prefix, ""));
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				buf.append(Objects.toString(separator, ""));
			}
			buf.append(Objects.toString(itemPrefix, "")).append(array[i]).append(Objects.toString(itemSuffix, ""));
		}
		return buf.append(Objects.toString(suffix, "")).toString();
	}
}
