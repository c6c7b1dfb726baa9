/*
 * Two outcome strings, each empty when its key is absent.
 */
package com.drademex.app.executor

import kotlinx.serialization.Serializable

@Serializable
data class OnConfig(val success: String = "", val failed: String = "")
