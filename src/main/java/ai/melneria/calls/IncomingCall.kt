/*
 * Carries a ringing call between a push payload, Intent extras and app-facing maps or Bundles.
 * fromJson builds a call from push data, and writeTo stores it as namespaced extras that readFrom
 * turns back into a call; both readers drop blank values and default agentName. toMap and toBundle
 * expose the same fields under short keys plus a computed answerPath. expiresAtMs travels only
 * through the Intent extras.
 */
package ai.melneria.calls

import android.content.Intent
import android.os.Bundle
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/** A ringing Melneria call, with its wire format for the Intent extras. */
data class IncomingCall(
    val callId: String,
    val agentId: String?,
    val agentName: String,
    val label: String?,
    val avatarUrl: String?,
    /** epoch ms; null = no known expiry. */
    val expiresAtMs: Long?,
) {
    /**
     * These extras are what readFrom expects. expiresAtMs is written only when known, and readFrom
     * maps an absent or non-positive value back to null.
     */
    fun writeTo(intent: Intent): Intent {
        intent.putExtra(K_CALL_ID, callId)
        intent.putExtra(K_AGENT_ID, agentId)
        intent.putExtra(K_AGENT_NAME, agentName)
        intent.putExtra(K_LABEL, label)
        intent.putExtra(K_AVATAR, avatarUrl)
        if (expiresAtMs != null) intent.putExtra(K_EXPIRES, expiresAtMs)
        return intent
    }

    /**
     * Keys here are the plain field names, not the K_ constants, and expiresAtMs is left out.
     */
    fun toMap(): Map<String, String?> = mapOf(
        "callId" to callId,
        "agentId" to agentId,
        "agentName" to agentName,
        "label" to label,
        "avatarUrl" to avatarUrl,
        "path" to answerPath(),
    )

    /**
     * Holds the same keys and values as toMap, packed as a Bundle.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putString("callId", callId)
        putString("agentId", agentId)
        putString("agentName", agentName)
        putString("label", label)
        putString("avatarUrl", avatarUrl)
        putString("path", answerPath())
    }

    /**
     * Where tapping the notification goes, app-relative. Agent rings route
     * through the agent page; other rings land in aria.
     */
    fun answerPath(): String {
        // URLEncoder uses form encoding, so a callId of "a b" becomes ring=a+b.
        val ring = "ring=${enc(callId)}"
        val lbl = if (!label.isNullOrBlank()) "&label=${enc(label)}" else ""
        // Example: agentId "7", callId "c1" and label "Hi" give
        // /agents/7?ring=c1&label=Hi&answered=1. A blank agentId gives /aria?callId=c1 and drops
        // the label. agentId is inserted as is, without enc.
        return if (!agentId.isNullOrBlank()) {
            "/agents/$agentId?$ring${lbl}&answered=1"
        } else {
            "/aria?callId=${enc(callId)}"
        }
    }

    private fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8")

    /**
     * These extra keys are shared by writeTo and readFrom, so renaming one stops Intents written
     * under the old name from being read.
     */
    companion object {
        const val K_CALL_ID = "ai.melneria.calls.callId"
        const val K_AGENT_ID = "ai.melneria.calls.agentId"
        const val K_AGENT_NAME = "ai.melneria.calls.agentName"
        const val K_LABEL = "ai.melneria.calls.label"
        const val K_AVATAR = "ai.melneria.calls.avatarUrl"
        const val K_EXPIRES = "ai.melneria.calls.expiresAt"

        fun readFrom(intent: Intent?): IncomingCall? {
            intent ?: return null
            // A missing or blank callId rejects the whole intent. Other blank fields become null,
            // and agentName falls back to "Melneria".
            val id = intent.getStringExtra(K_CALL_ID)?.takeIf { it.isNotBlank() } ?: return null
            return IncomingCall(
                callId = id,
                agentId = intent.getStringExtra(K_AGENT_ID)?.takeIf { it.isNotBlank() },
                agentName = intent.getStringExtra(K_AGENT_NAME)?.takeIf { it.isNotBlank() } ?: "Melneria",
                label = intent.getStringExtra(K_LABEL)?.takeIf { it.isNotBlank() },
                avatarUrl = intent.getStringExtra(K_AVATAR)?.takeIf { it.isNotBlank() },
                expiresAtMs = intent.getLongExtra(K_EXPIRES, 0).takeIf { it > 0 },
            )
        }

        /**
         * Push `data` blob ({callId, agentId?, agentName?, label?, avatarUrl?,
         * expiresAt?}) → IncomingCall. Absent fields are tolerated; callId is required.
         */
        fun fromJson(o: JSONObject?): IncomingCall? {
            o ?: return null
            // optString yields an empty string for a missing key and can yield the text "null" for
            // a JSON null, so both count as absent here and in the fields below.
            val id = o.optString("callId").takeIf { it.isNotBlank() && it != "null" } ?: return null
            // expiresAt may be epoch ms as a number or a numeric string, or an ISO-8601 timestamp.
            // Zero, negative, unparseable or other types give null. Example: "1700000000000"
            // parses as a Long before parseIso is tried.
            val expires: Long? = when (val ea = o.opt("expiresAt")) {
                null -> null
                is Number -> ea.toLong().takeIf { it > 0 }
                is String -> ea.toLongOrNull()?.takeIf { it > 0 } ?: parseIso(ea)
                else -> null
            }
            return IncomingCall(
                callId = id,
                agentId = o.optString("agentId").takeIf { it.isNotBlank() && it != "null" },
                agentName = o.optString("agentName").takeIf { it.isNotBlank() && it != "null" } ?: "Melneria",
                label = o.optString("label").takeIf { it.isNotBlank() && it != "null" },
                avatarUrl = o.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" },
                expiresAtMs = expires,
            )
        }

        // runCatching catches any parse error and yields null, as does a non-positive result.
        private fun parseIso(s: String): Long? =
            runCatching {
                // A dot selects the pattern with milliseconds. XXX accepts either Z or an offset
                // such as +02:00, and a string without either fails to parse.
                val pattern = if (s.contains('.')) "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" else "yyyy-MM-dd'T'HH:mm:ssXXX"
                SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(s)?.time?.takeIf { it > 0 }
            }.getOrNull()
    }
}
