/*
 * Groups thin wrappers over JCA and Android Base64: AES encryption and decryption with a
 * zero-padded key, Base64 coding, MD5 and SHA-1 digests and an Adler-32 checksum. Each call builds
 * a fresh Cipher, MessageDigest or Adler32, so no state is shared between calls. String overloads
 * convert with toByteArray(), which in Kotlin uses UTF-8, and forward to the ByteArray versions.
 * The Base64 encrypt only encodes, and the digests and checksum are one-way.
 */
package com.fenlenor.util

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 数据加密、编码与摘要相关
 */
object Security {

    object AES {
        private fun createSecretKey(password: ByteArray): SecretKeySpec {
            // 密码长度不是16的倍数时，用0补齐到16的倍数
            var bytes = password
            // Example: 10 bytes become 16, 20 become 32 and 40 become 48; AES accepts only 16, 24
            // or 32 byte keys, so a 48-byte result fails at cipher.init with InvalidKeyException.
            // An empty password passes unchanged, and SecretKeySpec rejects an empty key with
            // IllegalArgumentException.
            if (bytes.size % 16 != 0) {
                val okSize = (bytes.size / 16 + 1) * 16
                val okBytes = ByteArray(okSize).apply { for (i in 0.until(okSize)) { set(i, 0) } }
                System.arraycopy(bytes, 0, okBytes, 0, bytes.size)
                bytes = okBytes
            }

            return SecretKeySpec(bytes, "AES")
        }

        /**
         * AES 加密。
         *
         * @param [iv] 加密偏移量
         */
        @Throws(
            InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
            BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class
        )
        fun encrypt(bytes: ByteArray, password: ByteArray, iv: ByteArray? = null): ByteArray {
            var cipher: Cipher
            // A non-null, non-empty iv selects CBC with PKCS5 padding, which needs a 16-byte iv or
            // init throws InvalidAlgorithmParameterException; otherwise "AES" takes the provider's
            // default mode and padding. Decryption must use the same password and the same iv
            // choice.
            if (iv?.isNotEmpty() == true) {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.ENCRYPT_MODE, createSecretKey(password), IvParameterSpec(iv)) // 使用密钥初始化，设置为加密模式，
            } else {
                cipher = Cipher.getInstance("AES")
                cipher.init(Cipher.ENCRYPT_MODE, createSecretKey(password)) // 使用密钥初始化，设置为加密模式，
            }

            // With PKCS5 padding the output is a whole number of 16-byte blocks; e.g. 5 input
            // bytes give 16 and 16 give 32.
            return cipher.doFinal(bytes)
        }

        @Throws(
            InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
            BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class
        )
        /**
         * A null iv stays null and an empty string gives an empty array, so both take the no-iv
         * branch.
         */
        fun encrypt(bytes: ByteArray, password: String, iv: String? = null) =
            encrypt(bytes, password.toByteArray(), iv?.toByteArray())

        @Throws(
            InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
            BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class
        )
        fun encrypt(source: String, password: String, iv: String? = null) =
            encrypt(source.toByteArray(), password.toByteArray(), iv?.toByteArray())

        @Throws(
            InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
            BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class
        )
        fun decrypt(bytes: ByteArray, password: ByteArray, iv: ByteArray? = null): ByteArray {
            var cipher: Cipher
            if (iv?.isNotEmpty() == true) {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.DECRYPT_MODE, createSecretKey(password), IvParameterSpec(iv)) // 使用密钥初始化，设置为解密模式
            } else {
                cipher = Cipher.getInstance("AES")
                cipher.init(Cipher.DECRYPT_MODE, createSecretKey(password)) // 使用密钥初始化，设置为解密模式
            }

            // A wrong key or iv usually surfaces here as BadPaddingException, and input whose
            // length is not a multiple of 16 as IllegalBlockSizeException.
            return cipher.doFinal(bytes)
        }

        @Throws(
            InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
            BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class
        )
        fun decrypt(bytes: ByteArray, password: String, iv: String? = null) =
            decrypt(bytes, password.toByteArray(), iv?.toByteArray())
    }

    object Base64 {

        /**
         * NO_WRAP leaves out the line breaks that the DEFAULT flag inserts every 76 output
         * characters.
         */
        fun encrypt(bytes: ByteArray, flag: Int = android.util.Base64.NO_WRAP) =
            android.util.Base64.encodeToString(bytes, flag)

        fun encrypt(source: String, flag: Int = android.util.Base64.NO_WRAP) =
            encrypt(source.toByteArray(), flag)

        /**
         * Returns the decoded bytes; malformed input makes Base64.decode throw
         * IllegalArgumentException.
         */
        fun decrypt(source: String, flag: Int = android.util.Base64.NO_WRAP) =
            android.util.Base64.decode(source, flag)
    }

    object MD5 {
        fun encrypt(bytes: ByteArray) = with(java.security.MessageDigest.getInstance("MD5")) {
            // reset() on a fresh instance leaves no earlier input, so the digest depends only on
            // bytes.
            reset()
            update(bytes)
            digest() // 返回定长的hash值(16个字节)
        }

        fun encrypt(source: String) = encrypt(source.toByteArray())
    }

    object SHA1 {
        @Throws(NoSuchAlgorithmException::class)
        fun encrypt(bytes: ByteArray) =
            with(java.security.MessageDigest.getInstance("SHA-1")) {
                update(bytes)
                digest() // 返回定长的hash值(20个字节)
            }
    }

    object Adler32 {
        fun encrypt(bytes: ByteArray): Long {
            val adler32 = java.util.zip.Adler32()
            adler32.update(bytes)
            // The checksum covers this one array only, starts from 1 for empty input and lies in
            // the unsigned 32-bit range held in a Long.
            return adler32.value
        }
    }
}
