/*
 * Decrypts response payloads through Util and checks whether text parses as a JSON object. The
 * result comes back as a (valid, object) pair, so callers need no try block.
 */
package com.norvomex.remote;

import android.util.Pair;

import com.norvomex.base.App;
import com.norvomex.base.util.Util;

import org.json.JSONObject;

public class EncryptUtil {

    private EncryptUtil() {
    }

    /**
     * 解密
     *
     * @param data 密文
     * @return 解密后的字符串
     */
    public static String decrypt(String data) {
        return Util.decodeParams(App.getInstance(), data);
    }

    /**
     * 检查格式
     *
     * @param data 字符串数据
     * @return 格式是否正确
     */
    public static Pair<Boolean, JSONObject> isValidJson(String data) {
        // A null input and any parse exception both give (false, null); the object is non-null
        // only when first is true.
        try {
            if (data == null) {
                return new Pair<>(false, null);
            }
            JSONObject jsonObject = new JSONObject(data);
            return new Pair<>(true, jsonObject);
        } catch (Exception e) {
        }
        return new Pair<>(false, null);
    }
}
