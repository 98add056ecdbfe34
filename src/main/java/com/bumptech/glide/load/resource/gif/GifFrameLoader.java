package com.bumptech.glide.load.resource.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Loads frames one at a time and hands each to the callback when its due time comes. All steps run
 * through the handler.
 */
class GifFrameLoader {

    private final com.bumptech.glide.gifdecoder.GifDecoder gifDecoder;
    private final GifFrameLoader.FrameCallback callback;
    private final Handler handler;
    private com.bumptech.glide.GenericRequestBuilder<com.bumptech.glide.gifdecoder.GifDecoder, com.bumptech.glide.gifdecoder.GifDecoder, Bitmap, Bitmap> requestBuilder;
    private boolean isRunning;
    private boolean isLoadPending;
    private boolean isCleared;
    private DelayTarget current;


    GifFrameLoader(GifFrameLoader.FrameCallback callback, com.bumptech.glide.gifdecoder.GifDecoder decoder, Handler handler,
                  com.bumptech.glide.GenericRequestBuilder<com.bumptech.glide.gifdecoder.GifDecoder, com.bumptech.glide.gifdecoder.GifDecoder, Bitmap, Bitmap> requestBuilder) {
        this.isRunning = false;
        this.isLoadPending = false;
        // Without a supplied handler, frames are delivered and released on the main thread through
        // FrameLoaderCallback.
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper(), new FrameLoaderCallback());

        this.callback = callback;
        this.gifDecoder = decoder;
        this.requestBuilder = requestBuilder;
    }

    public GifFrameLoader(Context context, GifFrameLoader.FrameCallback callback, com.bumptech.glide.gifdecoder.GifDecoder decoder, int width, int height) {
        this(callback, decoder, null,
                getRequestBuilder(context, decoder, width, height,
                        com.bumptech.glide.Glide.get(context).getBitmapPool()));
    }

    public void setFrameTransformation(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        if (transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            // Each call replaces the builder with one holding only this transformation.
            this.requestBuilder = this.requestBuilder.transform(new com.bumptech.glide.load.Transformation[]{transformation});
        }
    }

    /**
     * Starting clears isCleared, so arriving frames are kept instead of released. Repeated calls while
     * running do nothing.
     */
    public void start() {
        if (!this.isRunning) {
            this.isRunning = true;
            this.isCleared = false;
            this.loadNextFrame();
        }
    }

    /**
     * Only stops further scheduling. A load already in flight still arrives.
     */
    public void stop() {
        this.isRunning = false;
    }

    /**
     * Drops the current frame target. isCleared sends any frame that arrives later straight to release,
     * which is message 2.
     */
    public void clear() {
        this.stop();
        if (this.current != null) {
            com.bumptech.glide.Glide.clear(this.current);
            this.current = null;
        }
        this.isCleared = true;
    }

    public Bitmap getCurrentFrame() {
        return this.current != null ? this.current.getResource() : null;
    }

    private void loadNextFrame() {
        // isLoadPending guards so at most one frame load is in flight.
        if (this.isRunning && !this.isLoadPending) {
            this.isLoadPending = true;
            this.gifDecoder.advance();
            // The value from gifDecoder.getNextDelay() is added as milliseconds. Uptime 10,000 plus 100 gives a due
            // time of 10,100.
            long targetTime = SystemClock.uptimeMillis() + this.gifDecoder.getNextDelay();
            DelayTarget next = new DelayTarget(this.handler, this.gifDecoder.getCurrentFrameIndex(), targetTime);
            // A fresh FrameSignature with a random UUID makes every frame request key differ, so no earlier
            // frame is reused.
            this.requestBuilder.signature(new GifFrameLoader.FrameSignature()).into(next);
        }
    }

    /**
     * Runs on the handler when a frame is due.
     */
    void onFrameReady(DelayTarget next) {
        if (this.isCleared) {
            this.handler.obtainMessage(2, next).sendToTarget();
        } else {
            // The previous frame is released only after the new one is current and the callback
            // has run.
            DelayTarget toRecycle = this.current;
            this.current = next;
            this.callback.onFrameReady(next.index);
            if (toRecycle != null) {
                this.handler.obtainMessage(2, toRecycle).sendToTarget();
            }

            // isLoadPending is cleared before loadNextFrame() so that the next load can be scheduled.
            this.isLoadPending = false;
            this.loadNextFrame();
        }
    }

    private static com.bumptech.glide.GenericRequestBuilder<com.bumptech.glide.gifdecoder.GifDecoder, com.bumptech.glide.gifdecoder.GifDecoder, Bitmap, Bitmap> getRequestBuilder(Context context,
                                                                                                                          com.bumptech.glide.gifdecoder.GifDecoder decoder, int width, int height, com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool) {
        GifFrameResourceDecoder frameLoader = new GifFrameResourceDecoder(bitmapPool);
        GifFrameModelLoader frameDataLoader = new GifFrameModelLoader();
        com.bumptech.glide.load.Encoder<com.bumptech.glide.gifdecoder.GifDecoder> signature = com.bumptech.glide.load.resource.NullEncoder.get();
        return com.bumptech.glide.Glide.with(context).using(frameDataLoader, com.bumptech.glide.gifdecoder.GifDecoder.class).load(decoder).as(Bitmap.class).sourceEncoder(signature).decoder(frameLoader).skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).override(width, height);
    }

    static class DelayTarget extends com.bumptech.glide.request.target.SimpleTarget<Bitmap> {
        private final Handler handler;
        private final int index;
        private final long targetTime;
        private Bitmap resource;

        public DelayTarget(Handler handler, int index, long targetTime) {
            this.handler = handler;
            this.index = index;
            this.targetTime = targetTime;
        }

        public Bitmap getResource() {
            return this.resource;
        }

        @Override
        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {
            // The bitmap is held, and delivery waits until the due time even if loading finished
            // early.
            this.resource = resource;
            Message msg = this.handler.obtainMessage(1, this);
            this.handler.sendMessageAtTime(msg, this.targetTime);
        }
    }

    static class FrameSignature implements com.bumptech.glide.load.Key {
        private final UUID uuid;

        public FrameSignature() {
            this(UUID.randomUUID());
        }

        FrameSignature(UUID uuid) {
            this.uuid = uuid;
        }

        /**
         * Equality and hash depend only on the UUID.
         */
        public boolean equals(Object o) {
            return o instanceof GifFrameLoader.FrameSignature && ((GifFrameLoader.FrameSignature) o).uuid.equals(this.uuid);
        }

        public int hashCode() {
            return this.uuid.hashCode();
        }

        public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    private class FrameLoaderCallback implements Handler.Callback {

        // what == 1: frame loaded, what == 2: frame to release
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                DelayTarget target = (DelayTarget) msg.obj;
                onFrameReady(target);
                return true;
            }
            if (msg.what == 2) {
                com.bumptech.glide.Glide.clear((DelayTarget) msg.obj);
            }
            return false;
        }
    }

    /**
     * Receives the index of each frame right after it becomes current.
     */
    public interface FrameCallback {
        void onFrameReady(int index);
    }
}
