package com.dallarex.shadowmonarch;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class LevelDescendingComparator<T> implements Comparator {
	@Override
	public int compare(final Object first, final Object second) {
		// The second user's level is compared first, so higher levels sort first.
		return ComparisonsKt.compareValues(((UserData) second).getLevel(), ((UserData) first).getLevel());
	}
}
