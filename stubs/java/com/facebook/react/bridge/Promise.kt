// Stand-in for React Native's com.facebook.react.bridge.Promise (React Native's runtime can't load here):
// the members that the bridge module calls.
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String?, message: String?)

    fun reject(code: String?, message: String?, throwable: Throwable?)
}
