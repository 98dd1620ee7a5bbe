package com.dallarex.shadowmonarch

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor for this class.
 */
data class ChallengeData(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val expReward: Int = 25,
    val isActive: Boolean = true,
    val isCompleted: Boolean = false,
    val createdAt: Long = 0L,
    val level: Int = 1,
    val startTime: Long = 0L,
    val deadline: Long = 0L, // When this challenge must be completed by
    val userId: String = "", // Who this challenge belongs to
    val penaltyApplied: Boolean = false // Whether a penalty was applied for this challenge
)
