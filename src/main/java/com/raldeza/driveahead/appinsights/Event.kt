package com.raldeza.driveahead.appinsights

import org.json.JSONObject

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
            // eventSource is quoted and escaped, so a quote, backslash or control character in it
            // keeps the JSON valid.
            append("\"eventSource\":").append(JSONObject.quote(eventSource))
            append(",")
            append("\"timestamp\":").append(timestamp)
            append("}")
        }
    }
}
