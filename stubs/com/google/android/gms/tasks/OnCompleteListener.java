/*
 * Stand-in for Google Play services' OnCompleteListener (no registry here serves it).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
	void onComplete(Task<TResult> task);
}
