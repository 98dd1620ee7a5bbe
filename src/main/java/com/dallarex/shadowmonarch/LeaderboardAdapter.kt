/*
 * Shows users as leaderboard rows, numbering them by their place in the supplied list rather than
 * by any stored value. Each row's rank color and background come from its position alone, and the
 * rank label text comes from the user.
 */
package com.dallarex.shadowmonarch

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class LeaderboardAdapter(private val users: List<UserData>) :
    RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rankTextView: TextView = view.findViewById(R.id.leaderboard_rank)
        val usernameTextView: TextView = view.findViewById(R.id.leaderboard_username)
        val levelTextView: TextView = view.findViewById(R.id.leaderboard_level)
        val rankValueTextView: TextView = view.findViewById(R.id.leaderboard_rank_value)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_leaderboard, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]
        
        // Set rank with position + 1 (since position is zero-based)
        holder.rankTextView.text = "#${position + 1}"
        
        // Set different colors for top 3 positions
        when (position) {
            // Every branch sets a color, so a recycled row that was gold at position 0 turns cyan
            // when rebound to position 5.
            0 -> holder.rankTextView.setTextColor(Color.parseColor("#FFD700")) // Gold
            1 -> holder.rankTextView.setTextColor(Color.parseColor("#C0C0C0")) // Silver
            2 -> holder.rankTextView.setTextColor(Color.parseColor("#CD7F32")) // Bronze
            else -> holder.rankTextView.setTextColor(Color.parseColor("#4DFFFF")) // Default cyan
        }
        
        holder.usernameTextView.text = user.username
        holder.levelTextView.text = "LV. ${user.level}"
        // A text label shown as stored, separate from the numeric place shown above.
        holder.rankValueTextView.text = user.rank
        
        // Set background based on position
        if (position % 2 == 0) {
            // Even positions (0, 2, 4) get the darker shade. Both branches set a color, so
            // recycled rows never keep a stale background.
            holder.itemView.setBackgroundColor(Color.parseColor("#1A1E42"))
        } else {
            holder.itemView.setBackgroundColor(Color.parseColor("#2A2F5A"))
        }
    }

    override fun getItemCount() = users.size
}
