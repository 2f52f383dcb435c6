/*
 * Plain value holder for an account; isAdmin is false when omitted.
 */
package com.evnolin.app.data

data class User(
    val id: Int,
    val email: String,
    val isActive: Boolean,
    val isAdmin: Boolean = false,
)
