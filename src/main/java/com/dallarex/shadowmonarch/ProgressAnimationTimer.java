/*
 * Animates an experience bar from an old value to a new one over half a second. It then shows the
 * final count and fades in its label.
 */
package com.dallarex.shadowmonarch;

import android.os.CountDownTimer;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressAnimationTimer extends CountDownTimer {
	final int originalProgress;
	final int currentExp;
	final ProgressBar expProgress;
	final TextView expText;
	final int maxExp;
	final AlphaAnimation fadeIn;
	
	ProgressAnimationTimer(final int originalProgress, final int currentExp, final ProgressBar expProgress, final TextView expText, final int maxExp, final AlphaAnimation fadeIn) {
		// 500 ms in total with a tick about every 10 ms.
		super(500, 10);
		this.originalProgress = originalProgress;
		this.currentExp = currentExp;
		this.expProgress = expProgress;
		this.expText = expText;
		this.maxExp = maxExp;
		this.fadeIn = fadeIn;
	}
	
	@Override
	public void onTick(final long millisUntilFinished) {
		// Fraction of time elapsed, from 0 to 1. With 250 ms left it is 0.5, so moving from 20 to
		// 80 sets 50.
		double elapsed = 1 - (millisUntilFinished / 500.0);
		expProgress.setProgress(originalProgress + (int) ((currentExp - originalProgress) * elapsed));
	}
	
	@Override
	public void onFinish() {
		// Ticks stop short of the end, so the exact target is set here.
		expProgress.setProgress(currentExp);
		expText.setText(currentExp + "/" + maxExp);
		expText.startAnimation(fadeIn);
	}
}
