// Stand-in for Google Play services' com.google.android.gms.tasks.Task (play-services-tasks, which the Play Core
// app-update library returns; not on Maven Central): the members this app calls.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
