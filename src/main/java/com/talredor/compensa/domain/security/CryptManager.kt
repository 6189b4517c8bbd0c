package com.talredor.compensa.domain.security

import android.content.Context
import android.util.Base64
import com.talredor.compensa.R
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts and decrypts with AES/CBC, reading the key from the raw resource on every call. Both
 * directions must use the same key, IV and Base64 flags to round-trip.
 */
class CryptManager(private val context: Context) {

    fun encrypt(text: String): String {
        // Read the key from the raw resource.
        val key = readKey()

        // Usar CBC por defecto
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // These bytes are both key and IV. An IV must be 16 bytes, so the resource text must be
        // exactly 16 bytes or init throws.
        val dataKey = key.toByteArray(charset("UTF-8"))

        // Encrypt the text; the key bytes are also used as IV
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(dataKey, "AES"), IvParameterSpec(dataKey))
        val encodedBytes = c.doFinal(text.toByteArray(charset("UTF-8")))
        // With no padding and no wrapping, 16 cipher bytes become 22 characters instead of 24.
        return Base64.encodeToString(encodedBytes, FLAGS)
    }

    /**
     * Corrupt Base64, a wrong key or bad padding all return an empty string instead of throwing.
     */
    fun decrypt(text: String): String {
        var decrypted = ""
        try {
            // Read the key from the raw resource.
            val key = readKey()
           // Usar CBC por defecto
            val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val dataKey = key.toByteArray(charset("UTF-8"))

            // Decrypt the data; the key bytes are also used as IV
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(dataKey, "AES"), IvParameterSpec(dataKey))
            val original = c.doFinal(Base64.decode(text, FLAGS))
            decrypted = String(original)
        } catch (ex: Exception) {
        }

        return decrypted
    }

    private fun readKey(): String {
        var key = ""
        try {
            val in_s = context.resources.openRawResource(R.raw.how_to)
            val b = ByteArray(in_s.available())
            in_s.read(b)
            // Every byte of the resource, including a trailing newline, ends up in the key.
            key = String(b)
        } catch (ex: Exception) {
        }
        return key
    }

    companion object {
        private val FLAGS = Base64.NO_PADDING or Base64.NO_WRAP
    }
}
