/*
 * Callback that takes two arguments and returns no result.
 */
package com.velralor.android.pipboy.rx;

public interface VoidFunc2<T1, T2> {
    void call(T1 t1, T2 t2);
}
