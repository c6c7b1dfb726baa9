package com.drademex.app.fayalink

import kotlinx.serialization.Serializable

/** A bookkeeping category as the server holds it. It carries no amounts. */
@Serializable
data class CategoryJson(val id: Long, val name: String, val direction: String)
