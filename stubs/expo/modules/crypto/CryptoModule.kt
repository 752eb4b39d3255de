// Stand-in for expo-crypto, which runs only in the Expo runtime: a real string digest.
package expo.modules.crypto

import java.security.MessageDigest
import java.util.Base64
import unnamed.HashAlgorithm

/** The output encoding. */
enum class a { HEX, BASE64 }

class CryptoModule {
  fun digestStringAsync(algorithm: HashAlgorithm, data: String, encoding: a): String {
    val digest = MessageDigest.getInstance(algorithm.algorithmName).digest(data.toByteArray())
    return when (encoding) {
      a.HEX -> digest.joinToString("") { "%02x".format(it) }
      a.BASE64 -> Base64.getEncoder().encodeToString(digest)
    }
  }
}
