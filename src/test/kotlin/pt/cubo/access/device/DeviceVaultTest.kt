/*
 * Tests DeviceSession's key pair, sealed envelopes and pairing poll, and FingerVault's storage,
 * under Robolectric with FakeAndroidKeyStore installed before each test.
 */
package pt.cubo.access.device

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.cubo.access.stubs.FakeAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class DeviceVaultTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before fun keystore() {
        FakeAndroidKeyStore.install()
    }

    @Test fun unsealOpensEnvelopeSealedToDeviceKeyAndRefusesTamperedTag() {
        val session = DeviceSession(context)
        session.ensureIdentity()
        // Opens the same encrypted file, cubo-device, with the same schemes, to read the publicKey
        // that ensureIdentity stored as PEM.
        val prefs = EncryptedSharedPreferences.create(
            context, "cubo-device",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        // Drops the PEM header, footer and whitespace, leaving the Base64 of the X.509 key.
        val der = Base64.getDecoder().decode(prefs.getString("publicKey", null)!!.replace(Regex("-----[^-]+-----|\\s"), ""))
        val device = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        val ephemeral = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // Seals the way unseal expects: ECDH between a fresh P-256 key and the device key, SHA-256
        // of the shared secret as the AES key, then AES-GCM with a 12-byte IV and a 128-bit tag.
        val secret = KeyAgreement.getInstance("ECDH").run { init(ephemeral.private); doPhase(device, true); generateSecret() }
        val iv = ByteArray(12) { it.toByte() }
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES"), GCMParameterSpec(128, iv))
            doFinal("""{"token":"t-42"}""".toByteArray())
        }
        val b64 = Base64.getEncoder()
        // The JCA GCM output ends with the 16-byte tag, so ciphertext and tag are split into their
        // own fields.
        val tag = sealed.copyOfRange(sealed.size - 16, sealed.size)
        fun envelope() = JSONObject()
            .put("ephemeralPublicKey", b64.encodeToString(ephemeral.public.encoded))
            .put("iv", b64.encodeToString(iv))
            .put("ciphertext", b64.encodeToString(sealed.copyOf(sealed.size - 16)))
            .put("tag", b64.encodeToString(tag))
        assertEquals("""{"token":"t-42"}""", session.unseal(envelope()))
        // Flipping one bit of the tag must make unseal throw instead of returning data.
        tag[0] = (tag[0].toInt() xor 1).toByte()
        assertThrows(GeneralSecurityException::class.java) { session.unseal(envelope()) }
    }

    @Test fun pollKeepsTheCodeWhileTheHubAnswersANullToken() = MockWebServer().use { server ->
        server.enqueue(MockResponse().setBody("""{"deviceToken":null}"""))
        // Points the session at a MockWebServer that answers one poll with a null deviceToken.
        System.setProperty("cubo.hub", server.url("/").toString().trimEnd('/'))
        val session = DeviceSession(context)
        val code = session.ensureIdentity()
        // The null token leaves the device unpaired, and ensureIdentity then returns the same code
        // rather than a new one.
        assertEquals(false, session.poll())
        assertEquals(false, session.paired)
        assertEquals(code, session.ensureIdentity())
    }

    @Test fun fingerVaultOverwritesByIdAndIgnoresBlankIds() {
        FingerVault(context).apply {
            // A later save for id 7 replaces its name, the blank id is never listed, and a new
            // FingerVault reads what the first one wrote.
            save("7", "Ana")
            save("9", "Rui")
            save("7", "Ana Sousa")
            save(" ", "Ninguém")
        }
        assertEquals(setOf("7" to "Ana Sousa", "9" to "Rui"), FingerVault(context).people().toSet())
    }
}
