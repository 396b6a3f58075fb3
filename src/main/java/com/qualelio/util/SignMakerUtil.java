/*
 * Helpers for request signing: appending the key to a string, hashing text to lowercase hex MD5,
 * and turning an object's non-empty fields into name=value pairs joined by &.
 */
package com.qualelio.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

public class SignMakerUtil {

    /**
     * 拼接签名原串
     *
     * @param text 原文字符串
     * @param key  加密串
     * @return
     */
    public String makeMd5Sign(String text, String key) {
        // Example: text "a=1&b=2" with key "K" gives "a=1&b=2&key=K".
        return text + "&" + "key=" + key;

    }

    public static String md5(String text) {
        // Null and empty text both give an empty string.
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, UTF-8 on Android.
            byte[] byteArray = messageDigest.digest(text.getBytes());
            StringBuilder md5StrBuff = new StringBuilder();
            for (byte b : byteArray) {
                // Masking turns signed bytes into 0..255 and the padding keeps two digits per
                // byte: -1 gives "ff", 10 gives "0a", for 32 characters in all.
                int hex = b & 0xFF;
                String hexString = Integer.toHexString(hex);
                if (hexString.length() == 1) {
                    hexString = '0' + hexString;
                }
                md5StrBuff.append(hexString);
            }
            return md5StrBuff.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String buildSignUri(Object order) {
        return buildSignUri(order, false);
    }

    public static String buildSignUri(Object order, boolean encode) {
        String signStr = "";
        try {
            // Only fields declared on the runtime class are read, not inherited ones, and the JVM
            // does not promise their order, so the pair order follows what reflection returns.
            Field[] declaredFields = order.getClass().getDeclaredFields();
            // Example: fields amount=100, note="" and paySign="x" yield just "amount=100".
            for (Field field : declaredFields) {
                // 过滤为空字段和不需要参与签名字段
                if (field.get(order) != null && !Objects.equals(field.get(order), "")
                        && !TextUtils.equals(field.getName(), "paySign")
                        && !TextUtils.equals(field.getName(), "serviceType")
                        && !TextUtils.equals(field.getName(), "gameId")) {
                    if (!signStr.equals("")) {
                        signStr += "&";
                    }
                    if (encode) {
                        signStr += field.getName() + "=" + URLEncoder.encode(field.get(order).toString(), "UTF8");
                    } else {
                        signStr += field.getName() + "=" + field.get(order).toString();
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // A field that cannot be read ends the loop here, and the pairs built so far are still
            // returned.
            e.printStackTrace();
            LogUtil.d("ORDER PARAMS STRING BUILD ILLEGAL ACCESS ERROR");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LogUtil.d("ORDER PARAMS STRING BUILD ENCODE ERROR");
        }

        return signStr;
    }
}
