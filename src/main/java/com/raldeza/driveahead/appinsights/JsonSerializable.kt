package com.raldeza.driveahead.appinsights

/** A value that writes itself as one JSON object. */
interface JsonSerializable {
    /**
     * The result is one whole object, braces included, so it can be embedded as a value.
     */
    fun toJson(): String
}
