/*
 * Retrofit converter factory that supplies Gson-based converters for both directions, all sharing
 * one Gson instance. For responses, the decodeResponses flag picks the converter: true gives
 * DecodingGsonResponseBodyConverter, which decodes the entire body, and false gives
 * GsonResultResponseBodyConverter, which checks the ret envelope first. Every request body goes
 * through GsonRequestBodyConverter, whatever its declared type.
 */
package com.proxy.browser.module.proxy.http.converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 序列化转换工厂类
 */
public class GsonConverterFactory extends Converter.Factory {
    /**
     * Gson转换工厂
     */
    private final Gson gson;
    /**
     * 响应数据是否整体解码
     */
    private final boolean decodeResponses;

    /**
     * 创建序列化转换工厂
     *
     * @param gson            Gson转换工厂
     * @param decodeResponses
     *            True: 响应数据整体解码
     * @return GsonConverterFactory
     */
    public static GsonConverterFactory create(final Gson gson, final boolean decodeResponses) {
        return new GsonConverterFactory(gson, decodeResponses);
    }

    public GsonConverterFactory(final Gson gson, final boolean decodeResponses) {
        // A null Gson fails here, at construction, rather than at the first conversion.
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        this.gson = gson;
        this.decodeResponses = decodeResponses;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(final Type type, final Annotation[] annotations, final Retrofit retrofit) {
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return decodeResponses ? new DecodingGsonResponseBodyConverter<>(gson, adapter)
                : new GsonResultResponseBodyConverter<>(gson, adapter);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(final Type type, final Annotation[] annotations, final Annotation[] methodAnnotations, final Retrofit retrofit) {
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        // That converter casts each body to String, so @Body parameters on services using this
        // factory must be String values, as they are in DefaultApiService.
        return new GsonRequestBodyConverter<>(gson, adapter);
    }
}
