// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. The promise the bridge makes from JavaScript's resolve and reject
// functions; a caller playing JavaScript makes one the same way.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    private Callback mResolve;
    private Callback mReject;

    public PromiseImpl(Callback resolve, Callback reject) {
        mResolve = resolve;
        mReject = reject;
    }

    @Override
    public void resolve(Object value) {
        if (mResolve != null) {
            mResolve.invoke(value);
        }
        mResolve = null;
        mReject = null;
    }

    @Override
    public void reject(String code, Throwable e) {
        if (mReject != null) {
            // Sends code and message apart; React Native sends one map.
            mReject.invoke(code, e == null ? null : e.getMessage());
        }
        mResolve = null;
        mReject = null;
    }

    @Override
    public void reject(Throwable e) {
        reject("EUNSPECIFIED", e);
    }

    @Override
    public void reject(String message) {
        reject("EUNSPECIFIED", new Exception(message));
    }
}
