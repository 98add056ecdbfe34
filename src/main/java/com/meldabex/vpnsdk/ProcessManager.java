/*
 * Starts, stops and tracks named executables shipped in the app's native library directory, at
 * most one recorded runner per name. A single ProcessManager keeps ProcessRunner objects in a map
 * guarded by that map's own lock. Each runner launches its binary on a background thread, hands
 * the launch result back through a one-slot queue, and keeps that thread waiting on the process,
 * so a live thread stands for a running process. Processes with no runner are found by scanning
 * /proc command lines, and stop falls back to killing matches through JniHelper.kill.
 */
package com.meldabex.vpnsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 负责服务的启动、停止、重启
 */
public final class ProcessManager {
    /**
     * Created on the first getInstance call with a non-null context; later calls return it
     * whatever context they pass.
     */
    private static ProcessManager instance;
    /**
     * Holds only runners whose start returned 0, and is read and written only while holding this
     * map's monitor.
     */
    private final HashMap<String, ProcessRunner> runners = new HashMap<>(4);
    private final Context context;

    private ProcessManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized static ProcessManager getInstance(Context context) {
        if (instance == null) {
            if (context == null) throw new IllegalArgumentException("context can't be null");
            instance = new ProcessManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 0 when a recorded runner still waits on its process or a matching process is found in
     * /proc, else -1.
     */
    public int checkStatus(String name) {
        synchronized (runners) {
            if (hasLiveRunner(name)) return 0;
            if (isProcessRunning(name)) return 0;
            return -1;
        }
    }

    /**
     * Returns 0 when launched, 3 when either check finds it already running, 404 when no matching
     * file exists in the native library dir, and 2 when launching fails or the caller is
     * interrupted while waiting.
     */
    public int start(String name, String... args) {
        synchronized (runners) {
            // A runner whose process ended on its own is replaced.
            if (!hasLiveRunner(name) && !isProcessRunning(name)) {
                ProcessRunner runner = new ProcessRunner(name, args);
                int result = runner.start();

                if (result == 0) runners.put(name, runner);
                return result;
            } else return 3;
        }
    }

    /**
     * The runner's thread stays alive while run() waits on the process, so a dead thread means the
     * process has exited or never started.
     */
    private boolean hasLiveRunner(String name) {
        ProcessRunner runner = runners.get(name);
        return runner != null && runner.thread.isAlive();
    }

    public int stop(String name) {
        // Returns 1 when nothing is running; this check takes the lock separately from the block
        // below.
        if (checkStatus(name) != 0) {
            return 1;
        }
        synchronized (runners) {
            if (runners.containsKey(name)) {
                // Interrupts and joins the runner thread, which destroys its process and waits for
                // it to exit; the value returned here is always 0.
                int result = runners.get(name).stop();
                runners.remove(name);

                if (isProcessRunning(name)) killByName(name);
                return result;
            } else killByName(name);
        }
        return 0;
    }

    /**
     * Returns up to the first 1024 bytes of /proc/<pid>/cmdline from a single read, with the NUL
     * separators between arguments kept, or an empty string when the file is empty or unreadable.
     */
    static String readCmdline(File procDir) {
        byte[] buf = new byte[1024];
        File cmdFile = new File(procDir, "cmdline");
        InputStream in = null;

        try {
            in = new FileInputStream(cmdFile);
            int len = in.read(buf);
            in.close();

            if (len > 0) return new String(buf, 0, len);
        } catch (Exception ignored) {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }

        return "";
    }

    /**
     * Unlike isProcessRunning, this kills every numeric /proc entry whose command line contains
     * the name, without also requiring the package name.
     */
    private void killByName(String name) {
        File[] files = new File("/proc").listFiles();
        for (File file : files) {
            String pid = file.getName();

            if (TextUtils.isDigitsOnly(pid)) {
                String cmdline = readCmdline(file);
                if (cmdline.contains(name)) {
                    JniHelper.kill(Integer.parseInt(pid));
                }
            }
        }
    }

    public int restart(String name, String... args) {
        stop(name);
        return start(name, args);
    }

    private boolean isProcessRunning(String name) {
        File[] files = new File("/proc").listFiles();
        for (File file : files) {
            String pid = file.getName();

            if (TextUtils.isDigitsOnly(pid)) {
                String cmdline = readCmdline(file);
                // Both the app's package name and the process name must appear as substrings of
                // the command line.
                if (cmdline.contains(context.getPackageName()) && cmdline.contains(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private class ProcessRunner implements Runnable {
        String processName;

        String[] processArgs;
        ArrayBlockingQueue<Integer> resultQueue;
        Thread thread;

        ProcessRunner(String name, String... args) {
            this.processName = name;
            this.processArgs = args;
        }

        int start() {
            resultQueue = new ArrayBlockingQueue<>(1);
            thread = new Thread(this);
            thread.start();

            try {
                // In that case the runner is not stored in runners, so only the /proc scans can
                // find a process it goes on to start.
                return resultQueue.take();
            } catch (InterruptedException e) {
                // 这时thread有可能最终会被启动
                return 2;
            }
        }

        void logStream(final String tag, final InputStream stream) {
            new Thread("StreamLogger") {
                @Override
                public void run() {
                    try {
                        BufferedReader reader =
                                new BufferedReader(new InputStreamReader(stream));

                        String line;
                        while ((line = reader.readLine()) != null) {
                            Log.i(tag, line);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }.start();
        }

        void postResult(int result) {
            try {
                resultQueue.put(result);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void run() {
            List<String> args = new ArrayList<>();
            // Picks the first file in the native library dir whose name contains the process name,
            // so a name such as foo would match libfoo.so.
            String nativeDir = context.getApplicationInfo().nativeLibraryDir;
            File[] files = new File(nativeDir).listFiles();
            String targetFilePath = null;

            for (File file : files) {
                if (file.getName().contains(processName)) {
                    targetFilePath = file.getAbsolutePath();
                    break;
                }
            }

            if (TextUtils.isEmpty(targetFilePath)) {
                postResult(404);
                return;
            }

            args.add(targetFilePath);
            Collections.addAll(args, processArgs);

            ProcessBuilder builder = new ProcessBuilder();
            Process process = null;

            try {
                // stderr is merged into stdout
                process = builder.command(args)
                        .redirectErrorStream(true)
                        .start();

                logStream(processName, process.getErrorStream());
                logStream(processName, process.getInputStream());

                resultQueue.put(0);
                // Waiting here keeps this thread alive, which hasLiveRunner treats as the process
                // running.
                process.waitFor();
            } catch (IOException e) {
                try {
                    resultQueue.put(2);
                } catch (InterruptedException e1) {
                    ThrowableExtension.printStackTrace(e1);
                }
            } catch (InterruptedException e) {
                // An interrupt comes from stop(); the child is destroyed and awaited so that
                // stop's join returns only after it exits.
                Log.i("NSM", "Thread interrupted, kill process and exit");

                if (process != null) {
                    process.destroy();
                    try {
                        process.waitFor();
                    } catch (InterruptedException e1) {
                        ThrowableExtension.printStackTrace(e1);
                    }
                }
            }
        }


        int stop() {
            try {
                thread.interrupt();
                thread.join();
            } catch (Exception ignored) {
            }

            return 0;
        }
    }
}
