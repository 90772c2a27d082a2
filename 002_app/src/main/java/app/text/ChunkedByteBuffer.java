/*
 * Collects written bytes in a list of byte arrays, each at least double the size of the one
 * before. Growing therefore adds a new chunk instead of copying earlier data, and toByteArray
 * joins the chunks into one array. count is the total written, and baseOffset is where
 * currentBuffer starts within that total.
 */
package app.text;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class ChunkedByteBuffer extends OutputStream {
    public static final byte[] EMPTY_BUFFER;
    public int bufferIndex;
    public int baseOffset;
    public byte[] currentBuffer;
    public int count;
    public final List<byte[]> buffers;

    public ChunkedByteBuffer() {
        this.buffers = new ArrayList<byte[]>();
        synchronized (this) {
            this.ensureCapacity(1024);
        }
    }

    /**
     * When no later chunk exists, it allocates one twice the current chunk's size, or newcount
     * minus the current chunk's start if that is larger. For example, with a full 1024-byte first
     * chunk, ensureCapacity(1025) adds a 2048-byte chunk starting at offset 1024. Otherwise it
     * moves on to the next chunk already in the list.
     */
    public final void ensureCapacity(int newcount) {
        if (this.bufferIndex >= this.buffers.size() - 1) {
            int baseOffset;
            if (this.currentBuffer == null) {
                baseOffset = 0;
            }
            else {
                newcount = Math.max(this.currentBuffer.length << 1, newcount - this.baseOffset);
                baseOffset = this.baseOffset + this.currentBuffer.length;
            }
            this.baseOffset = baseOffset;
            this.bufferIndex += 1;
            this.currentBuffer = new byte[newcount];
            this.buffers.add(this.currentBuffer);
        }
        else {
            this.baseOffset += this.currentBuffer.length;
            this.currentBuffer = this.buffers.get(++this.bufferIndex);
        }
    }

    @Override
    public void close() throws IOException {
    }

    /**
     * Copies each chunk in order, taking only as many bytes as remain, so the unused tail of the
     * last chunk is skipped. With nothing written it returns the shared empty array.
     */
    public synchronized byte[] toByteArray() {
        if (this.count == 0) {
            return ChunkedByteBuffer.EMPTY_BUFFER;
        }
        int remaining = this.count;
        final byte[] newBuf = new byte[remaining];
        int pos = 0;
        for (final byte[] buf : this.buffers) {
            final int c = Math.min(buf.length, remaining);
            System.arraycopy(buf, 0, newBuf, pos, c);
            pos += c;
            remaining -= c;
            if (remaining == 0) {
                break;
            }
        }
        return newBuf;
    }

    @Override
    @Deprecated
    public String toString() {
        return new String(this.toByteArray(), Charset.defaultCharset());
    }

    @Override
    public synchronized void write(final int datum) {
        // index is the position inside the current chunk, and reaching the chunk's length means it
        // is full.
        int index = this.count - this.baseOffset;
        if (index == this.currentBuffer.length) {
            this.ensureCapacity(this.count + 1);
            index = 0;
        }
        this.currentBuffer[index] = (byte) datum;
        ++this.count;
    }

    @Override
    public void write(final byte[] data, final int offset, int length) {
        // The offset + length < 0 test catches int overflow of the sum.
        if (offset < 0 || offset > data.length || length < 0 || offset + length > data.length || offset + length < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return;
        }
        synchronized (this) {
            final int newcount = this.count + length;
            int remaining = length;
            int inBufferPos = this.count - this.baseOffset;
            while (remaining > 0) {
                final int part = Math.min(remaining, this.currentBuffer.length - inBufferPos);
                // The source position is offset plus the bytes already copied. A write larger than
                // the free space is split across chunks, and passing newcount lets the new chunk
                // take the whole rest at once.
                System.arraycopy(data, offset + length - remaining, this.currentBuffer, inBufferPos, part);
                remaining -= part;
                if (remaining > 0) {
                    this.ensureCapacity(newcount);
                    inBufferPos = 0;
                }
            }
            this.count = newcount;
        }
    }

    static {
        EMPTY_BUFFER = new byte[0];
    }
}
