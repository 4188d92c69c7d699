/*
 * Holds the outcome of node creation: error flag, message and native handle.
 */
package com.zalrador

class WakuPtr(val error: Boolean, val errorMessage: String, val ptr: Long)
