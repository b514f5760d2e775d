/*
 * Encrypts and decrypts short strings with an RSA key pair that the Android keystore holds under
 * one fixed alias, and keeps an audio key in private SharedPreferences through that encryption.
 * Each WsKeyStore constructor loads the keystore and then creates the pair if it is missing, so on
 * API 18 and above a key exists before EncryptText or DecryptText runs. Below API 23 the cipher
 * uses PKCS#1 padding; from API 23 the key is generated for OAEP with SHA-256 and the cipher uses
 * OAEP. Text must therefore be decrypted on the same side of that split as it was encrypted.
 * WsPreferences encrypts on save and decrypts on read, building a new WsKeyStore each time, and
 * getAudioKey creates a random key when none is stored.
 */
package com.lorvavo.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.lorvavo.android.WsAndroidApplication;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.security.auth.x500.X500Principal;

public class WsKeyStore {

    /**
     * Loaded by initKeyStore; every later lookup of the alias goes through it.
     */
    private KeyStore mKeyStore = null;
    private static final String TAG = "lorvavo";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String mAlias = "winscribepro";
    private static final String RSA_MODE1 = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String RSA_MODE2 = "RSA/ECB/PKCS1Padding";

    /**
     * Order matters: CreateKey calls IsKeyExist, which needs mKeyStore loaded first. Exceptions
     * from either step reach the caller.
     */
    public WsKeyStore() throws Exception {
        initKeyStore();
        CreateKey();
    }

    private void initKeyStore() throws Exception {
        mKeyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // A null parameter loads the AndroidKeyStore without an input stream or password.
        mKeyStore.load(null);
    }

    private void CreateKey() throws Exception {
        // Below API 18 no pair is made; getCertificate then yields null, and the resulting
        // exception makes EncryptText and DecryptText return their input unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return;

        if (IsKeyExist())
            return;
        // The self-signed certificate is valid from now until ten years later, and the serial
        // number and subject are fixed for the alias.
        Calendar cStart = new GregorianCalendar();
        Calendar cEnd = new GregorianCalendar();
        cEnd.add(Calendar.YEAR, 10);

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
        AlgorithmParameterSpec parameterSpec;
        // KeyPairGeneratorSpec is the builder for API 18 to 22. From API 23, KeyGenParameterSpec
        // limits the key to encryption and decryption with OAEP padding and a SHA-256 digest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            parameterSpec = new KeyPairGeneratorSpec.Builder(WsAndroidApplication.mContext).
                    setAlias(mAlias)
                    .setSubject(new X500Principal("CN=" + mAlias))
                    .setSerialNumber(BigInteger.valueOf(1337))
                    .setStartDate(cStart.getTime())
                    .setEndDate(cEnd.getTime())
                    .build();
        } else {
            parameterSpec = new KeyGenParameterSpec.Builder(mAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setCertificateSubject(new X500Principal("CN=" + mAlias))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setCertificateSerialNumber(BigInteger.valueOf(1337))
                    .setCertificateNotBefore(cStart.getTime())
                    .setCertificateNotAfter(cEnd.getTime())
                    .build();
        }
        kpg.initialize(parameterSpec);
        kpg.generateKeyPair();
    }

    /**
     * Any exception during getKey, such as from an unloaded keystore, reports false instead of
     * throwing.
     */
    public boolean IsKeyExist() {
        boolean bRet = false;
        try {
            PrivateKey privateKey = (PrivateKey) mKeyStore.getKey(mAlias, null);
            bRet = privateKey != null;
        } catch (Exception ex) {

        }
        return bRet;
    }

    /**
     * Encrypts with the public key of the stored certificate and returns Base64 text;
     * Base64.DEFAULT inserts line breaks in long output, which Base64.decode in DecryptText
     * accepts. On any failure it logs and returns strInput itself, so a failed call hands back the
     * plain text.
     */
    public String EncryptText(String strInput) {
        String strRet = "";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                PublicKey publicKey = mKeyStore.getCertificate(mAlias).getPublicKey();

                Cipher inputCipher = Cipher.getInstance(RSA_MODE2);
                inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

                byte[] encryptPW = inputCipher.doFinal(strInput.getBytes(StandardCharsets.UTF_8));
                strRet = Base64.encodeToString(encryptPW, Base64.DEFAULT);
            } else {
                PublicKey publicKey = mKeyStore.getCertificate(mAlias).getPublicKey();

                Cipher inputCipher = Cipher.getInstance(RSA_MODE1);
                // OAEP uses SHA-256 for the digest and SHA-1 for MGF1. DecryptText builds the same
                // spec, and the two must match or decryption fails.
                inputCipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT));

                byte[] encryptPW = inputCipher.doFinal(strInput.getBytes(StandardCharsets.UTF_8));
                strRet = Base64.encodeToString(encryptPW, Base64.DEFAULT);
            }
        }
        catch (Exception ex) {
            strRet = strInput;
            Log.i(TAG, ex.getMessage());
        }
        return strRet;
    }

    /**
     * Reverses EncryptText with the private key. Input that is not Base64, or that this key did
     * not encrypt, fails inside the try and comes back unchanged.
     */
    public String DecryptText (String strInput) {
        String strRet = "";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                PrivateKey privateKey = (PrivateKey) mKeyStore.getKey(mAlias, null);

                Cipher output = Cipher.getInstance(RSA_MODE2);
                output.init(Cipher.DECRYPT_MODE, privateKey);

                byte[] encryptText = Base64.decode(strInput, Base64.DEFAULT);
                byte[] decryptText = output.doFinal(encryptText);
                strRet = new String(decryptText, StandardCharsets.UTF_8);
            } else {
                PrivateKey privateKey = (PrivateKey) mKeyStore.getKey(mAlias, null);

                Cipher output = Cipher.getInstance(RSA_MODE1);
                output.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT));

                byte[] encryptText = Base64.decode(strInput, Base64.DEFAULT);
                byte[] decryptText = output.doFinal(encryptText);
                strRet = new String(decryptText, StandardCharsets.UTF_8);
            }
        }
        catch (Exception ex) {
            strRet = strInput;
            Log.i(TAG, ex.getMessage());
        }
        return strRet;
    }

    //audio key, created on first use
    public static String GetAudioKey(Context context) {
        WsPreferences preferences = new WsPreferences(context);
        return preferences.getAudioKey();
    }

    /**
     * Wraps the private preferences file, encrypting values on write and decrypting them on read
     * through a new WsKeyStore for each call.
     */
    public static class WsPreferences {
        private static final String mAudioKeyName = "wsaudioprokey";
        private static final String mPreferencesKeyName = "wsandroidpro";
        private final SharedPreferences sharedPreferences;

        public WsPreferences(Context context) {
            // Using the application context means the instance does not hold on to an Activity
            // that is passed in.
            sharedPreferences = context.getApplicationContext().getSharedPreferences(mPreferencesKeyName, Context.MODE_PRIVATE);
        }

        /**
         * If the WsKeyStore constructor throws, the value is stored unencrypted. A failure inside
         * EncryptText also stores the input as it is, because EncryptText returns strInput. commit
         * writes synchronously before returning.
         */
        private void saveData(String key, String value) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            try {
                WsKeyStore keyStore = new WsKeyStore();
                value = keyStore.EncryptText(value);
            } catch (Exception e) {

            }
            editor.putString(key, value);
            editor.commit();
        }

        /**
         * A missing or empty entry returns "" without touching the keystore. If the keystore
         * cannot be built, the stored value is returned as it is, as saveData then stores it.
         */
        private String getData(String key) {
            String strRet = "";
            if (sharedPreferences != null) {
                strRet = sharedPreferences.getString(key, "");

                if (strRet != null && strRet.length() >= 1) {
                    try {
                        WsKeyStore keyStore = new WsKeyStore();
                        // DecryptText also returns its input when decryption fails, so a
                        // clear-text entry comes back unchanged on this path as well.
                        strRet = keyStore.DecryptText(strRet);
                    } catch (Exception e) {
                        // Without the keystore saveData stores values in clear text. An empty
                        // result would make getAudioKey replace the audio key and lose the old one.
                    }
                }
            }
            return strRet;
        }

        /**
         * A missing or empty entry makes a new random UUID of 36 characters, which is stored and
         * then returned; later calls read the stored value back.
         */
        public String getAudioKey() {
            String str = getData(mAudioKeyName);
            if (str == null || str.length() < 1) {
                UUID uuid = UUID.randomUUID();
                str = uuid.toString();
                saveData(mAudioKeyName, str);
            }
            return str;
        }
    }
}
