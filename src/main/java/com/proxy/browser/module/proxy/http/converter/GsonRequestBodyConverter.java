/*
 * Builds the request body for each @Body argument. The value is cast to String, passed through
 * Liba.encode when the DefaultRequestClient singleton reports encryption, and sent as text/plain
 * in UTF-8.
 */
package com.proxy.browser.module.proxy.http.converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.mm.liba.Liba;
import com.proxy.browser.module.proxy.http.request.DefaultRequestClient;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Converter;

/**
 * 序列化 "投递"请求源型转换器
 */
public final class GsonRequestBodyConverter<T> implements Converter {
    private static final MediaType mediaType = MediaType.parse("text/plain; charset=UTF-8");
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    public GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public Object convert(Object value) throws IOException {
        return toRequestBody((T) value);
    }

    public RequestBody toRequestBody(T value) {
        DefaultRequestClient client = DefaultRequestClient.getInstance();
        String json = (String) value;
        // This check always reads the DefaultRequestClient singleton, so the first body conversion
        // may be what constructs it.
        if (client.isEncrypted()) {
            json = Liba.encode(json);
            return RequestBody.create(mediaType, json);
        } else {
            return RequestBody.create(mediaType, json);
        }
    }
}
