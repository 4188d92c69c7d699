/*
 * Carries one native call's outcome, an error flag and a message.
 */
package com.zalrador

class WakuResult(
  val error: Boolean,
  val message: String
)
