/*
 * Captures a desktop window on a background worker thread and turns its frames into a texture for
 * the game. captureLoop picks one of three sources: the Wayland portal helper process, the Windows
 * GDI path, or an ffmpeg x11grab process, and each one feeds BGRA pixel arrays through
 * acceptFrame. acceptFrame color-adjusts each frame and places it in the single-slot pending
 * reference. texture() takes it from there, writes it into the texture and hands the array back
 * through recyclable for reuse. Status, size, fps and failure flags are volatile so other threads
 * can read them, and close() stops the worker, kills any process and drops the texture.
 */
package io.github.dravelia.floating;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

final class WindowStream implements AutoCloseable {
  /**
   * Longest edge, in pixels, that frames are scaled down to; see scaledSize.
   */
  private static final int MAX_EDGE = 1280;
  /**
   * Portal tokens keyed by screen id, filled from the helper's stderr and passed to the next
   * Wayland run for the same screen; static so they outlive a single stream.
   */
  private static final ConcurrentHashMap<String, String> WAYLAND_TOKENS = new ConcurrentHashMap<>();
  private final String screenId;
  private final String title;
  private final String ffmpegPath;
  private final int brightness;
  private final int saturation;
  private final String tintColor;
  /**
   * Single-slot handoff from the worker to texture(): a newer frame replaces an unconsumed one, so
   * only the latest frame is drawn.
   */
  private final AtomicReference<Frame> pending = new AtomicReference<>();
  /**
   * One spare pixel array passed between texture(), acceptFrame and the readers so frame buffers
   * can be reused instead of allocated per frame.
   */
  private final AtomicReference<byte[]> recyclable = new AtomicReference<>();
  private volatile Process process;
  private volatile boolean closed;
  private volatile boolean failed;
  private volatile boolean captureActive;
  private volatile String status = "Iniciando captura...";
  private volatile String lastError;
  private volatile int sourceWidth;
  private volatile int sourceHeight;
  private volatile int framesPerSecond;
  /**
   * Black-frame filter state, touched only by acceptFrame on the worker thread.
   */
  private boolean hasVisibleFrame;
  private long blackSince;
  private Thread worker;
  /**
   * Texture state below is used only by texture(), destroyTexture() and close().
   */
  private class_1043 texture;
  private class_2960 textureId;
  private int textureWidth;
  private int textureHeight;

  private record Frame(byte[] pixels, int width, int height) {}

  WindowStream(final ScreenDefinition definition) {
    screenId = definition.id;
    title = definition.windowTitle;
    ffmpegPath = definition.ffmpegPath;
    brightness = definition.brightness;
    saturation = definition.saturation;
    tintColor = definition.tintColor == null ? "FFFFFF" : definition.tintColor;
  }

  void start() {
    worker = new Thread(this::captureLoop, "PantallasFlotantes-GfxCapture");
    // Daemon thread so a running capture does not keep the JVM alive.
    worker.setDaemon(true);
    worker.start();
  }

  private void captureLoop() {
    // The portal sentinel title wins over the platform check; Windows uses GDI directly and
    // everything else runs ffmpeg with x11grab.
    if (WindowSources.WAYLAND_PORTAL.equals(title)) {
      captureWayland();
      return;
    }
    if (WindowSources.isWindows()) {
      captureWindows();
      return;
    }
    final Path ffmpeg;
    try {
      ffmpeg = FfmpegLocator.resolve(ffmpegPath);
      // A problem locating or validating ffmpeg is permanent: fail() reports it once and no retry
      // is made.
      FfmpegLocator.requireWindowCapture(ffmpeg);
    } catch (final Exception ex) {
      fail(ex.getMessage());
      return;
    }
    int failures = 0;
    // Each pass looks the window up again, so moves and resizes are picked up on restart; three
    // failed runs in a row end the loop.
    while (!closed && failures < 3) {
      final WindowSources.Window window = WindowSources.find(title);
      // A missing or minimized window is polled every second and does not count toward the failure
      // limit.
      if (window == null) {
        captureActive = false;
        status = "Ventana no encontrada o minimizada: " + title;
        pause(1_000L);
        continue;
      }

      final Rectangle bounds = window.bounds();
      final int[] size = scaledSize(bounds.width, bounds.height);
      sourceWidth = bounds.width;
      sourceHeight = bounds.height;
      final Process started;
      final long handle = window.handle();
      // Cleared per run so an error or frame from the previous ffmpeg process is not shown for
      // this one.
      lastError = null;
      captureActive = false;
      pending.set(null);
      try {
        started =
            new ProcessBuilder(
                    command(ffmpeg, handle, bounds.width, bounds.height, size[0], size[1]))
                .start();
        process = started;
        // stderr is read on its own thread so ffmpeg cannot stall on a full error pipe while this
        // thread blocks on stdout.
        final Thread stderr =
            new Thread(() -> drainErrors(started), "PantallasFlotantes-CaptureErrors");
        stderr.setDaemon(true);
        stderr.start();
        status = "Capturando ventana (hasta 60 FPS)";
        // Blocks until ffmpeg ends its output or close() is called.
        readFrames(started.getInputStream(), size[0], size[1]);
        if (!closed) {
          // A run that delivered at least one frame resets the count to 1, otherwise it grows, so
          // only consecutive runs that never produced a frame reach the limit of 3.
          failures = captureActive ? 1 : failures + 1;
          status = "Captura interrumpida: " + (lastError == null ? "reintentando" : lastError);
          FloatingScreensClient.LOGGER.warn("Captura interrumpida para {}: {}", title, status);
        }
      } catch (final IOException ex) {
        failures++;
        status = "Error de captura: " + ex.getMessage();
        FloatingScreensClient.LOGGER.warn("No se pudo capturar {}", title, ex);
      } finally {
        // Kills the process on every exit path, exceptions included, so no ffmpeg is left running
        // before the retry.
        captureActive = false;
        final Process current = process;
        process = null;
        if (current != null) current.destroyForcibly();
      }
      if (!closed) pause(1_500L);
    }
    if (!closed && failures >= 3) {
      fail(
          "Captura no disponible. "
              + (lastError == null ? "Revisa FFmpeg y la ventana" : lastError));
    }
  }

  private void captureWindows() {
    // About 33.3 ms per frame, a 30 FPS cap.
    final long frameNanos = 1_000_000_000L / 30L;
    long fpsStarted = System.nanoTime();
    int frameCount = 0;
    int failures = 0;
    while (!closed && failures < 3) {
      final WindowSources.Window window = WindowSources.find(title);
      if (window == null) {
        captureActive = false;
        status = "Ventana no encontrada o minimizada: " + title;
        pause(1_000L);
        continue;
      }
      final Rectangle bounds = window.bounds();
      final int[] size = scaledSize(bounds.width, bounds.height);
      sourceWidth = bounds.width;
      sourceHeight = bounds.height;
      final long started = System.nanoTime();
      try {
        final byte[] pixels =
            WindowsWindowCapture.capture(
                window.handle(), bounds.width, bounds.height, size[0], size[1]);
        // acceptFrame may hand back an older array; parking it in recyclable makes it available
        // for reuse by the next reader.
        final byte[] recyclablePixels = acceptFrame(pixels, size[0], size[1], System.currentTimeMillis());
        if (recyclablePixels != null) recyclable.set(recyclablePixels);
        captureActive = true;
        status = "Capturando ventana con Windows (hasta 30 FPS)";
        failures = 0;
        frameCount++;
        long now = System.nanoTime();
        // Frames are counted over windows of at least one second: 31 frames in 1.02 s gives
        // round(30.4) = 30 fps.
        if (now - fpsStarted >= 1_000_000_000L) {
          framesPerSecond = Math.round(frameCount * 1_000_000_000f / (now - fpsStarted));
          frameCount = 0;
          fpsStarted = now;
        }
      } catch (IOException | RuntimeException | LinkageError ex) {
        failures++;
        captureActive = false;
        lastError = ex.getMessage();
        status = "Error de captura de Windows: " + lastError;
        FloatingScreensClient.LOGGER.warn(
            "No se pudo capturar {} con Windows ({}/3): {}", title, failures, lastError);
        // Extra back-off after an error, on top of the frame pacing below.
        pause(500L);
      }
      // Sleeps for what is left of the frame slot: a capture taking 10 ms leaves about 23 ms; at
      // least 1 ms whenever any time remains.
      final long remaining = frameNanos - (System.nanoTime() - started);
      if (remaining > 0L) pause(Math.max(1L, remaining / 1_000_000L));
    }
    if (!closed && failures >= 3) fail("Captura de Windows no disponible. " + lastError);
  }

  /**
   * Runs the portal helper once, with no retry loop; the token saved by an earlier run for this
   * screen id is passed to the helper command, and is null on the first run.
   */
  private void captureWayland() {
    try {
      WaylandPortalCapture.requireAvailable();
      final Process started =
          new ProcessBuilder(WaylandPortalCapture.command(WAYLAND_TOKENS.get(screenId))).start();
      process = started;
      final Thread stderr =
          new Thread(() -> drainErrors(started), "PantallasFlotantes-WaylandErrors");
      stderr.setDaemon(true);
      stderr.start();
      status = "Elige una ventana en el selector del sistema";
      readPortalFrames(started.getInputStream());
      // The helper ending its output while the stream is still open is reported as a failure.
      if (!closed) {
        fail(lastError == null ? "Captura Wayland terminada" : lastError);
      }
    } catch (final IOException ex) {
      fail("Error de captura Wayland: " + ex.getMessage());
    } finally {
      captureActive = false;
      final Process current = process;
      process = null;
      if (current != null) current.destroyForcibly();
    }
  }

  /**
   * Fills in the platform and DISPLAY from the running system; the eight-argument form takes them
   * explicitly.
   */
  static List<String> command(
      final Path ffmpeg,
      final long handle,
      final int sourceWidth,
      final int sourceHeight,
      final int width,
      final int height) {
    return command(
        ffmpeg,
        handle,
        sourceWidth,
        sourceHeight,
        width,
        height,
        WindowSources.isWindows(),
        System.getenv("DISPLAY"));
  }

  static List<String> command(
      final Path ffmpeg,
      final long handle,
      final int sourceWidth,
      final int sourceHeight,
      final int width,
      final int height,
      final boolean windows,
      final String display) {
    final List<String> command = new ArrayList<>();
    command.add(ffmpeg.toString());
    // Common flags: errors-only logging and no stdin so ffmpeg never waits for console input.
    command.addAll(List.of("-hide_banner", "-loglevel", "error", "-nostdin"));
    // Windows: lavfi gfxcapture of the window handle, downloaded into BGRA and scaled; the handle
    // is printed unsigned so large values never appear negative.
    if (windows) {
      command.addAll(
          List.of(
              "-f",
              "lavfi",
              "-i",
              "gfxcapture=hwnd="
                  + Long.toUnsignedString(handle)
                  + ":max_framerate=60:capture_cursor=0:capture_border=1:display_border=0",
              "-vf",
              "hwdownload,format=bgra,scale="
                  + width
                  + ":"
                  + height
                  + ":flags=fast_bilinear"));
    } else {
      // x11grab needs the X display name; an empty DISPLAY throws before any process starts.
      if (display == null || display.isBlank())
        throw new IllegalStateException("X11/XWayland no disponible (DISPLAY vacío)");
      command.addAll(
          List.of(
              "-f",
              "x11grab",
              "-window_id",
              Long.toUnsignedString(handle),
              "-video_size",
              sourceWidth + "x" + sourceHeight,
              "-framerate",
              "60",
              "-draw_mouse",
              "0",
              "-i",
              display,
              "-vf",
              "format=bgra,scale=" + width + ":" + height + ":flags=fast_bilinear"));
    }
    // Raw BGRA to stdout with passthrough timing, so each frame is exactly width*height*4 bytes
    // with no header; readFrames relies on this.
    command.addAll(List.of("-fps_mode", "passthrough", "-pix_fmt", "bgra", "-f", "rawvideo", "pipe:1"));
    return command;
  }

  /**
   * Scales so the longest edge is at most MAX_EDGE and never upscales: 2560x1440 gives scale 0.5
   * and 1280x720, while 800x600 stays as is; each side is at least 1.
   */
  static int[] scaledSize(final int width, final int height) {
    if (width <= 0 || height <= 0) throw new IllegalArgumentException("Ventana sin tamaño");
    final double scale = Math.min(1d, (double) MAX_EDGE / Math.max(width, height));
    return new int[] {
      Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale))
    };
  }

  private void readFrames(final InputStream input, final int width, final int height) throws IOException {
    // multiplyExact throws on int overflow instead of allocating a wrong-sized buffer.
    final int bytes = Math.multiplyExact(Math.multiplyExact(width, height), 4);
    byte[] buffer = new byte[bytes];
    long windowStart = System.currentTimeMillis();
    int frameCount = 0;
    while (!closed && readFull(input, buffer)) {
      frameCount++;
      final long now = System.currentTimeMillis();
      if (now - windowStart >= 1_000L) {
        framesPerSecond = Math.round(frameCount * 1_000f / (now - windowStart));
        frameCount = 0;
        windowStart = now;
      }
      final byte[] next = acceptFrame(buffer, width, height, now);
      // Keeps the returned array only if it matches this run's frame size, otherwise allocates; a
      // dropped black frame comes back as the same array.
      buffer = next != null && next.length == bytes ? next : new byte[bytes];
    }
  }

  /**
   * Each portal frame is an 8-byte header of little-endian width and height followed by
   * width*height*4 BGRA bytes, so the size may change between frames.
   */
  private void readPortalFrames(final InputStream input) throws IOException {
    final byte[] header = new byte[8];
    long windowStart = System.currentTimeMillis();
    int frameCount = 0;
    while (!closed && readFull(input, header)) {
      final int width = littleEndianInt(header, 0);
      final int height = littleEndianInt(header, 4);
      // These bounds keep width*height*4 within int range (at most 64,000,000 bytes) and reject a
      // corrupt header before allocating.
      if (width <= 0
          || height <= 0
          || width > 8192
          || height > 8192
          || (long) width * height > 16_000_000L) {
        throw new IOException("Tamaño Wayland inválido");
      }

      final int bytes = width * height * 4;
      byte[] buffer = recyclable.getAndSet(null);
      if (buffer == null || buffer.length != bytes) buffer = new byte[bytes];
      // A stream that ends mid-frame drops the partial frame and stops.
      if (!readFull(input, buffer)) break;

      sourceWidth = width;
      sourceHeight = height;
      final long now = System.currentTimeMillis();
      frameCount++;
      if (now - windowStart >= 1_000L) {
        framesPerSecond = Math.round(frameCount * 1_000f / (now - windowStart));
        frameCount = 0;
        windowStart = now;
      }
      final byte[] next = acceptFrame(buffer, width, height, now);
      if (next != null) recyclable.set(next);
    }
  }

  /**
   * Returns an array the caller may reuse: the same pixels when a black frame is dropped, else the
   * pixels of an unconsumed frame it replaced, else the spare from recyclable, which may be null.
   */
  private byte[] acceptFrame(
      final byte[] pixels, final int width, final int height, final long now) {
    // Set even for dropped frames, because data is flowing.
    captureActive = true;
    // Short black bursts after a visible frame are skipped so the last image stays on screen.
    if (nearlyBlack(pixels)) {
      if (hasVisibleFrame) {
        if (blackSince == 0L) blackSince = now;
        if (now - blackSince < 750L) return pixels;
      }
    } else {
      hasVisibleFrame = true;
      blackSince = 0L;
    }
    // Adjustment is applied in place on the worker before the frame is published.
    ScreenColor.adjustBgra(pixels, brightness, saturation, tintColor);
    final Frame previous = pending.getAndSet(new Frame(pixels, width, height));
    return previous == null ? recyclable.getAndSet(null) : previous.pixels();
  }

  /**
   * Samples one pixel every 256 bytes (every 64th BGRA pixel) and checks that B, G and R are below
   * 8, ignoring alpha. At least 99% dark samples count as black, such as 990 of 1000; an array too
   * short to sample is never black.
   */
  static boolean nearlyBlack(final byte[] pixels) {
    int samples = 0;
    int dark = 0;
    for (int i = 0; i + 2 < pixels.length; i += 256) {
      samples++;
      if ((pixels[i] & 255) < 8 && (pixels[i + 1] & 255) < 8 && (pixels[i + 2] & 255) < 8) {
        dark++;
      }
    }
    return samples > 0 && dark * 100 >= samples * 99;
  }

  /**
   * Bytes 00 05 00 00 read as 0x0500 = 1280.
   */
  static int littleEndianInt(final byte[] bytes, final int offset) {
    return (bytes[offset] & 255)
        | (bytes[offset + 1] & 255) << 8
        | (bytes[offset + 2] & 255) << 16
        | (bytes[offset + 3] & 255) << 24;
  }

  /**
   * Loops until the buffer is full; returns false at end of stream even after a partial read,
   * discarding those bytes.
   */
  static boolean readFull(final InputStream input, final byte[] buffer) throws IOException {
    int offset = 0;
    while (offset < buffer.length) {
      final int count = input.read(buffer, offset, buffer.length - offset);
      if (count < 0) return false;
      if (count > 0) offset += count;
    }
    return true;
  }

  /**
   * Runs until the process closes stderr. WAYLAND_TOKEN: lines are stored under this screen id;
   * other non-blank lines become lastError, cut to 180 characters.
   */
  private void drainErrors(final Process target) {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(target.getErrorStream()))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.startsWith("WAYLAND_TOKEN:")) {
          WAYLAND_TOKENS.put(screenId, line.substring("WAYLAND_TOKEN:".length()));
        } else if (!line.isBlank()) {
          lastError = line.length() > 180 ? line.substring(0, 180) : line;
        }
      }
    } catch (final IOException ignored) {
    }
  }

  /**
   * Ignored after close() so that shutdown is not reported as a failure.
   */
  private void fail(final String reason) {
    if (closed) return;
    failed = true;
    status = reason == null ? "Captura no disponible" : reason;
    FloatingScreensClient.LOGGER.warn("No se pudo iniciar la captura de {}: {}", title, status);
  }

  /**
   * An interrupt, as sent by close(), marks the stream closed and restores the interrupt flag so
   * the capture loops exit.
   */
  private void pause(final long millis) {
    try {
      Thread.sleep(millis);
    } catch (final InterruptedException ex) {
      Thread.currentThread().interrupt();
      closed = true;
    }
  }

  /**
   * Takes the latest pending frame, or returns the current id unchanged when there is none (null
   * before the first frame). A size change destroys the old texture and passes a new one with a
   * fresh random id to method_4616, so callers must use the id returned on each call.
   */
  class_2960 texture() {
    if (!captureActive) return textureId;
    final Frame frame = pending.getAndSet(null);
    if (frame == null) return textureId;
    if (texture == null || textureWidth != frame.width() || textureHeight != frame.height()) {
      destroyTexture();
      texture =
          MinecraftCompat.createTexture(frame.width(), frame.height());
      textureId =
          class_2960.method_60655("pantallasflotantes", "ventana/" + UUID.randomUUID());
      class_310.method_1551().method_1531().method_4616(textureId, texture);
      textureWidth = frame.width();
      textureHeight = frame.height();
    }

    final class_1011 image = texture.method_4525();
    final byte[] pixels = frame.pixels();
    // Writes each BGRA pixel into the texture image row by row; index advances 4 bytes per pixel.
    for (int y = 0, index = 0; y < frame.height(); y++) {
      for (int x = 0; x < frame.width(); x++, index += 4) {
        MinecraftCompat.setColor(image, x, y, bgraToAbgr(pixels, index));
      }
    }
    texture.method_4524();
    // The drawn array becomes the spare for the worker's next frame.
    recyclable.set(pixels);
    return textureId;
  }

  int sourceWidth() {
    return sourceWidth;
  }

  int sourceHeight() {
    return sourceHeight;
  }

  int framesPerSecond() {
    return framesPerSecond;
  }

  boolean failed() {
    return failed;
  }

  String status() {
    return status;
  }

  /**
   * Packs with opaque alpha and B in bits 16-23, G in 8-15 and R in 0-7: B=0x10, G=0x20, R=0x30
   * gives 0xFF102030.
   */
  static int bgraToAbgr(final byte[] pixels, final int index) {
    return 0xFF000000
        | (pixels[index] & 255) << 16
        | (pixels[index + 1] & 255) << 8
        | (pixels[index + 2] & 255);
  }

  /**
   * Swaps the lowest and third bytes and keeps alpha and green: 0xFF102030 becomes 0xFF302010.
   */
  static int abgrToArgb(final int abgr) {
    return (abgr & 0xFF00FF00) | (abgr & 255) << 16 | ((abgr >>> 16) & 255);
  }

  private void destroyTexture() {
    if (textureId != null) class_310.method_1551().method_1531().method_4615(textureId);
    texture = null;
    textureId = null;
  }

  @Override
  public void close() {
    // closed is set first so the loops stop and fail() stays silent; interrupting the worker ends
    // any pause, and killing the process ends a blocked read.
    closed = true;
    captureActive = false;
    if (worker != null) worker.interrupt();
    final Process current = process;
    if (current != null) current.destroyForcibly();
    pending.set(null);
    recyclable.set(null);
    destroyTexture();
  }
}
