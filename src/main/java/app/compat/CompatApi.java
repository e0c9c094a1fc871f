package app.compat;

import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

// Static wrappers around newer Android framework calls.
public abstract class CompatApi {
    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES);
    }

    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        // Zero requests no extra resolve flags.
        return PackageManager.ResolveInfoFlags.of(0);
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void noop() {}

    public static void awaitFence(SyncFence fence) {
        // Blocks the calling thread with no timeout until the fence signals.
        fence.awaitForever();
    }

    public static void limitMaxImages(ImageReader.Builder builder) {
        // At most 7 images may be held at once; each must be closed before more can be acquired
        // past that cap.
        builder.setMaxImages(7);
    }

    public static void makeVisible(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    public static void disableAutoHandwriting(View inputView) {
        inputView.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(
            OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // Registers at default priority; higher-priority callbacks on the same dispatcher take
        // precedence.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static void configureImageFormat(ImageReader.Builder builder) {
        // PRIVATE images expose no CPU-readable planes, which matches the GPU-sampled usage set
        // below.
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void configureUsage(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
}
