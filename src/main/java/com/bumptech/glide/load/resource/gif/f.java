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
 * through handler c.
 */
class f {

    private final com.bumptech.glide.gifdecoder.GifDecoder b;
    private final f.b_2 a;
    private final Handler c;
    private com.bumptech.glide.GenericRequestBuilder<com.bumptech.glide.gifdecoder.GifDecoder, com.bumptech.glide.gifdecoder.GifDecoder, Bitmap, Bitmap> f_3;
    private boolean d;
    private boolean e;
    private boolean h;
    private a_2 g;


    f(f.b_2 callback, com.bumptech.glide.gifdecoder.GifDecoder decoder, Handler handler,
                  com.bumptech.glide.GenericRequestBuilder<com.bumptech.glide.gifdecoder.GifDecoder, com.bumptech.glide.gifdecoder.GifDecoder, Bitmap, Bitmap> requestBuilder) {
        this.d = false;
        this.e = false;
        // Without a supplied handler, frames are delivered and released on the main thread through
        // c_2.
        Handler h = handler != null ? handler : new Handler(Looper.getMainLooper(), new c_2());

        this.a = callback;
        this.b = decoder;
        this.c = h;
        this.f_3 = requestBuilder;
    }

    public f(Context context, f.b_2 callback, com.bumptech.glide.gifdecoder.GifDecoder decoder, int width, int height) {
        this(callback, decoder, null,
                a(context, decoder, width, height,
                        com.bumptech.glide.Glide.get(context).getBitmapPool()));
    }

    public void a(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        if (transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            // Each call replaces the builder with one holding only this transformation.
            this.f_3 = this.f_3.transform(new com.bumptech.glide.load.Transformation[]{transformation});
        }
    }

    /**
     * Starting clears h, so arriving frames are kept instead of released. Repeated calls while
     * running do nothing.
     */
    public void a() {
        if (!this.d) {
            this.d = true;
            this.h = false;
            this.e();
        }
    }

    /**
     * Only stops further scheduling. A load already in flight still arrives.
     */
    public void b() {
        this.d = false;
    }

    /**
     * Drops the current frame target. h sends any frame that arrives later straight to release,
     * which is message 2.
     */
    public void c() {
        this.b();
        if (this.g != null) {
            com.bumptech.glide.Glide.clear(this.g);
            this.g = null;
        }
        this.h = true;
    }

    public Bitmap d() {
        return this.g != null ? this.g.a() : null;
    }

    private void e() {
        // e guards so at most one frame load is in flight.
        if (this.d && !this.e) {
            this.e = true;
            this.b.advance();
            // The value from b.getNextDelay() is added as milliseconds. Uptime 10,000 plus 100 gives a due
            // time of 10,100.
            long targetTime = SystemClock.uptimeMillis() + this.b.getNextDelay();
            a_2 next = new a_2(this.c, this.b.getCurrentFrameIndex(), targetTime);
            // A fresh d_2 with a random UUID makes every frame request key differ, so no earlier
            // frame is reused.
            this.f_3.signature(new f.d_2()).into(next);
        }
    }

    /**
     * Runs on the handler when a frame is due.
     */
    void a(a_2 next) {
        if (this.h) {
            this.c.obtainMessage(2, next).sendToTarget();
        } else {
            // The previous frame is released only after the new one is current and the callback
            // has run.
            a_2 toRecycle = this.g;
            this.g = next;
            this.a.b(next.b);
            if (toRecycle != null) {
                this.c.obtainMessage(2, toRecycle).sendToTarget();
            }

            // e is cleared before e() so that the next load can be scheduled.
            this.e = false;
            this.e();
        }
    }

    private static com.bumptech.glide.GenericRequestBuilder<com.bumptech.glide.gifdecoder.GifDecoder, com.bumptech.glide.gifdecoder.GifDecoder, Bitmap, Bitmap> a(Context context,
                                                                                                                          com.bumptech.glide.gifdecoder.GifDecoder decoder, int width, int height, com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool) {
        GifFrameResourceDecoder frameLoader = new GifFrameResourceDecoder(bitmapPool);
        GifFrameModelLoader frameDataLoader = new GifFrameModelLoader();
        com.bumptech.glide.load.Encoder<com.bumptech.glide.gifdecoder.GifDecoder> signature = com.bumptech.glide.load.resource.NullEncoder.get();
        return com.bumptech.glide.Glide.with(context).using(frameDataLoader, com.bumptech.glide.gifdecoder.GifDecoder.class).load(decoder).as(Bitmap.class).sourceEncoder(signature).decoder(frameLoader).skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).override(width, height);
    }

    static class a_2 extends com.bumptech.glide.request.target.SimpleTarget<Bitmap> {
        private final Handler a;
        private final int b;
        private final long c;
        private Bitmap d;

        public a_2(Handler handler, int index, long targetTime) {
            this.a = handler;
            this.b = index;
            this.c = targetTime;
        }

        public Bitmap a() {
            return this.d;
        }

        @Override
        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {
            // The bitmap is held, and delivery waits until the due time even if loading finished
            // early.
            this.d = resource;
            Message msg = this.a.obtainMessage(1, this);
            this.a.sendMessageAtTime(msg, this.c);
        }
    }

    static class d_2 implements com.bumptech.glide.load.Key {
        private final UUID a;

        public d_2() {
            this(UUID.randomUUID());
        }

        d_2(UUID uuid) {
            this.a = uuid;
        }

        /**
         * Equality and hash depend only on the UUID.
         */
        public boolean equals(Object o) {
            return o instanceof f.d_2 && ((f.d_2) o).a.equals(this.a);
        }

        public int hashCode() {
            return this.a.hashCode();
        }

        public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    private class c_2 implements Handler.Callback {

        // what == 1: frame loaded, what == 2: frame to release
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                a_2 target = (a_2) msg.obj;
                a(target);
                return true;
            }
            if (msg.what == 2) {
                com.bumptech.glide.Glide.clear((a_2) msg.obj);
            }
            return false;
        }
    }

    /**
     * Receives the index of each frame right after it becomes current.
     */
    public interface b_2 {
        void b(int index);
    }
}
