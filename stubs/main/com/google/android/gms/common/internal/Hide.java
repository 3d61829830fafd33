/*
 * Stand-in for play-services-basement's Hide annotation, which no registry serves: a marker with no
 * members, as its one caller uses it.
 */
package com.google.android.gms.common.internal;

public @interface Hide {
}
