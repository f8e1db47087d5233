package pt.cubo.access.device

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Cofre cifrado dos modelos biométricos guardados neste posto. Um tablet por emparelhar
 * não deve guardar modelos de outra instalação, por isso o cofre pode ser limpo.
 */
class TemplateVault(context: Context) {
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "cubo-templates",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /** Apaga todos os modelos guardados. */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
