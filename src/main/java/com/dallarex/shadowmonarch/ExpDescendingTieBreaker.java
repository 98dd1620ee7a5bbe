package com.dallarex.shadowmonarch;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ExpDescendingTieBreaker<T> implements Comparator {
	final Comparator comparator;
	
	public ExpDescendingTieBreaker(final Comparator comparator) {
		this.comparator = comparator;
	}
	
	@Override
	public int compare(final Object a, final Object b) {
		int previousCompare = this.comparator.compare(a, b);
		// Ties from the wrapped comparator, and only those, are broken by exp, with higher exp
		// first.
		return previousCompare != 0 ? previousCompare : ComparisonsKt.compareValues(((UserData) b).getExp(), ((UserData) a).getExp());
	}
}
