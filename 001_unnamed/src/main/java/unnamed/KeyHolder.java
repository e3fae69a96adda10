/*
 * Loads or creates this device's ADB key pair and formats its public half for adbd. The
 * constructor first tries to decrypt the stored private key with the Keystore AES key from
 * secretKey. If that fails for any reason, it generates a new pair and stores it. The static block
 * fills PREFIX once, and encodedPublicKey then reads the key pair and name that the constructor
 * set.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * This device's ADB identity: an RSA-2048 key made once and kept in "local_adb_identity", its
 * private part encrypted with an AndroidKeyStore AES/GCM key that never leaves the device.
 */
public final class KeyHolder {
    /** PKCS#1 v1.5 type-1 padding and the SHA-1 DigestInfo, put before the 20-byte AUTH token. */
    public static final byte[] PREFIX = new byte[236];
    public final KeyPair keyPair;
    public final String name;

    static {
        // Layout: byte 0 is 0, byte 1 is 1, bytes 2 to 219 are 0xFF, byte 220 is a 0 separator,
        // and the 15 DigestInfo bytes fill 221 to 235; 236 plus the 20-byte token gives 256 bytes,
        // the size of a 2048-bit modulus.
        Arrays.fill(PREFIX, 2, 220, (byte) -1);
        PREFIX[1] = 1;
        byte[] digestInfo = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
        System.arraycopy(digestInfo, 0, PREFIX, 221, digestInfo.length);
    }

    public KeyHolder(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("local_adb_identity", Context.MODE_PRIVATE);
        // The " name" suffix that encodedPublicKey appends after the base64 key.
        name = context.getPackageName() + "@" + Build.DEVICE;
        SecretKey secret = secretKey();
        KeyPair stored = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Missing entries, bad base64, or a GCM tag mismatch when the Keystore key has been
            // replaced all throw here or in doFinal, and the catch leaves stored null.
            cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
            byte[] privateKey = cipher.doFinal(Base64.decode(prefs.getString("private_key", ""), Base64.NO_WRAP));
            KeyFactory factory = KeyFactory.getInstance("RSA");
            stored = new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Base64.decode(prefs.getString("public_key", ""), Base64.NO_WRAP))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
        } catch (Exception missingOrUnreadable) {
            // No key yet, or the Keystore key that sealed it is gone: a new identity is made.
        }
        if (stored == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            stored = generator.generateKeyPair();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider picks one; cipher.getIV below reads it back so the
            // decrypt path can rebuild the same GCMParameterSpec.
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            byte[] sealed = cipher.doFinal(stored.getPrivate().getEncoded());
            // commit writes synchronously, so the new identity is on disk before the constructor
            // returns.
            prefs.edit().putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putString("private_key", Base64.encodeToString(sealed, Base64.NO_WRAP))
                    .putString("public_key", Base64.encodeToString(stored.getPublic().getEncoded(), Base64.NO_WRAP)).commit();
        }
        keyPair = stored;
    }

    /**
     * Returns the existing Keystore entry when it is a SecretKey and otherwise creates an AES/GCM
     * key under the same alias. load(null) must run before getKey can be called.
     */
    private static SecretKey secretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey("local_adb_identity", null);
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("local_adb_identity", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * adbd's RSA public key format (length in words, n0inv, modulus and R^2 as little-endian 32-bit
     * words, exponent), base64, then " user@host" and a NUL.
     */
    public final byte[] encodedPublicKey() {
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        BigInteger modulus = publicKey.getModulus();
        // Here word is 2^32. n0inv is -(n^-1) mod 2^32, written as 2^32 minus the inverse of the
        // low modulus word.
        BigInteger word = BigInteger.ONE.shiftLeft(32);
        // The 524-byte size holds the word count (4), n0inv (4), the modulus (256), R^2 (256) and
        // the exponent (4).
        ByteBuffer out = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(64).putInt(word.subtract(modulus.mod(word).modInverse(word)).intValue());
        putWords(out, modulus);
        // R is 2^2048, which is 64 words of 32 bits, so R^2 mod n is 2^4096 mod n.
        putWords(out, BigInteger.ONE.shiftLeft(4096).mod(modulus));
        out.putInt(publicKey.getPublicExponent().intValue());
        return (Base64.encodeToString(out.array(), Base64.NO_WRAP) + " " + name + "\0").getBytes(StandardCharsets.UTF_8);
    }

    private static void putWords(ByteBuffer out, BigInteger value) {
        // Writes the least significant word first, and intValue keeps only the low 32 bits of each
        // shifted value.
        for (int i = 0; i < 64; i++) {
            out.putInt(value.shiftRight(32 * i).intValue());
        }
    }
}
