/*
 * Stand-in for the camera hardware under CameraX. The served CameraX (camera-core/lifecycle/view 1.5.3) needs a
 * camera backend (on a phone: camera-camera2 over the device's cameras), and Robolectric has no camera that makes
 * pictures. This backend plugs into CameraX where any backend does (a CameraXConfig: camera factory, surface
 * manager, use-case defaults), so the app's own CameraX calls run unchanged: ProcessCameraProvider binds, the
 * preview, focus and zoom calls reach a camera, ImageAnalysis gets frames and ImageCapture writes photos through
 * CameraX's own pipelines. What the lens sees is what a caller gives: show(Bitmap) puts one frame of a picture into
 * every running analysis and makes it the next photo; setVideo(File) is what a recording of
 * androidx.camera.core.VideoCapture (also a stand-in) yields. Two cameras: "0" at the back, "1" at the front.
 * Registered like camera-camera2 registers itself: the manifest's MetadataHolderService meta-data
 * (androidx.camera.core.impl.MetadataHolderService.DEFAULT_CONFIG_PROVIDER) names StandInCamera$Provider.
 */
package androidx.camera.standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.CameraUnavailableException;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.CameraIdentifier;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImageReaderProxyProvider;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.camera.core.concurrent.CameraCoordinator;
import androidx.camera.core.impl.AttachedSurfaceInfo;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureFailure;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;
import androidx.camera.core.impl.CameraFactory;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ConstantObservable;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.EncoderProfilesProvider;
import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.ImageCaptureConfig;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.LiveDataObservable;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.Quirks;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.core.impl.StreamUseCase;
import androidx.camera.core.impl.SurfaceConfig;
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.Timebase;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.core.internal.ImmutableZoomState;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public final class StandInCamera {

    private static volatile Bitmap scene;
    private static volatile File video;
    private static final List<Reader> readers = new CopyOnWriteArrayList<>();
    private static final ImageReaderProxyProvider READERS = (width, height, format, maxImages, usage) -> {
        Reader reader = new Reader(width, height, format, maxImages);
        readers.add(reader);
        return reader;
    };

    private StandInCamera() {
    }

    /** Points the lens at a picture: each running image analysis gets one frame of it, and a photo taken now shows it. */
    public static void show(@Nullable Bitmap picture) {
        scene = picture;
        if (picture == null) return;
        for (Reader reader : readers) {
            if (reader.format != ImageFormat.JPEG) {
                reader.deliver(yuvFrame(picture, reader.width, reader.height));
            }
        }
    }

    /** The video file a recording yields. */
    public static void setVideo(@Nullable File source) {
        video = source;
    }

    /** Writes what the camera recorded to the given file. */
    public static void writeVideo(@NonNull File output) throws IOException {
        File source = video;
        if (source == null || !source.isFile()) throw new IOException("the camera recorded nothing");
        File dir = output.getParentFile();
        if (dir != null) dir.mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    @NonNull
    public static CameraXConfig config() {
        return new CameraXConfig.Builder()
                .setCameraFactoryProvider((context, threadConfig, selector, timeout, cameraXConfig, calculator) -> new Factory())
                .setDeviceSurfaceManagerProvider((context, cameraManager, ids) -> new SurfaceManager())
                .setUseCaseConfigFactoryProvider(context -> (type, mode) -> useCaseDefaults(type))
                .build();
    }

    /** The backend CameraX finds through the manifest, as it finds camera-camera2's. */
    public static final class Provider implements CameraXConfig.Provider {
        @NonNull
        @Override
        public CameraXConfig getCameraXConfig() {
            return config();
        }
    }

    private static Config useCaseDefaults(UseCaseConfigFactory.CaptureType type) {
        MutableOptionsBundle options = MutableOptionsBundle.create();
        options.insertOption(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, SessionConfig.defaultEmptySessionConfig());
        options.insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, (size, config, builder) -> { });
        options.insertOption(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, new CaptureConfig.Builder().build());
        options.insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, (config, builder) -> { });
        if (type == UseCaseConfigFactory.CaptureType.IMAGE_ANALYSIS) {
            options.insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, READERS);
        } else if (type == UseCaseConfigFactory.CaptureType.IMAGE_CAPTURE) {
            options.insertOption(ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, READERS);
        }
        return OptionsBundle.from(options);
    }

    // ---- frames ----

    private static Bitmap scaled(Bitmap picture, int width, int height) {
        return picture.getWidth() == width && picture.getHeight() == height
                ? picture : Bitmap.createScaledBitmap(picture, width, height, true);
    }

    /** A YUV_420_888 frame (three planes, chroma halved both ways) of the picture at the reader's size. */
    static Frame yuvFrame(Bitmap picture, int width, int height) {
        int[] argb = new int[width * height];
        scaled(picture, width, height).getPixels(argb, 0, width, 0, 0, width, height);
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        byte[] y = new byte[width * height], u = new byte[cw * ch], v = new byte[cw * ch];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                y[row * width + col] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if (row % 2 == 0 && col % 2 == 0) {
                    int i = row / 2 * cw + col / 2;
                    u[i] = (byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                    v[i] = (byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                }
            }
        }
        return new Frame(ImageFormat.YUV_420_888, width, height, TagBundle.emptyBundle(),
                new Plane(y, width, 1), new Plane(u, cw, 1), new Plane(v, cw, 1));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    static Frame jpegFrame(Bitmap picture, int width, int height, TagBundle tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled(picture, width, height).compress(Bitmap.CompressFormat.JPEG, 95, out);
        byte[] bytes = out.toByteArray();
        return new Frame(ImageFormat.JPEG, width, height, tags, new Plane(bytes, bytes.length, 1));
    }

    static final class Plane implements ImageProxy.PlaneProxy {
        private final byte[] data;
        private final int rowStride, pixelStride;

        Plane(byte[] data, int rowStride, int pixelStride) {
            this.data = data;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @NonNull
        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(data);
        }
    }

    static final class Frame implements ImageProxy {
        private final int format, width, height;
        private final Plane[] planes;
        private final ImageInfo info;
        private Rect cropRect;

        Frame(int format, int width, int height, TagBundle tags, Plane... planes) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.planes = planes;
            this.cropRect = new Rect(0, 0, width, height);
            this.info = ImmutableImageInfo.create(tags, System.nanoTime(), 0, new Matrix(), 0);
        }

        @Override
        public void close() {
        }

        @NonNull
        @Override
        public Rect getCropRect() {
            return cropRect;
        }

        @Override
        public void setCropRect(@Nullable Rect rect) {
            cropRect = rect == null ? new Rect(0, 0, width, height) : new Rect(rect);
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @NonNull
        @Override
        public PlaneProxy[] getPlanes() {
            return planes;
        }

        @NonNull
        @Override
        public ImageInfo getImageInfo() {
            return info;
        }

        /** The frame as the android.media.Image a phone's camera hands out (ImageProxy.getImage), over the same planes. */
        @Nullable
        @Override
        public Image getImage() {
            Image.Plane[] imagePlanes = new Image.Plane[planes.length];
            for (int i = 0; i < planes.length; i++) {
                Plane plane = planes[i];
                imagePlanes[i] = new Image.Plane() {
                    @Override
                    public int getRowStride() {
                        return plane.getRowStride();
                    }

                    @Override
                    public int getPixelStride() {
                        return plane.getPixelStride();
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return plane.getBuffer();
                    }
                };
            }
            return new Image() {
                @Override
                public int getFormat() {
                    return format;
                }

                @Override
                public int getWidth() {
                    return width;
                }

                @Override
                public int getHeight() {
                    return height;
                }

                @Override
                public long getTimestamp() {
                    return info.getTimestamp();
                }

                @Override
                public int getTransform() {
                    return 0;
                }

                @Override
                public int getScalingMode() {
                    return 0;
                }

                @Override
                public Image.Plane[] getPlanes() {
                    return imagePlanes;
                }

                @Override
                public void close() {
                }
            };
        }
    }

    /** Where the camera writes its frames for one stream (what an ImageReader is on a phone). */
    static final class Reader implements ImageReaderProxy {
        final int width, height, format, maxImages;
        private final ArrayDeque<ImageProxy> queue = new ArrayDeque<>();
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private OnImageAvailableListener listener;
        private Executor executor;

        Reader(int width, int height, int format, int maxImages) {
            this.width = width;
            this.height = height;
            this.format = format;
            this.maxImages = maxImages;
        }

        void deliver(ImageProxy image) {
            OnImageAvailableListener l;
            Executor e;
            synchronized (this) {
                queue.add(image);
                l = listener;
                e = executor;
            }
            if (l != null) e.execute(() -> l.onImageAvailable(this));
        }

        @Nullable
        @Override
        public synchronized ImageProxy acquireLatestImage() {
            ImageProxy last = null;
            while (!queue.isEmpty()) last = queue.poll();
            return last;
        }

        @Nullable
        @Override
        public synchronized ImageProxy acquireNextImage() {
            return queue.poll();
        }

        @Override
        public synchronized void close() {
            readers.remove(this);
            queue.clear();
            surface.release();
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getImageFormat() {
            return format;
        }

        @Override
        public int getMaxImages() {
            return maxImages;
        }

        @Nullable
        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public synchronized void setOnImageAvailableListener(@NonNull OnImageAvailableListener listener, @NonNull Executor executor) {
            this.listener = listener;
            this.executor = executor;
        }

        @Override
        public synchronized void clearOnImageAvailableListener() {
            listener = null;
        }
    }

    // ---- the cameras ----

    static final class Factory implements CameraFactory {
        private final Map<String, Device> cameras = new LinkedHashMap<>();
        private final CameraCoordinator coordinator = new Coordinator();

        Factory() {
            cameras.put("0", new Device("0", CameraSelector.LENS_FACING_BACK));
            cameras.put("1", new Device("1", CameraSelector.LENS_FACING_FRONT));
        }

        @NonNull
        @Override
        public CameraInternal getCamera(@NonNull String cameraId) throws CameraUnavailableException {
            Device camera = cameras.get(cameraId);
            if (camera == null) throw new CameraUnavailableException(CameraUnavailableException.CAMERA_ERROR, "no camera " + cameraId);
            return camera;
        }

        @NonNull
        @Override
        public Set<String> getAvailableCameraIds() {
            return new HashSet<>(cameras.keySet());
        }

        @NonNull
        @Override
        public CameraCoordinator getCameraCoordinator() {
            return coordinator;
        }

        @Nullable
        @Override
        public Object getCameraManager() {
            return null;
        }

        @NonNull
        @Override
        public Observable<List<CameraIdentifier>> getCameraPresenceSource() {
            List<CameraIdentifier> ids = new ArrayList<>();
            for (String id : cameras.keySet()) ids.add(CameraIdentifier.create(id));
            return ConstantObservable.withValue(ids);
        }

        @Override
        public void onCameraIdsUpdated(@NonNull List<String> cameraIds) {
        }
    }

    static final class Coordinator implements CameraCoordinator {
        private int mode = CAMERA_OPERATING_MODE_UNSPECIFIED;

        @NonNull
        @Override
        public List<List<CameraSelector>> getConcurrentCameraSelectors() {
            return Collections.emptyList();
        }

        @NonNull
        @Override
        public List<CameraInfo> getActiveConcurrentCameraInfos() {
            return Collections.emptyList();
        }

        @Override
        public void setActiveConcurrentCameraInfos(@NonNull List<CameraInfo> cameraInfos) {
        }

        @Nullable
        @Override
        public String getPairedConcurrentCameraId(@NonNull String cameraId) {
            return null;
        }

        @Override
        public int getCameraOperatingMode() {
            return mode;
        }

        @Override
        public void setCameraOperatingMode(int cameraOperatingMode) {
            mode = cameraOperatingMode;
        }

        @Override
        public void addListener(@NonNull ConcurrentCameraModeListener listener) {
        }

        @Override
        public void removeListener(@NonNull ConcurrentCameraModeListener listener) {
        }

        @Override
        public void shutdown() {
        }

        @Override
        public void onCamerasUpdated(@NonNull List<String> cameraIds) {
        }
    }

    static final class SurfaceManager implements CameraDeviceSurfaceManager {
        @NonNull
        @Override
        public SurfaceConfig transformSurfaceConfig(int cameraMode, @NonNull String cameraId, int imageFormat,
                                                    @NonNull Size size, @NonNull StreamUseCase streamUseCase) {
            return SurfaceConfig.create(SurfaceConfig.getConfigType(imageFormat), SurfaceConfig.ConfigSize.PREVIEW);
        }

        @NonNull
        @Override
        public SurfaceStreamSpecQueryResult getSuggestedStreamSpecs(int cameraMode, @NonNull String cameraId,
                @NonNull List<AttachedSurfaceInfo> existingSurfaces,
                @NonNull Map<UseCaseConfig<?>, List<Size>> newUseCaseConfigsSupportedSizeMap,
                boolean isPreviewStabilizationOn, boolean hasVideoCapture, boolean isFeatureComboInvocation,
                boolean findMaxSupportedFrameRate) {
            Map<UseCaseConfig<?>, StreamSpec> specs = new HashMap<>();
            for (Map.Entry<UseCaseConfig<?>, List<Size>> entry : newUseCaseConfigsSupportedSizeMap.entrySet()) {
                Size size = entry.getValue().isEmpty() ? SIZES.get(0) : entry.getValue().get(0);
                specs.put(entry.getKey(), StreamSpec.builder(size).build());
            }
            return new SurfaceStreamSpecQueryResult(specs, Collections.emptyMap(), 30);
        }

        @Override
        public void onCamerasUpdated(@NonNull List<String> cameraIds) {
        }
    }

    static final List<Size> SIZES = Arrays.asList(new Size(1280, 720), new Size(720, 1280), new Size(640, 480), new Size(480, 640));

    static final class Device implements CameraInternal {
        final String id;
        final int lensFacing;
        private final LiveDataObservable<State> state = new LiveDataObservable<>();
        private final Control control = new Control();
        private final Info info;

        Device(String id, int lensFacing) {
            this.id = id;
            this.lensFacing = lensFacing;
            this.info = new Info(this);
            state.postValue(State.CLOSED);
        }

        @Override
        public void open() {
            state.postValue(State.OPEN);
        }

        @Override
        public void close() {
            state.postValue(State.CLOSED);
        }

        @NonNull
        @Override
        public ListenableFuture<Void> release() {
            state.postValue(State.RELEASED);
            return Futures.immediateFuture(null);
        }

        @NonNull
        @Override
        public Observable<State> getCameraState() {
            return state;
        }

        @Override
        public void attachUseCases(@NonNull Collection<UseCase> useCases) {
            open();
            for (UseCase useCase : useCases) useCase.onSessionStart();
        }

        @Override
        public void detachUseCases(@NonNull Collection<UseCase> useCases) {
            for (UseCase useCase : useCases) useCase.onSessionStop();
        }

        @NonNull
        @Override
        public CameraControlInternal getCameraControlInternal() {
            return control;
        }

        @NonNull
        @Override
        public CameraInfoInternal getCameraInfoInternal() {
            return info;
        }

        @Override
        public void onUseCaseActive(@NonNull UseCase useCase) {
        }

        @Override
        public void onUseCaseInactive(@NonNull UseCase useCase) {
        }

        @Override
        public void onUseCaseUpdated(@NonNull UseCase useCase) {
        }

        @Override
        public void onUseCaseReset(@NonNull UseCase useCase) {
        }

        final MutableLiveData<ZoomState> zoom = new MutableLiveData<>(ImmutableZoomState.create(1f, 4f, 1f, 0f));
    }

    /** Takes photos: each still request gets a JPEG of what the lens sees in the request's own reader. */
    static final class Control implements CameraControlInternal {
        private int flashMode;
        private Config interop = OptionsBundle.emptyBundle();
        private boolean zslDisabled;

        @NonNull
        @Override
        public ListenableFuture<List<Void>> submitStillCaptureRequests(@NonNull List<CaptureConfig> captureConfigs, int captureMode, int flashType) {
            Bitmap picture = scene;
            List<Void> done = new ArrayList<>();
            for (CaptureConfig config : captureConfigs) {
                for (CameraCaptureCallback callback : config.getCameraCaptureCallbacks()) callback.onCaptureStarted(config.getId());
                if (picture == null) {
                    for (CameraCaptureCallback callback : config.getCameraCaptureCallbacks()) {
                        callback.onCaptureFailed(config.getId(), new CameraCaptureFailure(CameraCaptureFailure.Reason.ERROR));
                    }
                    return Futures.immediateFailedFuture(new IOException("the lens sees nothing"));
                }
                for (DeferrableSurface target : config.getSurfaces()) {
                    Reader reader = readerOf(target);
                    if (reader != null) reader.deliver(jpegFrame(picture, reader.width, reader.height, config.getTagBundle()));
                }
                for (CameraCaptureCallback callback : config.getCameraCaptureCallbacks()) {
                    callback.onCaptureCompleted(config.getId(), CameraCaptureResult.EmptyCameraCaptureResult.create());
                }
                done.add(null);
            }
            return Futures.immediateFuture(done);
        }

        @Nullable
        private static Reader readerOf(DeferrableSurface target) {
            try {
                Surface surface = target.getSurface().get();
                for (Reader reader : readers) if (reader.getSurface() == surface) return reader;
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        public int getFlashMode() {
            return flashMode;
        }

        @Override
        public void setFlashMode(int flashMode) {
            this.flashMode = flashMode;
        }

        @Override
        public void addZslConfig(@NonNull SessionConfig.Builder sessionConfigBuilder) {
        }

        @Override
        public void clearZslConfig() {
        }

        @Override
        public void setZslDisabledByUserCaseConfig(boolean disabled) {
            zslDisabled = disabled;
        }

        @Override
        public boolean isZslDisabledByByUserCaseConfig() {
            return zslDisabled;
        }

        @NonNull
        @Override
        public SessionConfig getSessionConfig() {
            return SessionConfig.defaultEmptySessionConfig();
        }

        @Override
        public void addInteropConfig(@NonNull Config config) {
            interop = config;
        }

        @Override
        public void clearInteropConfig() {
            interop = OptionsBundle.emptyBundle();
        }

        @NonNull
        @Override
        public Config getInteropConfig() {
            return interop;
        }

        @NonNull
        @Override
        public ListenableFuture<Void> enableTorch(boolean torch) {
            return Futures.immediateFuture(null);
        }

        @NonNull
        @Override
        public ListenableFuture<FocusMeteringResult> startFocusAndMetering(@NonNull FocusMeteringAction action) {
            return Futures.immediateFuture(FocusMeteringResult.create(true));
        }

        @NonNull
        @Override
        public ListenableFuture<Void> cancelFocusAndMetering() {
            return Futures.immediateFuture(null);
        }

        @NonNull
        @Override
        public ListenableFuture<Void> setZoomRatio(float ratio) {
            return Futures.immediateFuture(null);
        }

        @NonNull
        @Override
        public ListenableFuture<Void> setLinearZoom(float linearZoom) {
            return Futures.immediateFuture(null);
        }

        @NonNull
        @Override
        public ListenableFuture<Integer> setExposureCompensationIndex(int value) {
            return Futures.immediateFuture(value);
        }
    }

    static final class Info implements CameraInfoInternal {
        private final Device camera;

        Info(Device camera) {
            this.camera = camera;
        }

        @Override
        public int getLensFacing() {
            return camera.lensFacing;
        }

        @NonNull
        @Override
        public String getCameraId() {
            return camera.id;
        }

        @Nullable
        @Override
        public Object getCameraCharacteristics() {
            return null;
        }

        @Nullable
        @Override
        public Object getPhysicalCameraCharacteristics(@NonNull String physicalCameraId) {
            return null;
        }

        @Override
        public void addSessionCaptureCallback(@NonNull Executor executor, @NonNull CameraCaptureCallback callback) {
        }

        @Override
        public void removeSessionCaptureCallback(@NonNull CameraCaptureCallback callback) {
        }

        @NonNull
        @Override
        public Quirks getCameraQuirks() {
            return new Quirks(Collections.emptyList());
        }

        @NonNull
        @Override
        public EncoderProfilesProvider getEncoderProfilesProvider() {
            return EncoderProfilesProvider.EMPTY;
        }

        @NonNull
        @Override
        public Timebase getTimebase() {
            return Timebase.UPTIME;
        }

        @NonNull
        @Override
        public Set<Integer> getSupportedOutputFormats() {
            return new HashSet<>(Arrays.asList(ImageFormat.JPEG, ImageFormat.YUV_420_888, ImageFormat.PRIVATE));
        }

        @NonNull
        @Override
        public List<Size> getSupportedResolutions(int format) {
            return SIZES;
        }

        @NonNull
        @Override
        public List<Size> getSupportedHighResolutions(int format) {
            return Collections.emptyList();
        }

        @NonNull
        @Override
        public Set<DynamicRange> getSupportedDynamicRanges() {
            return Collections.singleton(DynamicRange.SDR);
        }

        @Override
        public boolean isHighSpeedSupported() {
            return false;
        }

        @NonNull
        @Override
        public Set<Range<Integer>> getSupportedHighSpeedFrameRateRanges() {
            return Collections.emptySet();
        }

        @NonNull
        @Override
        public Set<Range<Integer>> getSupportedHighSpeedFrameRateRangesFor(@NonNull Size size) {
            return Collections.emptySet();
        }

        @NonNull
        @Override
        public List<Size> getSupportedHighSpeedResolutions() {
            return Collections.emptyList();
        }

        @NonNull
        @Override
        public List<Size> getSupportedHighSpeedResolutionsFor(@NonNull Range<Integer> fpsRange) {
            return Collections.emptyList();
        }

        @NonNull
        @Override
        public Rect getSensorRect() {
            return new Rect(0, 0, 1280, 720);
        }

        @Override
        public boolean isPreviewStabilizationSupported() {
            return false;
        }

        @Override
        public boolean isVideoStabilizationSupported() {
            return false;
        }

        @Override
        public int getSensorRotationDegrees() {
            return 0;
        }

        @Override
        public int getSensorRotationDegrees(int relativeRotation) {
            return 0;
        }

        @Override
        public boolean hasFlashUnit() {
            return false;
        }

        @NonNull
        @Override
        public LiveData<Integer> getTorchState() {
            return new MutableLiveData<>(0);
        }

        @NonNull
        @Override
        public LiveData<ZoomState> getZoomState() {
            return camera.zoom;
        }

        @Nullable
        @Override
        public ExposureState getExposureState() {
            return null;
        }

        @NonNull
        @Override
        public LiveData<CameraState> getCameraState() {
            return new MutableLiveData<>(CameraState.create(CameraState.Type.OPEN));
        }

        @NonNull
        @Override
        public String getImplementationType() {
            return IMPLEMENTATION_TYPE_FAKE;
        }

        @NonNull
        @Override
        public CameraSelector getCameraSelector() {
            return new CameraSelector.Builder().requireLensFacing(camera.lensFacing).build();
        }
    }
}
