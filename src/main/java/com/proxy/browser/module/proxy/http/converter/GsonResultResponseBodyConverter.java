/*
 * Parses a ret/data envelope response into T, checking the status before the final parse. When the
 * DefaultRequestClient singleton reports encryption, the body is read as HttpEncryptedResponse,
 * and its data is passed through Liba.decode and spliced back into a plain envelope. Otherwise the
 * body is kept unchanged once the status passes. Any nonzero ret closes the body and throws
 * ApiException; otherwise the resulting text is parsed by the adapter for T.
 */
package com.proxy.browser.module.proxy.http.converter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.mm.liba.Liba;
import com.proxy.browser.module.proxy.http.bean.HttpEncryptedResponse;
import com.proxy.browser.module.proxy.http.bean.HttpResponse;
import com.proxy.browser.module.proxy.http.exception.ApiException;
import com.proxy.browser.module.proxy.http.request.DefaultRequestClient;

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
 * 反序列化 "投递"响应数据类型转换器
 *
 * @param <T> 目标类型
 */
public final class GsonResultResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private static final Charset utf8 = Charset.forName("UTF-8");
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    public GsonResultResponseBodyConverter(final Gson gson, final TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(final ResponseBody value) throws IOException {
        final String response = value.string();
        String json;
        final DefaultRequestClient client = DefaultRequestClient.getInstance();
        if (client.isEncrypted()) {
            final HttpEncryptedResponse result = gson.fromJson(response, HttpEncryptedResponse.class);
            // The body is closed here because the finally block below is never reached on this
            // path; the server's data string becomes the exception message.
            if (0 != result.ret) {
                value.close();
                throw new ApiException(result.ret, result.data);
            }
            final String encryptedData = result.data;
            if (!TextUtils.isEmpty(encryptedData)) {
                result.data = Liba.decode(encryptedData);
            }
            // Example: ret 0 with decoded data {"a":1} gives {"ret":0,"data":{"a":1}}. The decoded
            // text is inserted unquoted, so it must itself be JSON, and null data prints as the
            // literal null.
            json = "{\"ret\":" + result.ret + ",\"data\":" + result.data + "}";
        } else {
            final HttpResponse result = gson.fromJson(response, HttpResponse.class);
            if (0 != result.ret) {
                value.close();
                // The plain path keeps only the status; the message is always the fixed text
                // ApiException.
                throw new ApiException(result.ret, "ApiException");
            }
            json = response;
        }

        final MediaType contentType = value.contentType();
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
