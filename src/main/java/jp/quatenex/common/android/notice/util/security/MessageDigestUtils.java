/*
 * Computes MD5 or SHA-256 digests of a byte value, optionally combined with a salt, and returns
 * them as hex text. Every public method forwards to getHashInternal, passing hashSelf false with a
 * null salt for unsalted hashes and hashSelf true with the caller's salt for salted ones. String
 * inputs are converted to bytes with the platform default charset, so the same text can hash
 * differently where that default differs.
 */
package jp.quatenex.common.android.notice.util.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import jp.quatenex.common.android.notice.util.codec.ByteUtils;

/**
 * MessageDigestを計算する際のユーティリティを提供するクラスです。
 */
public class MessageDigestUtils {
    
    //メッセージダイジェストのアルゴリズム名
    private static final String MESSAGE_DIGEST_ALGORITHM_MD5 = "MD5";
    private static final String MESSAGE_DIGEST_ALGORITHM_SHA256 = "SHA-256";
    
    private MessageDigestUtils() {
    }
    
    public static String getMD5Hash(final String str) throws NullPointerException {
        // A null str throws here from getBytes, before the null check inside getHashInternal is
        // reached.
        return getHashInternal(MESSAGE_DIGEST_ALGORITHM_MD5, str.getBytes(), null, false);
    }
    
    public static String getMD5HashWithSalt(final String str, final byte[] salt) {
        return getHashInternal(MESSAGE_DIGEST_ALGORITHM_MD5, str.getBytes(), salt, true);
    }
    
    public static String getMD5Hash(final byte[] strBytes) {
        return getHashInternal(MESSAGE_DIGEST_ALGORITHM_MD5, strBytes, null, false);
    }
    
    public static String getMD5HashWithSalt(final byte[] strBytes, final byte[] salt) {
        return getHashInternal(MESSAGE_DIGEST_ALGORITHM_MD5, strBytes, salt, true);
    }
    
    public static String getSHA256HashWithSalt(final byte[] strBytes, final byte[] salt) {
        return getHashInternal(MESSAGE_DIGEST_ALGORITHM_SHA256, strBytes, salt, true);
    }
    
    /**
     * ハッシュ値を取得する。
     * <p/>
     * 値が文字列の場合は{@code strBytes == str.getBytes()}とし、
     * 正しいハッシュ値を生成する。
     *
     * @param algorithm {@link MessageDigest#getInstance(String)}の引数である、アルゴリズム
     * @param strBytes  ハッシュ化する値のバイト配列
     * @param salt      ソルト
     * @param hashSelf  値のバイト配列をソルトより先に入力するか
     * @return ハッシュ値
     */
    private static String getHashInternal(final String algorithm, final byte[] strBytes, final byte[] salt, final boolean hashSelf) {
        Objects.requireNonNull(strBytes, "str is null");
        
        try {
            MessageDigest algo = MessageDigest.getInstance(algorithm);
            
            // With hashSelf the digest input is the value then the salt; for example, value {1}
            // and salt {2} hash the bytes {1, 2}.
            if(hashSelf) {
                algo.update(strBytes);
            }
            if (salt != null) {
                algo.update(salt);
            }
            
            // Without hashSelf the value is fed in by digest itself, after any salt already added.
            byte[] hash = hashSelf ? algo.digest() : algo.digest(strBytes);
            
            return ByteUtils.bytesToHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // 到達できないコード
            return "";
        }
    }
}
