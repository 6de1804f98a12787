/*
 * Copies a window's pixels with Win32 GDI through JNA and returns them as top-down BGRA bytes.
 * capture draws the window into a bitmap selected into a memory device context, trying PrintWindow
 * first and then BitBlt from the window's own context. It reads the bitmap back with GetDIBits and
 * shrinks it with scaleBgra when the requested size differs. Each GDI object it creates is
 * released in a finally block, whichever step fails.
 */
package io.github.dravelia.floating;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.io.IOException;

final class WindowsWindowCapture {
  /**
   * PrintWindow flag that asks for the fully rendered content; SRCCOPY below is the plain-copy
   * raster operation for BitBlt.
   */
  private static final int PW_RENDERFULLCONTENT = 2;
  private static final int SRCCOPY = 0x00CC0020;

  /**
   * Binds PrintWindow from user32 directly; only this one call is declared here.
   */
  private interface User32Capture extends StdCallLibrary {
    User32Capture INSTANCE = Native.load("user32", User32Capture.class, W32APIOptions.DEFAULT_OPTIONS);

    boolean PrintWindow(WinDef.HWND window, WinDef.HDC memoryDc, int flags);
  }

  private WindowsWindowCapture() {
  }

  static byte[] capture(
      final long handle,
      final int sourceWidth,
      final int sourceHeight,
      final int width,
      final int height)
      throws IOException {
    // Invalid input is reported as IOException, which the caller's retry loop counts as a failure.
    if (handle == 0L || sourceWidth <= 0 || sourceHeight <= 0 || width <= 0 || height <= 0) {
      throw new IOException("Ventana sin tamaño válido");
    }

    final WinDef.HWND window = new WinDef.HWND(Pointer.createConstant(handle));
    final WinDef.HDC windowDc = User32.INSTANCE.GetDC(window);
    if (windowDc == null) throw new IOException("Windows no entregó el contexto gráfico de la ventana");
    WinDef.HDC memoryDc = null;
    WinDef.HBITMAP bitmap = null;
    WinNT.HANDLE previous = null;
    try {
      memoryDc = GDI32.INSTANCE.CreateCompatibleDC(windowDc);
      if (memoryDc == null) throw new IOException("No se pudo crear el contexto de captura");
      bitmap = GDI32.INSTANCE.CreateCompatibleBitmap(windowDc, sourceWidth, sourceHeight);
      if (bitmap == null) throw new IOException("No se pudo crear el búfer de captura");
      previous = GDI32.INSTANCE.SelectObject(memoryDc, bitmap);

      // If PrintWindow fails, BitBlt copies from the window's screen context instead.
      boolean captured = User32Capture.INSTANCE.PrintWindow(window, memoryDc, PW_RENDERFULLCONTENT);
      if (!captured) {
        captured =
            GDI32.INSTANCE.BitBlt(
                memoryDc, 0, 0, sourceWidth, sourceHeight, windowDc, 0, 0, SRCCOPY);
      }
      if (!captured) throw new IOException("Windows rechazó la captura de la ventana");

      // The bitmap is deselected before GetDIBits, which requires that it not be selected into a
      // device context; previous is cleared so the finally block does not select it again.
      if (previous != null) {
        GDI32.INSTANCE.SelectObject(memoryDc, previous);
        previous = null;
      }

      final WinGDI.BITMAPINFO info = new WinGDI.BITMAPINFO();
      info.bmiHeader.biSize = info.bmiHeader.size();
      info.bmiHeader.biWidth = sourceWidth;
      // A negative height requests top-down rows, so row 0 is the top of the window, matching the
      // row order texture() writes.
      info.bmiHeader.biHeight = -sourceHeight;
      info.bmiHeader.biPlanes = 1;
      info.bmiHeader.biBitCount = 32;
      info.bmiHeader.biCompression = WinGDI.BI_RGB;
      // An overflowing size throws ArithmeticException rather than allocating a short buffer.
      final long byteCount = Math.multiplyExact(Math.multiplyExact((long) sourceWidth, sourceHeight), 4L);
      final Memory pixels = new Memory(byteCount);
      final int rows =
          GDI32.INSTANCE.GetDIBits(memoryDc, bitmap, 0, sourceHeight, pixels, info, WinGDI.DIB_RGB_COLORS);
      // Getting fewer rows than requested is treated as a failure.
      if (rows != sourceHeight) throw new IOException("Windows devolvió una captura incompleta");
      final byte[] full = pixels.getByteArray(0L, Math.toIntExact(byteCount));
      return sourceWidth == width && sourceHeight == height
          ? full
          : scaleBgra(full, sourceWidth, sourceHeight, width, height);
    } finally {
      // Cleanup runs in reverse order of creation, and the window context is released on every
      // path.
      if (previous != null && memoryDc != null) GDI32.INSTANCE.SelectObject(memoryDc, previous);
      if (bitmap != null) GDI32.INSTANCE.DeleteObject(bitmap);
      if (memoryDc != null) GDI32.INSTANCE.DeleteDC(memoryDc);
      User32.INSTANCE.ReleaseDC(window, windowDc);
    }
  }

  /**
   * Nearest-neighbour scaling that copies all four bytes: shrinking 2560 to 1280 wide, x=5 reads
   * source column 5*2560/1280 = 10; the min clamps keep indices in range.
   */
  static byte[] scaleBgra(
      final byte[] source,
      final int sourceWidth,
      final int sourceHeight,
      final int width,
      final int height) {
    if (source.length != sourceWidth * sourceHeight * 4) {
      throw new IllegalArgumentException("Tamaño de captura inválido");
    }
    final byte[] target = new byte[width * height * 4];
    for (int y = 0; y < height; y++) {
      final int sourceY = Math.min(sourceHeight - 1, y * sourceHeight / height);
      for (int x = 0; x < width; x++) {
        final int sourceX = Math.min(sourceWidth - 1, x * sourceWidth / width);
        final int from = (sourceY * sourceWidth + sourceX) * 4;
        final int to = (y * width + x) * 4;
        target[to] = source[from];
        target[to + 1] = source[from + 1];
        target[to + 2] = source[from + 2];
        target[to + 3] = source[from + 3];
      }
    }
    return target;
  }
}
