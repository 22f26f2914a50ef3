// Stand-in for Google Play services Tasks: the result of an operation. The sign-in stand-in only
// hands out completed tasks, which call a listener at once.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
