package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for mobile-ffmpeg's FFmpeg, which is not served and has no runtime here: no filter or
 * encoder runs. executeAsync copies the first input ("-i") to the output (the last argument) on a
 * background thread and reports 0 (success) or 1 through the callback on the main thread, as FFmpeg does.
 */
public class FFmpeg {
    private static final int RETURN_CODE_SUCCESS = 0;
    private static final int RETURN_CODE_CANCEL = 255;

    private static final AtomicLong executionIds = new AtomicLong(3000);
    private static volatile boolean cancelled;

    public static long executeAsync(final String[] arguments, final ExecuteCallback executeCallback) {
        final long executionId = executionIds.incrementAndGet();
        cancelled = false;
        new Thread(() -> {
            int returnCode = execute(arguments);
            if (cancelled) returnCode = RETURN_CODE_CANCEL;
            final int code = returnCode;
            new Handler(Looper.getMainLooper()).post(() -> executeCallback.apply(executionId, code));
        }).start();
        return executionId;
    }

    private static int execute(String[] arguments) {
        String input = null;
        for (int i = 0; i < arguments.length - 1; i++) {
            if ("-i".equals(arguments[i])) {
                input = arguments[i + 1];
                break;
            }
        }
        try {
            if (input == null || arguments.length < 3) return 1;
            Files.copy(new File(input).toPath(), new File(arguments[arguments.length - 1]).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return RETURN_CODE_SUCCESS;
        } catch (Exception e) {
            return 1;
        }
    }

    public static void cancel() {
        cancelled = true;
    }
}
