/*
 * Joins the five fields with pipes, hashes the UTF-8 bytes with SHA-256 and writes each digest
 * byte as two lowercase hex digits, giving 64 characters.
 */
package pt.cubo.access.core

import java.security.MessageDigest

/**
 * eventHash = sha256(id|employeeId|action|deviceTimestamp|deviceId), em hexadecimal minúsculo.
 */
fun eventHash(
    id: String, employeeId: String, action: String,
    deviceTimestamp: String, deviceId: String,
): String {
    val raw = "$id|$employeeId|$action|$deviceTimestamp|$deviceId"
    val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) }
}
