/*
 * Derives a fixed 16-byte AES key from a constant string and the device serial, then uses it to
 * turn strings into Base64 ciphertext and back. The public encrypt and decrypt each rebuild the
 * same key through keyGeneratorByCompal, so text encrypted on one device decrypts only where
 * Build.SERIAL is the same. They hand the bytes to the private AES helpers and report every
 * failure as an empty string.
 */
package com.mivarex.securview.common;

import android.os.Build;
import android.util.Base64;

import com.mivarex.securview.Log;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class IPCamCipher {

    private static final String TAG = "IPCamCipher";
    /**
     * AES key size in bits that the string methods pass on; keyGeneratorByCompal does not read its
     * keyLen argument and always returns 16 bytes.
     */
    private static final int keyLen = 128;

    /**
     * Deterministic, so repeated calls on one device give the same key, which the string
     * encrypt/decrypt pair relies on.
     */
    public static byte[] keyGeneratorByCompal(int keyLen) {

        byte[]  valuesDefault = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[]  key = new byte[16];
        String  appId = "world peace";
        // Worked example with a serial "ABCDEFGH": the tests below give "o" and then "e", because
        // 1 is not greater than 8 and 11 is not less than 8. The serial's second half is "EFGH",
        // so the salt becomes "rld peace" + "bryant" + "oe" + "EFGH".
        String  sid = Build.SERIAL;
        String  salt = new String("");
        byte[]  raw = null;

        //appId 第 1 個字元長度大於 sid 長度 -> "k"; 否則 -> "o"
        if( appId.substring(0, 1).length() > sid.length() )
        {
            salt = salt + "k";
        }
        else
        {
            salt = salt + "o";
        }

        //appId 長度小於 sid -> "b"; 否則 -> "e"
        if( appId.length() < sid.length() )
        {
            salt = salt + "b";
        }
        else
        {
            salt = salt + "e";
        }

        //appId 扣除頭 2 個字元, 加上固定值、salt 以及 sid 後半段
        salt = appId.substring(2) + "bryant" + salt + sid.substring(sid.length() >> 1);

        //salt 不超過 16 個字元時補上 "mvp"
        if( salt.length() > 16 )
        {
            for(int temp = 4; temp < 5; temp++)
            {
            }
        }
        else
        {
            salt = salt + "mvp";
        }


        try
        {
            // SHA-1 yields a 20-byte digest, enough to cover the 16 key bytes copied below.
            MessageDigest   md = MessageDigest.getInstance( "SHA-1" );
            md.reset();
            raw = md.digest( salt.getBytes(Charset.forName("UTF-8")) );
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }

        String test = Base64.encodeToString(raw, Base64.NO_WRAP);

        //依 appId 長度在編碼後的摘要後補上數字, 結果未使用
        int length = appId.length();
        if( length < 8 )
        {
            for(int i = 0; i < 8 ; i++)
            {
                test = test + (32 + i % 8);
            }
        }
        else if( length < 16 )
        {
            for(int i = 0; i < 16 ; i++)
            {
                test = test + (32 + i % 16);
            }
        }
        else if(  length < 24 )
        {
            for(int i = 0 ; i < 24 ; i++)
            {
                test = test + (32 + i % 24);
            }
        }
        else
        {
            for(int i = 0 ; i < 32 ; i++)
            {
                test = test + (32 + i % 32 );
            }
        }

        //取摘要前 16 個 byte 作為金鑰
        for(int i = 0; i < 16; i++)
        {
            // Keeps only the first 16 of the 20 digest bytes, the size AES-128 needs; this needs
            // the digest above to have succeeded so that raw is set.
            key[i] = raw[i];
        }

        return key;
    }

    /**
     * Returns a fresh random key of keyLen bits on each call, so it cannot stand in for the
     * derived key when decrypting earlier output.
     */
    public static byte[] keyGeneratorByDefault(int keyLen) throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(keyLen);

        return keyGenerator.generateKey().getEncoded();
    }

    private static byte[] encrypt(byte[] raw, byte[] skeyByte) throws
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        // Plain "AES" leaves mode and padding to the provider default, so decryption must request
        // the same transformation.
        Cipher cipher = Cipher.getInstance("AES");
        SecretKeySpec skeySpec = new SecretKeySpec(skeyByte, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(raw);
    }

    private static byte[] decrypt(byte[] rawEncrypted, byte[] skeyByte)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES");
        SecretKeySpec skeySpec = new SecretKeySpec(skeyByte, "AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(rawEncrypted);
    }

    /**
     * Returns an empty string on any failure, so callers cannot tell a failure from encrypting
     * empty text.
     */
    public static String encrypt(String rawData) {
        byte[] skeyByte = keyGeneratorByCompal(keyLen);
        byte[] rawDataToByte = rawData.getBytes(Charset.forName("UTF-8"));
        String encryptString = "";

        try {
            byte[] encryptedDataToByte = encrypt(rawDataToByte, skeyByte);
            // DEFAULT flags may insert line breaks; decrypt decodes with the same flags, which
            // accept them.
            encryptString = Base64.encodeToString(encryptedDataToByte, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "encrypt error");
            e.printStackTrace();
        }

        return encryptString;
    }

    /**
     * Returns an empty string both for malformed Base64 and for a failed decryption, such as a
     * ciphertext made under another device's key.
     */
    public static String decrypt(String encryptedData) {
        byte[] skeyByte = keyGeneratorByCompal(keyLen);
        byte[] encryptedDataToByte;
        String decryptString = "";

        try {
            encryptedDataToByte = Base64.decode(encryptedData.getBytes(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return decryptString;
        }

        try {
            byte[] decryptedDataToByte = decrypt(encryptedDataToByte, skeyByte);
            // Decodes with the platform default charset, while encrypt used UTF-8 when producing
            // the bytes.
            decryptString = new String(decryptedDataToByte);
        } catch (Exception e) {
            Log.e(TAG, "decrypt error");
            e.printStackTrace();
        }

        return decryptString;
    }
}
