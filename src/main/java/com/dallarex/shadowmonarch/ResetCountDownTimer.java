/*
 * Counts down to the daily challenge reset and updates the activity's timer label each second.
 * When it finishes, it reloads challenges and asks the activity to start a new countdown.
 */
package com.dallarex.shadowmonarch;

import android.os.CountDownTimer;
import android.widget.Toast;
import java.util.concurrent.TimeUnit;

public final class ResetCountDownTimer extends CountDownTimer {
	final HomeActivity activity;
	
	ResetCountDownTimer(final long millisInFuture, final HomeActivity activity) {
		super(millisInFuture, 1000);
		this.activity = activity;
	}
	
	@Override
	public void onTick(final long millisUntilFinished) {
		// Hours are not wrapped at 24. For example, 3,723,000 ms formats as 01:02:03.
		long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;
		String timeFormatted = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		this.activity.getResetTimerText().setText("Challenges reset in: " + timeFormatted);
	}
	
	@Override
	public void onFinish() {
		// When timer finishes, refresh the challenges
		Toast.makeText(this.activity, "New day has started! New challenges are available.", Toast.LENGTH_LONG).show();
		this.activity.loadDailyChallenges();
		this.activity.startResetTimer(); // Restart the timer for the next day
	}
}
