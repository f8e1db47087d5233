/*
 * Checks an admin PIN by deriving a 256-bit PBKDF2-HMAC-SHA256 key from it and comparing that key
 * with a stored hash.
 */
package pt.cubo.access.core

import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import java.security.MessageDigest

fun verifyAdminPin(pin: String, saltBase64: String, expectedBase64: String): Boolean {
    // Short PINs and blank inputs fail before any hashing.
    if (pin.length < 8 || saltBase64.isBlank() || expectedBase64.isBlank()) return false
    val salt = Base64.getDecoder().decode(saltBase64)
    val spec = PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)
    val actual = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    // isEqual does not stop at the first differing byte.
    return MessageDigest.isEqual(actual, Base64.getDecoder().decode(expectedBase64))
}
