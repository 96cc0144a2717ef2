/*
 * Encrypts and decrypts text with AES/CBC/PKCS5 padding and carries the ciphertext as Base64. The
 * string methods turn the user key into 16 bytes and call the byte methods. Each byte method
 * builds a new Cipher with the same constant IV, so decrypt reverses encrypt only when both use
 * the same user key.
 */
package p.ui

import android.util.Base64
import p.common.LogDog
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESEncryptor {
    private const val TAG = "AESEncryptor"

    /**
     * Its 16 UTF-8 bytes give the IV the length of one AES block.
     */
    private const val _initVector = "RandomInitVector"

    /**
     * copyOf(16) truncates or zero-pads the UTF-8 bytes to an AES-128 key; e.g. "abc" becomes its
     * 3 bytes followed by 13 zeros.
     */
    private fun getAesKey(userKey: String): ByteArray {
        return userKey.toByteArray(Charsets.UTF_8).copyOf(16)
    }

    fun encrypt(text:String, userKey:String): String {
        LogDog.i(TAG, "encrypt")

        val encrypted = encryptBytes(text.toByteArray(Charsets.UTF_8), getAesKey(userKey))
        return Base64.encodeToString(encrypted, Base64.DEFAULT)
    }

    fun encryptBytes(source: ByteArray, aesKey: ByteArray): ByteArray {
        val iv = IvParameterSpec(_initVector.toByteArray(Charsets.UTF_8))
        val skeySpec = SecretKeySpec(aesKey, "AES")

        val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv)

        return cipher.doFinal(source)
    }

    fun decrypt(text:String, userKey:String): String {
        LogDog.i(TAG, "decrypt")

        val bytes = Base64.decode(text, Base64.DEFAULT)

        val decrypted = decryptBytes(bytes, getAesKey(userKey))

        return decrypted.toString(Charsets.UTF_8)
    }

    fun decryptBytes(bytes: ByteArray, aesKey: ByteArray): ByteArray {
        val iv = IvParameterSpec(_initVector.toByteArray(Charsets.UTF_8))
        val skeySpec = SecretKeySpec(aesKey, "AES")

        val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv)
       return cipher.doFinal(bytes)
    }
}
