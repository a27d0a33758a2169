/*
 * Reads the encrypted asset FaceAI.model, decrypts it with AES-GCM using a key and nonce returned
 * by FaceAIModelInterface.releaseAIModel, and wraps the plaintext in a TensorFlow Lite
 * Interpreter. Each call repeats the whole read and decrypt.
 */
package app.model

import android.content.Context
import com.ndk.face.FaceAIModelInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.tensorflow.lite.Interpreter

/**
 *
 * 得到 tflite 模型的加载器
 *
 * @param context 应用程序上下文
 * @return tflite 加载结果
 */
class EncryptedModelLoader(val context: Context) {
    fun loadInterpreter(): Interpreter {
        //  密钥
        val secretKey =
            FaceAIModelInterface.releaseAIModel("6869ea62b0951d9b4ec48a83110717d369a86f4acd3365211f19eb7306c2528d").toByteArray()
        //  获取向量
        val initVector = FaceAIModelInterface.releaseAIModel("40c9342cf9dd8260cc2ce28f2a4cbd68").toByteArray()

        // 从 assets 读取加密模型文件
        val inputStream = context.assets.open("FaceAI.model")
        val encryptedBytes = inputStream.readBytes()
        inputStream.close()

        // 解密模型文件
        val spec = GCMParameterSpec(128, initVector)
        val secretKeySpec = SecretKeySpec(secretKey, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, spec)
        // doFinal checks the 128-bit GCM tag and throws if the key, nonce or file bytes do not
        // match, so no Interpreter is built from altered data.
        val decryptedBytes = cipher.doFinal(encryptedBytes)

        // 创建 Interpreter 实例
        val tfliteModel = ByteBuffer.allocateDirect(decryptedBytes.size).apply {
            order(ByteOrder.nativeOrder())
            put(decryptedBytes)
            rewind()
        }

        return Interpreter(tfliteModel)
    }
}
