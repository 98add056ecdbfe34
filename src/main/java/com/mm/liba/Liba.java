/*
 * Loads a native library named a and wraps its two native calls, f2 and f3, as string transforms.
 * encode, decode and decodeFile reach f2 or f3, so they depend on initialize having loaded the
 * library. encode pads the bytes to a multiple of 16, passes them through f2, then Base64- and
 * URL-encodes the output. decode undoes the URL and Base64 layers, passes the bytes through f3 and
 * strips the padding named by the last byte. decodeFile applies decode to an asset and writes the
 * text into the files dir.
 */
package com.mm.liba;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Liba {
    private static int loadAttempts = 0;

    /**
     * Looks for the library in the lib folder beside the files dir, so files dir <data>/files
     * gives <data>/lib/liba.so on Android; false when any piece is missing.
     */
    private static boolean loadFromParentDir(Context context) {
        if (context != null) {
            File fileDir = context.getFilesDir();
            if (fileDir != null) {
                File parentDir = fileDir.getParentFile();
                if (parentDir != null) {
                    String libPath = parentDir.getAbsolutePath();
                    libPath += "/lib/" + System.mapLibraryName("a");
                    File fileLib = new File(libPath);
                    if (fileLib.exists()) {
                        System.load(libPath);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tries the library path, then the lib folder beside the files dir, then a copy from the APK;
     * exceptions in the last step are swallowed (an UnsatisfiedLinkError from loading the copy is
     * not), so a missing library shows up only when f2 or f3 is called.
     */
    public static void initialize(Context context) {
        try {
            System.loadLibrary("a");
            return;
        } catch (Exception | UnsatisfiedLinkError e) {
            try {
                if (loadFromParentDir(context)) return;
            } catch (UnsatisfiedLinkError | Exception ignored) {
                // fall back to extracting the library from the APK
            }

            // Copies lib/armeabi/liba.so out of the APK into liba.so in the files dir, replacing
            // any earlier copy, then loads that copy; only that ABI folder is tried.
            try {
                String apkPath = context.getApplicationContext().getApplicationInfo().sourceDir;

                ZipFile zipFile = new ZipFile(apkPath);
                String libDir = "lib/armeabi/liba.so";
                ZipEntry entry = zipFile.getEntry(libDir);
                if (entry != null) {
                    File parent = context.getApplicationContext().getFilesDir();
                    File temp = new File(parent, "liba.so");
                    if (temp.exists()) {
                        temp.delete();
                    }
                    InputStream in = zipFile.getInputStream(entry);
                    FileOutputStream out = null;

                    out = new FileOutputStream(temp);

                    copy(in, out);
                    in.close();
                    out.close();
                    System.load(temp.getAbsolutePath());
                }
                zipFile.close();

            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Returns the number of bytes copied, or -1 when more than Integer.MAX_VALUE were copied; the
     * data is written either way, and neither stream is closed.
     */
    public static int copy(InputStream input, OutputStream output)
            throws IOException {
        long count = copyLarge(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, adding each chunk's length to a long
     * count, so 10000 bytes take reads of 4096, 4096 and 1808.
     */
    public static long copyLarge(InputStream input, OutputStream output)
            throws IOException {
        final int EOF = -1;
        final int DEFAULT_BUFFER_SIZE = 1024 * 4;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n = 0;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }


    public static void testDecode() {
        String text = "afjdkalfdas fjkdal;fkjdas klfdasjklfasd";
        String encoded = encode(text);
        decode(encoded);
    }

    /**
     * Decodes an asset and writes it under the same name in the files dir; a null result still
     * leaves an empty target file. IO errors go to ThrowableExtension.printStackTrace and are not rethrown.
     */
    public static synchronized void decodeFile(Context context, String fileName) {
        InputStream inputStream = null;
        ByteArrayOutputStream txBuffer = null;
        FileWriter fileWriter = null;
        try {
            inputStream = context.getAssets().open(fileName);
            txBuffer = new ByteArrayOutputStream();
            byte[] temp = new byte[1024];
            int len;
            // Stops at the first read that returns 0 or less; the collected bytes become text in
            // the platform default charset.
            while ((len = inputStream.read(temp)) > 0) {
                txBuffer.write(temp, 0, len);
            }

            String result = decode(txBuffer.toString());
            File targetFile = new File(context.getFilesDir(), fileName);
            fileWriter = new FileWriter(targetFile);
            if (result != null) {
                fileWriter.write(result);
                fileWriter.flush();
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            if (txBuffer != null) {
                try {
                    txBuffer.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Always adds 1 to 16 padding bytes, each equal to the padding length: 5 bytes get 11 bytes of
     * value 11 (total 16), and 16 bytes get a full block of 16s (total 32).
     */
    public static synchronized String encode(String s) {
        long time = System.currentTimeMillis();
        byte[] src = s.getBytes();
        int in_len = src.length;
        int AES_BLOCKSIZE = 16;
        int out_len = in_len + (AES_BLOCKSIZE - (in_len % AES_BLOCKSIZE));
        byte[] in = new byte[out_len];
        System.arraycopy(src, 0, in, 0, in_len);

        for (int i = in_len; i < in.length; i++) {
            in[i] = (byte) (out_len - in_len);
        }
        byte[] out = new byte[out_len];
        // The result string is built even when f2 reports failure; null is returned then.
        boolean ok = f2(in, out);
        String result = URLEncoder.encode(Base64.encodeToString(out, Base64.DEFAULT));

        if (ok) {
            return result;
        }
        return null;
    }

    /**
     * Returns null for null input, for any exception or error thrown by decoding, f3 or padding
     * removal, or when f3 reports failure.
     */
    public static synchronized String decode(String s) {
        if (s == null)
            return null;

        s = URLDecoder.decode(s);

        long time = System.currentTimeMillis();
        try {
            byte[] in = Base64.decode(s, Base64.DEFAULT);
            int len = in.length;
            byte[] out = new byte[len];
            boolean ok = f3(in, out);

            // 去除padding
            int padding = out[len - 1];
            String result = new String(out, 0, len - padding);

            if (ok) {
                return result;
            }
        } catch (Throwable t) {
            return null;
        }
        return null;
    }

    /**
     * Returns the encoded text's bytes in the default charset, or null when encode gave null or an
     * empty string.
     */
    public static synchronized byte[] encodeByteArray(String s) {
        String encoded = encode(s);
        if (!TextUtils.isEmpty(encoded)) {
            return encoded.getBytes();
        }
        return null;
    }

    /**
     * f2 and f3 write into dst, which the callers size equal to src; their boolean decides whether
     * encode and decode return a value.
     */
    public static native boolean f2(byte[] src, byte[] dst);

    public static native boolean f3(byte[] src, byte[] dst);
}
