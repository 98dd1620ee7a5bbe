package com.dallarex.shadowmonarch;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Adapts FirebaseManager.onChallengeCreated to a Kotlin Function1 taking a Void result. The manager,
 * challenge, both IntRef holders, list and function are passed by reference, so changes made
 * through them are shared.
 */
public final class ChallengeCreatedListener implements Function1<Void, Object> {
	public final FirebaseManager manager;
	public final ChallengeData data;
	public final Ref.IntRef ref;
	public final Ref.IntRef ref1;
	public final List list;
	public final Function1 function;
	
	public ChallengeCreatedListener(final FirebaseManager manager, final ChallengeData data, final Ref.IntRef ref, final Ref.IntRef ref1, final List list, final Function1 function1) {
		this.manager = manager;
		this.data = data;
		this.ref = ref;
		this.ref1 = ref1;
		this.list = list;
		this.function = function1;
	}
	
	@Override
	public Object invoke(final Void result) {
		return FirebaseManager.onChallengeCreated(this.manager, this.data, this.ref, this.ref1, this.list, this.function, result);
	}
}
