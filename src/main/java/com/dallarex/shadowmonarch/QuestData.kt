/*
 * Holds one quest's fields, with empty text, 100 EXP and active by default.
 */
package com.dallarex.shadowmonarch

data class QuestData(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val expReward: Int = 100,
    val isActive: Boolean = true,
    val createdAt: Long = 0L
)
