/*
 * Keeps one ECDSA P-256 signing key pair in the Android Keystore under a fixed alias. create must
 * run before sign, because sign loads the private key by that same alias. sign signs the text
 * built by canonical, so a verifier that holds the returned public key can rebuild that text from
 * method, path, timestamp and body.
 */
package de.rl29.intercom

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Hardware-gebundene Geräteidentität: ECDSA-Schlüsselpaar im Android Keystore.
 */
object DeviceKey {
    private const val ALIAS = "rl29-intercom-device"

    /**
     * The AndroidKeyStore instance must be loaded, here with null, before its entries can be read
     * or changed.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /** Erzeugt ein neues Schlüsselpaar (überschreibt ein bestehendes) und liefert Public Key (Base64, X.509). */
    fun create(): String {
        val ks = keyStore()
        // Deleting first means each call starts a fresh key pair, so earlier public keys stop
        // matching new signatures.
        if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        gen.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        // The public key goes out as X.509 bytes in standard Base64, unlike the URL-safe
        // signature.
        return Base64.encodeToString(gen.generateKeyPair().public.encoded, Base64.NO_WRAP)
    }

    fun delete() { runCatching { keyStore().deleteEntry(ALIAS) } }

    fun exists(): Boolean = runCatching { keyStore().containsAlias(ALIAS) }.getOrDefault(false)

    /**
     * The cast throws when no entry exists for the alias.
     */
    private fun privateKey(): PrivateKey = keyStore().getKey(ALIAS, null) as PrivateKey

    /** Signiert METHOD\nPATH\nTS\nsha256(body-hex) (Base64url ohne Padding). */
    fun sign(method: String, path: String, tsMillis: Long, body: ByteArray): String {
        val canonical = canonical(method, path, tsMillis, body)
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(privateKey())
        sig.update(canonical.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(
            sig.sign(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
    }

    fun canonical(method: String, path: String, tsMillis: Long, body: ByteArray): String {
        // Two lowercase hex digits per byte give a 64-character hash, joined after method, path
        // and timestamp by newlines.
        val bodyHash = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return "$method\n$path\n$tsMillis\n$bodyHash"
    }
}
