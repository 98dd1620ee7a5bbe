package com.dallarex.shadowmonarch

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

/**
 * Binds each ChallengeData to a row and handles the complete button. context must be the hosting
 * activity, because results are posted to its UI thread and a ban finishes it.
 */
class DailyChallengesAdapter(
    private val challenges: List<ChallengeData>,
    private val firebaseManager: FirebaseManager,
    private val context: AppCompatActivity,
    private val onChallengeCompleted: () -> Unit
) : RecyclerView.Adapter<DailyChallengesAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.challenge_title)
        val descriptionTextView: TextView = view.findViewById(R.id.challenge_description)
        val rewardTextView: TextView = view.findViewById(R.id.challenge_reward)
        val deadlineTextView: TextView = view.findViewById(R.id.challenge_deadline)
        val completeButton: Button = view.findViewById(R.id.btn_complete_challenge)
        val completedTextView: TextView = view.findViewById(R.id.challenge_completed)
        val missionIdTextView: TextView = view.findViewById(R.id.mission_id)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_challenge, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val challenge = challenges[position]
        
        holder.titleTextView.text = challenge.title
        holder.descriptionTextView.text = challenge.description
        holder.rewardTextView.text = "+${challenge.expReward} EXP"
        
        // Generate a mission ID based on challenge ID
        val missionId = challenge.id.takeLast(3).padStart(3, '0')
        // Shows the last three characters of the id, left-padded with '0' when shorter, so "7"
        // becomes "007".
        holder.missionIdTextView.text = missionId
        holder.itemView.tag = challenge.id
        
        // Display and format the deadline if available in MILLISECONDS
        if (challenge.deadline > 0) {
            // The deadline is epoch milliseconds, the same scale as System.currentTimeMillis. Zero
            // or below means no deadline and hides the row's deadline text.
            val currentTime = System.currentTimeMillis()
            val timeLeft = challenge.deadline - currentTime
            
            if (timeLeft > 0) {
                // Calculate hours (3600000 milliseconds in an hour)
                val hoursLeft = timeLeft / (3600 * 1000)
                // This is the remainder after whole hours, in minutes. For example, 9,000,000 ms
                // left shows 2h 30m, and since hoursLeft is 2, the text blinks.
                val minutesLeft = (timeLeft % (3600 * 1000)) / (60 * 1000)
                
                holder.deadlineTextView.text = "TIME REMAINING: ${hoursLeft}h ${minutesLeft}m"
                holder.deadlineTextView.setTextColor(Color.parseColor("#4DFFFF")) // Cyan
                
                // For challenges close to expiring, add visual effects
                if (hoursLeft < 3) {
                    // Create blinking animation for challenges with less than 3 hours left
                    val animation = AlphaAnimation(0.4f, 1.0f)
                    // Fades between 40% and full opacity every second, reversing each time, until
                    // clearAnimation is called.
                    animation.duration = 1000
                    animation.repeatMode = Animation.REVERSE
                    animation.repeatCount = Animation.INFINITE
                    holder.deadlineTextView.startAnimation(animation)
                } else {
                    // Clear any existing animation
                    holder.deadlineTextView.clearAnimation()
                }
                holder.deadlineTextView.visibility = View.VISIBLE
            } else {
                // Challenge has expired
                holder.deadlineTextView.text = "MISSION FAILED"
                holder.deadlineTextView.setTextColor(Color.parseColor("#FF5252")) // Red
                holder.deadlineTextView.clearAnimation()
                holder.deadlineTextView.visibility = View.VISIBLE
            }
        } else {
            // No deadline set, hide the text view
            holder.deadlineTextView.visibility = View.GONE
        }
        
        // This runs after the deadline block, so a completed challenge hides the deadline even
        // when that block just made it visible.
        if (challenge.isCompleted) {
            holder.completeButton.visibility = View.GONE
            holder.completedTextView.visibility = View.VISIBLE
            holder.itemView.setBackgroundResource(R.drawable.bg_completed_item)
            // Hide the deadline for completed challenges
            holder.deadlineTextView.visibility = View.GONE
        } else {
            holder.completeButton.visibility = View.VISIBLE
            holder.completeButton.isEnabled = true
            holder.completeButton.text = "COMPLETE"
            holder.completedTextView.visibility = View.GONE
            holder.itemView.setBackgroundResource(R.drawable.bg_item)
            
            // The listener is set only on uncompleted rows. Disabling the button stops further
            // taps from firing until the callback re-enables it or the row is marked completed.
            holder.completeButton.setOnClickListener {
                // Disable the button while processing
                holder.completeButton.isEnabled = false
                holder.completeButton.text = "COMPLETING..."
                
                firebaseManager.completeChallenge(challenge.id) { success, message, isBanned, spamLevel ->
                    context.runOnUiThread {
                        // Views are touched only inside runOnUiThread, whatever thread the
                        // callback arrives on. onChallengeCompleted runs only on success.
                        if (success) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            
                            // Mark as completed, unless the row now shows another challenge
                            if (holder.itemView.tag == challenge.id) {
                                holder.completeButton.visibility = View.GONE
                                holder.completedTextView.visibility = View.VISIBLE
                                holder.deadlineTextView.visibility = View.GONE
                                holder.itemView.setBackgroundResource(R.drawable.bg_completed_item)
                            }
                            
                            // Call the callback only for successful completions
                            onChallengeCompleted()
                            
                            // Refresh user data to update rank and EXP
                            if (context is HomeActivity) {
                                context.refreshUserData()
                            }
                        } else if (isBanned) {
                            // A ban closes the whole activity, and the button is
                            // left disabled.
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                            // Exit activity for a ban
                            context.finish()
                        } else if (spamLevel > 0) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            // The button is re-enabled so the user can retry after the warning.
                            holder.completeButton.isEnabled = true
                            holder.completeButton.text = "COMPLETE"
                            
                            // Show spam warning dialog if needed
                            if (context is DailyChallengeActivity) {
                                // Only these two activity types get the warning dialog. Any other
                                // host shows just the toast.
                                context.showSpamWarningDialog(spamLevel)
                            } else if (context is HomeActivity) {
                                context.showSpamWarningDialog(spamLevel)
                            }
                        } else {
                            // General error
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            holder.completeButton.isEnabled = true
                            holder.completeButton.text = "COMPLETE"
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount() = challenges.size
}
