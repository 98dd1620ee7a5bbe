/*
 * Holds one user's account, progress and moderation values as an immutable data class.
 */
package com.dallarex.shadowmonarch

/**
 * Every property has a default, so UserData() gives a level 1, rank E, non-admin user whose
 * lastActive is null.
 */
data class UserData(
    val email: String = "",
    val username: String = "",
    val level: Int = 1,
    val exp: Int = 0,
    val rank: String = "E", // Default rank
    val streak: Int = 0,
    val createdAt: Long = 0L,
    val isAdmin: Boolean = false,
    val lastActive: Long? = null,
    val spamAttempts: Int = 0,
    val lastChallengeCompletionTime: Long = 0L,
    val isBanned: Boolean = false
)
