/*
 * Callback that takes one argument and returns no result.
 */
package com.velralor.android.pipboy.rx;

public interface VoidFunc1<T1> {
    void call(T1 t1);
}
