/*
 * Stand-in for the support library's ArraySet, which no registry serves in the version the
 * project calls. Hands on to the framework's android.util.ArraySet.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {

	/**
	 * Needs API 23, unlike the support library's ArraySet.
	 */
	private final android.util.ArraySet<E> items = new android.util.ArraySet<>();

	@Override
	public boolean add(E item) {
		return this.items.add(item);
	}

	@Override
	public boolean remove(Object item) {
		return this.items.remove(item);
	}

	@Override
	public boolean contains(Object item) {
		return this.items.contains(item);
	}

	@Override
	public Iterator<E> iterator() {
		return this.items.iterator();
	}

	@Override
	public int size() {
		return this.items.size();
	}
}
