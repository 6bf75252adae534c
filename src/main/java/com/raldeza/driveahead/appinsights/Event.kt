package com.raldeza.driveahead.appinsights

internal data class Event(
    val eventType: Int,
    val eventSource: String,
    val timestamp: Long
) : JsonSerializable {

    override fun toJson(): String {
        return buildString {
            append("{")
            append("\"eventType\":").append(eventType)
            append(",")
            // eventSource is inserted unescaped; a quote or backslash in it yields invalid JSON.
            append("\"eventSource\":\"").append(eventSource).append('"')
            append(",")
            append("\"timestamp\":").append(timestamp)
            append("}")
        }
    }
}
