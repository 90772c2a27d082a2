/*
 * Holds one decoded video frame in a reusable direct ByteBuffer. The RGB initializer treats it as
 * one region, the YUV initializer splits it into three plane views with per-plane strides, and
 * clear drops the buffer so the next initializer allocates a new one.
 */
package com.sydavel.player;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Output buffer dedicated for FFmpeg decoder.
 */
public class FFmpegOutputBuffer {
    public int width;
    public int height;
    public int mode;
    public int[] yuvStrides;
    public long timestampUs;
    public int flags;
    public ByteBuffer data;
    public ByteBuffer[] yuvPlanes;

    /**
     * Initializes the buffer for RGB frames.
     *
     * @param width  width
     * @param height height
     */
    public void initForRgbFrame(int width, int height) {
        this.width = width;
        this.height = height;
        // Two bytes per pixel, so a 4x2 frame needs 16 bytes.
        int minimumRgbSize = width * height * 2;
        // A buffer that is already large enough is reused, so its capacity can exceed the limit
        // set below.
        if (data == null || data.capacity() < minimumRgbSize) {
            data = ByteBuffer.allocateDirect(minimumRgbSize);
            // The plane views of the replaced buffer are dropped along with it.
            yuvPlanes = null;
        }
        ((Buffer) data).position(0);
        ((Buffer) data).limit(minimumRgbSize);
    }

    /**
     * Initializes the buffer for YUV frames.
     *
     * @param width     width
     * @param height    height
     * @param yStride   y stride
     * @param uvStride  uv stride
     */
    public void initForYuvFrame(int width, int height, int yStride, int uvStride) {
        this.width = width;
        this.height = height;
        int yLength = yStride * height;
        // Chroma rows are half the luma rows, rounded up. With height 3, yStride 8 and uvStride 4,
        // this gives yLength 24, uvLength 4 * 2 = 8, and a total of 24 + 8 + 8 = 40.
        int uvLength = uvStride * ((height + 1) / 2);
        int minimumYuvSize = yLength + (uvLength * 2);

        if (data == null || data.capacity() < minimumYuvSize) {
            data = ByteBuffer.allocateDirect(minimumYuvSize);
        }
        ((Buffer) data).limit(minimumYuvSize);

        if (yuvPlanes == null) {
            yuvPlanes = new ByteBuffer[3];
        }

        ((Buffer) data).position(0);
        // Each slice shares data's content and starts at its current position, so the position
        // must move before each slice. The limit set above caps the V slice at uvLength, and data
        // is left positioned at the V plane.
        yuvPlanes[0] = data.slice();
        ((Buffer) yuvPlanes[0]).limit(yLength);
        ((Buffer) data).position(yLength);
        yuvPlanes[1] = data.slice();
        ((Buffer) yuvPlanes[1]).limit(uvLength);
        ((Buffer) data).position(yLength + uvLength);
        yuvPlanes[2] = data.slice();
        ((Buffer) yuvPlanes[2]).limit(uvLength);

        if (yuvStrides == null) {
            yuvStrides = new int[3];
        }

        yuvStrides[0] = yStride;
        yuvStrides[1] = uvStride;
        yuvStrides[2] = uvStride;
    }

    /**
     * Frees the data.
     */
    public void clear() {
        if (data != null) {
            ((Buffer) data).clear();
            data = null;
        }
    }
}
