package com.google.android.gms.tasks;

/** Stand-in for Play services' task listener (Google's own repository only, not reached here). */
public interface OnFailureListener {
    void onFailure(Exception e);
}
