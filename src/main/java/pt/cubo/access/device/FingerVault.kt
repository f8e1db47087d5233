package pt.cubo.access.device

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

/**
 * Mapa local de trabalhadores registados no sensor, para mostrar o nome em
 * vez de um número. Não são guardados modelos biométricos, só o
 * identificador e o rótulo.
 */
class FingerVault(context: Context) {
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "cubo-fingers",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /** Regista um trabalhador (um novo registo do mesmo id sobrescreve o anterior). */
    fun save(employeeId: String, name: String) {
        // Blank ids are ignored, so every stored entry has a key suffix.
        if (employeeId.isBlank()) return
        // The key is derived only from the id, so saving the same id replaces its label.
        prefs.edit()
            .putString(key(employeeId), JSONObject().put("id", employeeId).put("name", name).toString())
            .apply()
    }

    /** Catálogo local como pares (id, rótulo). */
    fun people(): List<Pair<String, String>> = prefs.all
        .filterKeys { it.startsWith("finger:") }
        .mapNotNull { (_, value) ->
            val entry = runCatching { JSONObject(value as String) }.getOrNull() ?: return@mapNotNull null
            // Entries that fail to parse or lack an id are skipped, not reported. The order
            // follows the prefs map and is not sorted.
            val id = entry.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            id to entry.optString("name")
        }

    private fun key(employeeId: String): String = "finger:$employeeId"
}
