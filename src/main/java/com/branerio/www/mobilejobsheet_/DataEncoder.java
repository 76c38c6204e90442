package com.branerio.www.mobilejobsheet_;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a job's '|'-joined upload row for a URL: URL-safe Base64 of its UTF-8 bytes, without
 * padding, so it holds none of the protocol's separators ('~', '|', '{').
 */
public class DataEncoder {

    public static String encode(String data) {
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
