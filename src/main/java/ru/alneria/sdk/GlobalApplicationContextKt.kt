/*
 * A process-wide Android Context that only setGlobalApplicationContext can assign; reading it
 * first throws UninitializedPropertyAccessException.
 */
@file:JvmName("GlobalApplicationContextKt")

package ru.alneria.sdk

import android.content.Context

lateinit var globalApplicationContext: Context
    private set

fun setGlobalApplicationContext(context: Context) {
    globalApplicationContext = context
}
