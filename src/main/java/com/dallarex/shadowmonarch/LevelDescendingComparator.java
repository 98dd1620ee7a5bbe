/*
 * Sorts users highest level first by comparing the second user's level against the first's.
 */
package com.dallarex.shadowmonarch;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class LevelDescendingComparator implements Comparator<UserData> {
	@Override
	public int compare(final UserData first, final UserData second) {
		return ComparisonsKt.compareValues(second.getLevel(), first.getLevel());
	}
}
