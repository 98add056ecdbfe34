package com.bumptech.glide.load.resource.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeaderParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** GifFrameLoader playing a two-frame 2x1 GIF: black for 100 ms, then white for 200 ms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GifFrameLoaderTest {

    private static final byte[] HEADER = {'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, (byte) 0x80, 0, 0,
            0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    /**
     * A frame of colour 0 (black) or 1 (white): graphic control extension with the delay in 1/100 s,
     * descriptor, 3-bit LZW codes clear, colour, colour, end (this decoder never draws a lone first code).
     */
    private static byte[] frame(int delay, int colour) {
        return new byte[]{0x21, (byte) 0xF9, 4, 0, (byte) delay, 0, 0, 0,
                0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, (byte) (4 | colour << 3 | colour << 6), 0x0A, 0};
    }

    private final List<Integer> shown = new ArrayList<>();
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private GifFrameLoader loader;

    @Test
    public void deliversEachFrameAtItsDueTimeAndReleasesThePreviousOne() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        GifDecoder decoder = new GifDecoder(new GifBitmapProvider(Glide.get(context).getBitmapPool()));
        byte[] f0 = frame(10, 0), f1 = frame(20, 1);
        byte[] gif = new byte[HEADER.length + f0.length + f1.length + 1];
        System.arraycopy(HEADER, 0, gif, 0, HEADER.length);
        System.arraycopy(f0, 0, gif, HEADER.length, f0.length);
        System.arraycopy(f1, 0, gif, HEADER.length + f0.length, f1.length);
        gif[gif.length - 1] = 0x3B;
        decoder.setData(new GifHeaderParser().setData(gif).parseHeader(), gif);

        // Stops itself once the second frame is shown.
        loader = new GifFrameLoader(context, index -> {
            shown.add(index);
            if (index == 1) {
                loader.stop();
            }
        }, decoder, 2, 1);
        loader.start();
        awaitLoad();
        main.idleFor(Duration.ofMillis(99));
        assertTrue(shown.isEmpty());
        main.idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList(0), shown);
        Bitmap black = loader.getCurrentFrame();
        assertEquals(0xFF000000, black.getPixel(0, 0));

        awaitLoad();
        main.idleFor(Duration.ofMillis(199));
        assertEquals(Arrays.asList(0), shown);
        main.idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList(0, 1), shown);
        assertEquals(0xFFFFFFFF, loader.getCurrentFrame().getPixel(0, 0));
        main.idle();
        // The previous frame went back to Glide's bitmap pool.
        assertSame(black, Glide.get(context).getBitmapPool().get(2, 1, Bitmap.Config.ARGB_8888));

        // Stopped: no further frame comes; cleared: the current frame is dropped.
        Thread.sleep(200);
        main.idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(0, 1), shown);
        loader.clear();
        assertNull(loader.getCurrentFrame());
    }

    /** Waits for the frame load on Glide's threads to land and queue its delivery at the due time. */
    private void awaitLoad() throws InterruptedException {
        for (int i = 0; i < 500 && main.getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(10);
            main.idle();
        }
    }
}
