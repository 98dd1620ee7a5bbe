/*
 * Orders users by a wrapped comparator first and, only when it reports a tie, by experience
 * descending. With equal primary keys, exp 500 sorts before exp 200.
 */
package com.dallarex.shadowmonarch;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ExpDescendingTieBreaker implements Comparator<UserData> {
	final Comparator<UserData> comparator;
	
	public ExpDescendingTieBreaker(final Comparator<UserData> comparator) {
		this.comparator = comparator;
	}
	
	@Override
	public int compare(final UserData a, final UserData b) {
		int previousCompare = this.comparator.compare(a, b);
		return previousCompare != 0 ? previousCompare : ComparisonsKt.compareValues(b.getExp(), a.getExp());
	}
}
