/*
 * Turns a whole response body into T by running the full body text through Liba.decode and parsing
 * the result with the adapter for T. Unlike the result converter, it has no ret check and no
 * envelope handling, so the decoded text must already be the JSON of T. The body is closed in the
 * finally block whether or not parsing succeeds.
 */
package com.proxy.browser.module.proxy.http.converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.mm.liba.Liba;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Converter;

/**
 * 反序列化响应数据转换器（先整体解码）
 *
 * @param <T> 目标类型
 */
public final class DecodingGsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private static final Charset utf8 = Charset.forName("UTF-8");
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    public DecodingGsonResponseBodyConverter(final Gson gson, final TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(final ResponseBody value) throws IOException {
        final String json = Liba.decode(value.string());
        final MediaType contentType = value.contentType();

        // The decoded string is turned back into bytes with the platform default charset, then
        // read in the body's declared charset, which is UTF-8 when the body declares none.
        final Charset charset = contentType != null ? contentType.charset(utf8) : utf8;
        final InputStream inputStream = new ByteArrayInputStream(json.getBytes());
        final Reader reader = new InputStreamReader(inputStream, charset);
        final JsonReader jsonReader = gson.newJsonReader(reader);
        try {
            return adapter.read(jsonReader);
        } finally {
            value.close();
        }
    }
}
