/*
 * Computes a lowercase hex SHA-256 signature over a salt followed by the product id, facility
 * code, secret key, identifier and timestamp, joined in that order.
 */
package com.dortavel.ipcbutlercommon.common;

import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.StrUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 加盐 SHA-256 签名
 */
public final class SaltedSHA256Util {

    private SaltedSHA256Util() {
    }

    /**
     * 签名 = hex(SHA-256(盐 + 产品id + 设备编码 + 密钥 + 令牌/设备标识 + 时间戳))
     */
    public static String generateSign(String productId, String facilityCode, String secretKey, String salt,
                                      String identifier, long timestamp) throws NoSuchAlgorithmException {
        // SHA-256 is an algorithm every Java platform must provide, so the declared exception is
        // not expected in practice.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The salt is fed first, so the digest equals hashing salt plus content as one string.
        // Null parts become empty, so a null field and an empty field give the same signature.
        digest.update(StrUtil.nullToEmpty(salt).getBytes(StandardCharsets.UTF_8));
        // Fields are joined with no separators and the timestamp is appended in decimal; for
        // example, product p1, code c1, key k, identifier i and timestamp 5 give "p1c1ki5".
        String content = StrUtil.nullToEmpty(productId) + StrUtil.nullToEmpty(facilityCode)
                + StrUtil.nullToEmpty(secretKey) + StrUtil.nullToEmpty(identifier) + timestamp;
        return HexUtil.encodeHexStr(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
    }
}
