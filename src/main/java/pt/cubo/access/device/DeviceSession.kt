/*
 * Keeps the device's identity, pairing state, hub token, PIN hash and passage-pause deadline in an
 * encrypted preferences store, and exchanges JSON and multipart requests with the hub. Pairing
 * runs in order: ensureIdentity creates the key pair and code, registerPairing sends them without
 * a token, and poll is repeated until the hub returns a deviceToken, which makes paired true.
 * Every authenticated call reads the stored token at call time and sends it as a Bearer header.
 * Each HTTP helper throws IllegalStateException on a non-success status, carrying the response
 * body or "HTTP <code>". unseal uses the stored private key to open encrypted envelopes from the
 * hub.
 */
package pt.cubo.access.device

import android.content.Context
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.OutputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Estado durável do posto sem depender da permanência do processo. */
class DeviceSession(context: Context) {
    /** Repousa num cofre Android identificado pela chave mestra da plataforma. */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "cubo-device",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    /** Todas as chamadas têm um limite de 20 segundos. */
    private val http = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    private val json = "application/json".toMediaType()
    /** O hub da empresa; a definição `cubo.hub` aponta-o para outro endereço (testes, arranque local). */
    private val hub = System.getProperty("cubo.hub") ?: "https://access.example"

    /**
     * True only once poll has stored a non-blank token; no other method here writes the token.
     */
    val paired: Boolean get() = !prefs.getString("token", null).isNullOrBlank()

    /** Cria a identidade EC e o código de emparelhamento, caso ainda não existam. */
    fun ensureIdentity(): String {
        // The UUID and both keys are created only when the UUID is absent, so they are written
        // together and later calls never replace them.
        if (prefs.getString("deviceUuid", null).isNullOrBlank()) {
            // The public key is stored as PEM for the hub, and the private key as base64 of its
            // encoded form, which sharedSecret reads back as PKCS#8.
            val pair = KeyPairGenerator.getInstance("EC").apply {
                initialize(256)
            }.generateKeyPair()
            prefs.edit()
                .putString("deviceUuid", UUID.randomUUID().toString())
                .putString("publicKey", pem("PUBLIC KEY", pair.public.encoded))
                .putString("privateKey", Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP))
                .apply()
        }
        // The code is regenerated whenever it is missing, so a call after poll has removed it
        // produces a fresh code.
        if (prefs.getString("pairingCode", null).isNullOrBlank()) {
            // 32 symbols drawn 8 times gives 32^8, about 1.1 × 10^12 possible codes.
            val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            val value = StringBuilder(8).apply {
                repeat(8) {
                    append(alphabet[SecureRandom().nextInt(alphabet.length)])
                }
            }.toString()
            prefs.edit().putString("pairingCode", value).apply()
        }
        // apply updates the in-memory preferences at once, so this read sees a code written just
        // above.
        return prefs.getString("pairingCode", "").orEmpty()
    }

    fun registerPairing() {
        // Running ensureIdentity first guarantees the UUID, public key and code exist; no token
        // exists yet, hence auth = false.
        val code = ensureIdentity()
        post(
            "/api/v1/device/pair",
            JSONObject()
                .put("deviceUuid", prefs.getString("deviceUuid", ""))
                .put("publicKey", prefs.getString("publicKey", ""))
                .put("pairingCode", code)
                .put("platform", "android")
                .put("appVersion", "1.8.33"),
            auth = false,
        )
    }

    fun heartbeat() {
        post(
            "/api/v1/device/heartbeat",
            JSONObject()
                .put("appVersion", "1.8.33")
                .put("networkStatus", "wifi"),
            auth = true,
        )
    }

    /** Consulta se o emparelhamento foi aprovado e guarda o token de dispositivo. */
    fun poll(): Boolean {
        val response = post(
            "/api/v1/device/pair/poll",
            JSONObject()
                .put("deviceUuid", prefs.getString("deviceUuid", ""))
                .put("pairingCode", prefs.getString("pairingCode", "")),
            auth = false,
        )
        // A blank, null or missing deviceToken means not yet approved. An HTTP error has already
        // thrown from post.
        val token = if (response.isNull("deviceToken")) "" else response.optString("deviceToken")
        // Not yet approved: the code and the state are left unchanged, so the caller can poll
        // again.
        if (token.isBlank()) return false
        // Storing the token and dropping the code in one edit means paired becomes true and the
        // next ensureIdentity issues a new code.
        prefs.edit().putString("token", token).remove("pairingCode").apply()
        return true
    }

    fun rememberDevice(id: String) {
        prefs.edit().putString("deviceId", id).apply()
    }

    fun deviceId(): String = prefs.getString("deviceId", "").orEmpty()

    fun rememberPin(hash: String, salt: String) {
        prefs.edit().putString("pinHash", hash).putString("pinSalt", salt).apply()
    }

    fun pinHash(): String = prefs.getString("pinHash", "").orEmpty()
    fun pinSalt(): String = prefs.getString("pinSalt", "").orEmpty()

    /** Lê a configuração do dispositivo. */
    fun config(): JSONObject {
        val request = Request.Builder()
            .url("$hub/api/v1/device/config")
            .header("Authorization", "Bearer ${prefs.getString("token", "")}")
            .get()
            .build()
        // use closes the response. Unlike post, a blank successful body makes JSONObject("") throw
        // a JSONException here.
        http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            check(response.isSuccessful) { raw.ifBlank { "HTTP ${response.code}" } }
            return JSONObject(raw)
        }
    }

    /** Descarrega [path] do hub para [sink], dando a percentagem a [progress] quando o tamanho é conhecido. */
    fun download(path: String, sink: OutputStream, progress: (Int) -> Unit) {
        val request = Request.Builder()
            .url("$hub$path")
            .header("Authorization", "Bearer ${prefs.getString("token", "")}")
            .get()
            .build()
        // The derived client keeps the shared client's settings and connection pool but allows ten
        // minutes for large files.
        http.newBuilder().callTimeout(10, TimeUnit.MINUTES).build().newCall(request).execute().use { response ->
            check(response.isSuccessful) { response.body?.string().orEmpty().ifBlank { "HTTP ${response.code}" } }
            // With no body, the method returns without writing anything to sink.
            val body = response.body ?: return
            // contentLength is -1 when the size is unknown, and then progress is never called.
            val total = body.contentLength()
            var done = 0L
            val buffer = ByteArray(64 * 1024)
            body.byteStream().use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    sink.write(buffer, 0, read)
                    done += read
                    // With total 200000 and done 65536, this reports 6553600 / 200000 = 32.
                    if (total > 0) progress((done * 100 / total).toInt())
                }
            }
        }
    }

    /** Envia uma fotografia JPEG sem convertê-la em base64. */
    fun postMultipart(path: String, photo: ByteArray): JSONObject {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("photo", "passage.jpg", photo.toRequestBody("image/jpeg".toMediaType()))
            .build()
        val request = Request.Builder()
            .url("$hub$path")
            .header("Authorization", "Bearer ${prefs.getString("token", "")}")
            .post(body)
            .build()
        http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            check(response.isSuccessful) { raw.ifBlank { "HTTP ${response.code}" } }
            // A blank success body becomes an empty JSONObject rather than a parse error.
            return if (raw.isBlank()) JSONObject() else JSONObject(raw)
        }
    }

    /** Envia várias capturas JPEG, com campos adicionais, num único pedido multipart. */
    fun postPhotos(
        path: String,
        photos: List<ByteArray>,
        fields: Map<String, String> = emptyMap(),
        timeoutMs: Long = 20_000,
    ): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Text fields come before the photos, and every photo is sent under "photos" as
        // face-0.jpg, face-1.jpg and so on, in list order.
        fields.forEach { (name, value) -> body.addFormDataPart(name, value) }
        photos.forEachIndexed { index, bytes ->
            body.addFormDataPart(
                "photos",
                "face-$index.jpg",
                bytes.toRequestBody("image/jpeg".toMediaType()),
            )
        }
        val request = Request.Builder()
            .url("$hub$path")
            .header("Authorization", "Bearer ${prefs.getString("token", "")}")
            .post(body.build())
            .build()
        // A client is built for each call so that timeoutMs bounds the whole upload.
        val client = http.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            check(response.isSuccessful) { raw.ifBlank { "HTTP ${response.code}" } }
            return if (raw.isBlank()) JSONObject() else JSONObject(raw)
        }
    }

    /**
     * Hours become milliseconds: the default of 12 gives 43,200,000.
     */
    fun pausePassages(hours: Long = 12) = quietPassages(hours * 3_600_000)

    fun quietPassages(millis: Long) {
        val requested = System.currentTimeMillis() + millis
        // The deadline only moves later. If it is already an hour away, quietPassages(600000)
        // changes nothing.
        if (requested > prefs.getLong("passageQuietUntil", 0L)) {
            prefs.edit().putLong("passageQuietUntil", requested).apply()
        }
    }

    /**
     * With no stored deadline the default is 0, so this is false.
     */
    fun passagesPaused(): Boolean = System.currentTimeMillis() < prefs.getLong("passageQuietUntil", 0L)

    /** Remove a pausa quando ainda faltam mais de três minutos para terminar. */
    fun releaseLongPassagePause() {
        val until = prefs.getLong("passageQuietUntil", 0L)
        // With 10 minutes left the pause is removed. With 2 minutes left it stays and ends on its
        // own.
        if (until - System.currentTimeMillis() > 180_000) {
            prefs.edit().remove("passageQuietUntil").apply()
        }
    }

    fun post(
        path: String,
        body: JSONObject,
        auth: Boolean,
        timeoutMs: Long = 20_000,
    ): JSONObject {
        val builder = Request.Builder()
            .url("$hub$path")
            .post(body.toString().toRequestBody(json))
        if (auth) {
            builder.header("Authorization", "Bearer ${prefs.getString("token", "")}")
        }
        // The default of 20 000 reuses the shared client. Any other value builds a derived client
        // with that call timeout.
        val client = if (timeoutMs == 20_000L) http else
            http.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
        client.newCall(builder.build()).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            check(response.isSuccessful) { raw.ifBlank { "HTTP ${response.code}" } }
            // Errors and blank bodies are handled the same way as in the multipart helpers.
            return if (raw.isBlank()) JSONObject() else JSONObject(raw)
        }
    }

    /** Decifra um envelope ECDH + AES-GCM dirigido à chave privada do dispositivo. */
    fun unseal(sealed: JSONObject): String {
        val ephemeralPublicKey = sealed.getString("ephemeralPublicKey")
        val sharedSecret = sharedSecret(ephemeralPublicKey)
        // Hashing the raw ECDH secret with SHA-256 gives a 32-byte key, so the cipher runs as
        // AES-256.
        val aesKey = MessageDigest.getInstance("SHA-256").digest(sharedSecret)
        val iv = Base64.decode(sealed.getString("iv"), Base64.NO_WRAP)
        val ciphertext = Base64.decode(sealed.getString("ciphertext"), Base64.NO_WRAP)
        val tag = Base64.decode(sealed.getString("tag"), Base64.NO_WRAP)
        // Java's GCM decryption expects the 128-bit tag after the ciphertext, hence the
        // concatenation. A tag mismatch makes doFinal throw AEADBadTagException.
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
            // String(ByteArray) uses the platform default charset, which is UTF-8 on Android.
            String(doFinal(ciphertext + tag))
        }
    }

    private fun sharedSecret(ephemeralPublicKey: String): ByteArray {
        // Rebuilds the private key from the base64 PKCS#8 bytes stored by ensureIdentity.
        val private = KeyFactory.getInstance("EC").generatePrivate(
            PKCS8EncodedKeySpec(Base64.decode(prefs.getString("privateKey", ""), Base64.NO_WRAP))
        )
        // The ephemeral key must be base64 of its X.509 DER encoding, without the PEM header
        // lines.
        val public = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64.decode(ephemeralPublicKey, Base64.NO_WRAP))
        )
        return KeyAgreement.getInstance("ECDH").run {
            init(private)
            doPhase(public, true)
            generateSecret()
        }
    }

    private fun pem(label: String, encoded: ByteArray): String {
        // Splits the base64 text into 64-character lines between the BEGIN and END markers, in the
        // standard PEM layout.
        val body = Base64.encodeToString(encoded, Base64.NO_WRAP).chunked(64).joinToString("\n")
        return "-----BEGIN $label-----\n$body\n-----END $label-----\n"
    }
}
