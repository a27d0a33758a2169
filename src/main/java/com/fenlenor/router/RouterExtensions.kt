/*
 * Reads the route path that Router stores under EXTRAS_KEY_PATH from bundles, intents, activities
 * and fragment arguments, returning an empty string when it is absent.
 */
@file:JvmName("RouterKt")

package com.fenlenor.router

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment

fun Bundle.getRoutePath() = getString(Router.EXTRAS_KEY_PATH, "")

fun Intent.getRoutePath() = getStringExtra(Router.EXTRAS_KEY_PATH)?: ""

fun Activity.getRoutePath() = intent.getRoutePath()

fun Fragment.getRoutePath() = arguments?.getRoutePath() ?: ""
