/*
 * Shows each quest as a list row with its title, description and EXP reward, and offers a button
 * to complete it. Each bind tags the row with the quest id, then asks FirebaseManager whether that
 * quest is already done. Its answer, moved onto the main thread through the activity, shows either
 * the button or a completed label. A tap disables the button and sends completeQuest. Success
 * toasts, marks the row and calls onQuestCompleted; failure toasts and re-enables the button.
 */
package com.dallarex.shadowmonarch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

class QuestsAdapter(
    private val quests: List<QuestData>,
    private val firebaseManager: FirebaseManager,
    private val context: AppCompatActivity,
    private val onQuestCompleted: () -> Unit
) : RecyclerView.Adapter<QuestsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_quest, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val quest = quests[position]
        
        holder.titleTextView.text = quest.title
        holder.descriptionTextView.text = quest.description
        // For an expReward of 50 this reads "+50 EXP".
        holder.rewardTextView.text = "+${quest.expReward} EXP"
        
        // Check if quest is already completed
        holder.itemView.tag = quest.id
        // Button and label visibility is set only inside this callback, so until it returns the
        // row keeps whatever state its last bind left.
        firebaseManager.hasCompletedQuest(quest.id) { isCompleted ->
            context.runOnUiThread {
                // View changes stay inside runOnUiThread so they run on the main thread, whatever
                // thread the callback uses. An answer for a quest the row no longer shows is dropped.
                if (holder.itemView.tag != quest.id) return@runOnUiThread
                if (isCompleted) {
                    holder.completeButton.visibility = View.GONE
                    holder.completedTextView.visibility = View.VISIBLE
                } else {
                    holder.completeButton.visibility = View.VISIBLE
                    // A recycled row may still have the button disabled by a tap on a quest it
                    // showed earlier.
                    holder.completeButton.isEnabled = true
                    holder.completedTextView.visibility = View.GONE
                    
                    // Each bind replaces the listener, so the tap acts on the quest bound now, not
                    // on one this row showed before.
                    holder.completeButton.setOnClickListener {
                        // Disabling first stops a second tap from sending another completeQuest
                        // while the first is still pending.
                        holder.completeButton.isEnabled = false
                        
                        firebaseManager.completeQuest(quest.id, quest.expReward) { success, message ->
                            context.runOnUiThread {
                                if (success) {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                    // The row may have been rebound to another quest while the
                                    // request ran, but the toast and onQuestCompleted still happen
                                    // for this quest.
                                    if (holder.itemView.tag == quest.id) {
                                        holder.completeButton.visibility = View.GONE
                                        holder.completedTextView.visibility = View.VISIBLE
                                    }
                                    onQuestCompleted()
                                } else {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                    holder.completeButton.isEnabled = true
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount() = quests.size

    /**
     * Looks up the row's views once per inflated layout, so each bind only sets their values.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.quest_title)
        val descriptionTextView: TextView = view.findViewById(R.id.quest_description)
        val rewardTextView: TextView = view.findViewById(R.id.quest_reward)
        val completeButton: Button = view.findViewById(R.id.btn_complete_quest)
        val completedTextView: TextView = view.findViewById(R.id.quest_completed)
    }
}
