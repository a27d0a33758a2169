/*
 * Marker interface that bounds the effect type parameter throughout these MVI classes.
 */
package com.fenlenor.android.mvi

interface Effect
