/*
 * Wraps a list of RowResult values in one serializable class.
 */
package com.drademex.app.fayalink

import kotlinx.serialization.Serializable

/**
 * RowResult must also be serializable for this class to encode.
 */
@Serializable
data class UploadResponse(val results: List<RowResult>)
