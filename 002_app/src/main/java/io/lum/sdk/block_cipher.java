/*
 * Reads and writes log files made of plain text mixed with encrypted records, each record being
 * MAGIC, a 16-byte IV, the ciphertext length, an Adler-style checksum of the text, then AES/CTR
 * ciphertext. file_writer encrypts each written string into one such record, appended through its
 * own buffered stream. input_stream scans raw bytes for MAGIC, passes non-matching bytes through
 * unchanged, and replaces each record whose header, decryption and checksum all succeed with its
 * decrypted bytes. Output that does not fit the caller's buffer is held in m_prev_buf and handed
 * out first on the next read.
 */
package io.lum.sdk;

import android.util.Pair;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class block_cipher
{
/**
 * Map keys for the record fields; the order and sizes of the header fields come from get_pairs.
 */
private static final String IV = "iv";
private static final String ENC_SZ = "enc_sz";
private static final String CRC = "crc";
private static final String ENC = "enc";

private static final int INT_SZ = 4;
private static final int IV_SZ = 16;
private static final byte[] MAGIC = util.hex_to_bytes("E5321F92");
private static final int MAGIC_SZ = 4;

private static final SecretKeySpec KEY_SPEC =
    new SecretKeySpec(util.hex_to_bytes("JuXhNsnDvZvpVHQkWayaxyksyeKnxdkD"),
    "AES");

/**
 * CTR mode with no padding makes the ciphertext exactly as long as the UTF input bytes, so enc_sz
 * is also the decrypted length.
 */
private static Cipher create_cipher() throws NoSuchAlgorithmException,
    NoSuchPaddingException {

    String str = new StringBuilder("AES").append("/CTR/NoPadding").toString();

    return Cipher.getInstance(str);

}

/**
 * Adler-32 style sum over the string's code points, seeded with the given value; with seed 0, "ab"
 * gives s1=97 then 195 and s2=97 then 292, so 292<<16|195.
 */
private static int adler32(String str, int adler32) {
        int s1 = adler32 & 0xffff;
        int s2 = (adler32 >>> 16) & 0xffff;
        int n = str.length();
        int i = 0;
        while (i < n) {
            // Reducing modulo 65521 at most every 5552 steps keeps s1 and s2 from overflowing an
            // int.
            int k = Math.min(n - i, 5552);
            do {
                s1 += str.codePointAt(i++);
                s2 += s1;
            } while (--k > 0);
            s1 %= 65521;
            s2 %= 65521;
        }
        return s2 << 16 | s1;
}

/**
 * Full header length, magic included: 4+16+4+4 = 28 bytes.
 */
private static int get_pair_size() {

    int size = MAGIC_SZ;

    for (Pair<String, Integer> pair : get_pairs()) {

        size += pair.second;

    }

    return size;

}

/**
 * The order here is the on-disk order; get_values must list its values in the same order and
 * sizes.
 */
private static ArrayList<Pair<String, Integer>> get_pairs() {

    return new ArrayList<>(Arrays.asList(
        new Pair<>(IV,           IV_SZ),
        new Pair<>(ENC_SZ, INT_SZ),
        new Pair<>(CRC,    INT_SZ)));

}

private static ArrayList<byte[]> get_values(byte[] iv, int enc_sz, int crc) {

    return new ArrayList<byte[]>(Arrays.asList(
        iv,
        util.int_to_bytes(enc_sz),
        util.int_to_bytes(crc)));

}

/**
 * Only read(byte[]) decodes; the inherited read methods return raw file bytes.
 */
public static class input_stream extends FileInputStream {

private byte[] m_prev_buf;
private byte[] m_curr_buf;
private int    m_curr_buf_off = 0;

private int    m_magic_i = 0;
private byte[] m_magic_buf = new byte[MAGIC_SZ];

public input_stream(File in_file) throws FileNotFoundException {

    super(in_file);

}

/**
 * Copies as much of src as fits after dst_off and keeps the rest in m_prev_buf, replacing anything
 * already there.
 */
private int buf_write(byte[] dst_buf, int dst_off, byte[] src_buf,
    int src_len) {

    int n_write = Math.min(dst_buf.length - dst_off, src_len);

    if (n_write > 0) {

        System.arraycopy(src_buf, 0, dst_buf, dst_off, n_write);

    }

    int left = src_len - n_write;

    if (left > 0) {

        byte[] tmp_buf = new byte[left];

        System.arraycopy(src_buf, n_write, tmp_buf, 0, left);

        m_prev_buf = tmp_buf;

    }

    return n_write;

}

/**
 * Fills buf from off with pass-through bytes until it is full, a record is handled, or the file
 * ends; returns the bytes written, or -1 when nothing was written at end of file.
 */
private int read_enc(byte[] buf, int off) throws IOException {

    int n = 0;

    while(true) {

        // The three-argument read is the inherited one, so this reads one raw byte and does not
        // recurse into read(byte[]).
        int r = read(m_magic_buf, m_magic_i, 1);

        if (r < 1) return n > 0 ? n : r;

        // A mismatch ends the partial match; every byte consumed for it, the mismatching one
        // included, goes out as plain text.
        if (m_magic_buf[m_magic_i] != MAGIC[m_magic_i]) {

            int n_write =
                buf_write(buf, off, m_magic_buf, m_magic_i + 1);

            n += n_write;
            off += n_write;
            m_magic_buf = new byte[MAGIC_SZ];
            m_magic_i = 0;

            if (off == buf.length) return n;

            continue;

        }

        m_magic_i++;

        if (m_magic_i == MAGIC_SZ) break;

    }

    m_curr_buf = new byte[get_pair_size()];
    System.arraycopy(m_magic_buf, 0, m_curr_buf, 0, m_magic_buf.length);
    m_magic_i = 0;
    m_magic_buf = new byte[MAGIC_SZ];
    m_curr_buf_off = 0;

    HashMap<String, byte[]> map = new HashMap<>();

    for (Pair<String, Integer> pair : get_pairs()) {

        String key = pair.first;
        int sz = pair.second;

        // A short read of a header field ends the record; the bytes collected so far are passed
        // through as plain text.
        if (!read_entity(map, key, sz)) return n + read_enc_fail(buf, off);

        m_curr_buf_off += sz;

    }

    try {

        byte[] iv  = map.get(IV);
        int enc_sz = util.bytes_to_int(map.get(ENC_SZ));
        int crc    = util.bytes_to_int(map.get(CRC));

        // The buffer is grown to also hold the ciphertext, so a failed record can be passed
        // through whole; a negative enc_sz throws here and reaches the catch.
        byte[] new_buf = new byte[m_curr_buf.length + enc_sz];

        System.arraycopy(m_curr_buf, 0, new_buf, 0, m_curr_buf_off);

        m_curr_buf = new_buf;

        if (!read_entity(map, ENC, enc_sz)) return n + read_enc_fail(buf, off);

        byte[] enc = map.get(ENC);
        m_curr_buf_off += enc_sz;

        Cipher cipher = create_cipher();

        cipher.init(Cipher.DECRYPT_MODE, KEY_SPEC, new IvParameterSpec(iv));

        byte[] decrypted = cipher.doFinal(enc);
        String decrypted_str = util.byte2str(decrypted);

        if (decrypted_str == null) {

            return n + read_enc_fail(buf, off);

        }

        // A checksum mismatch means the wrong data was decrypted, so the raw bytes are returned
        // instead.
        if (adler32(decrypted_str, 0) != crc) {

            return n + read_enc_fail(buf, off);

        }

        int n_dec = buf_write(buf, off, decrypted, decrypted.length);

        return n + n_dec;

    }  catch(Exception e) {

        return n + read_enc_fail(buf, off);

    } finally {

        // Runs after the return expression, so read_enc_fail has already copied m_curr_buf.
        m_curr_buf = null;

    }

}

private int read_enc_fail(byte[] buf, int off) {

    return buf_write(buf, off, m_curr_buf, m_curr_buf_off);

}

/**
 * Succeeds only if all sz bytes arrive in one call; the buffer is stored even on a short read.
 */
private boolean read_entity(HashMap<String, byte[]> map, String key, int sz)
    throws IOException {

    byte[] tmp_buf = new byte[sz];

    int r = read(tmp_buf, 0, sz);

    // read() returns -1 at end of file
    if (r > 0) {

        System.arraycopy(tmp_buf, 0, m_curr_buf, m_curr_buf_off, r);

    }

    map.put(key, tmp_buf);

    return r == sz;

}

/**
 * Drains leftover output first, then repeats read_enc until buf is full or the file ends; -1 is
 * returned only if no byte was produced.
 */
@Override
public synchronized int read(byte[] buf) throws IOException {

    int n = 0;
    int tmp_write;

    n = read_prev_buf(buf);

    while (n < buf.length) {

        tmp_write = read_enc(buf, n);

        if (tmp_write != -1) {

            n += tmp_write;

        } else {

            if (n == 0)  n = tmp_write;

            break;

        }

    }

    return n;

}

/**
 * Copies leftover bytes to the start of buf and keeps any part that does not fit for the next
 * call.
 */
public int read_prev_buf(byte[] buf) {

    if (m_prev_buf == null) return 0;

    int n_write = Math.min(m_prev_buf.length, buf.length);

    System.arraycopy(m_prev_buf, 0, buf, 0, n_write);

    if (n_write < m_prev_buf.length) {

        int left = m_prev_buf.length - buf.length;
        byte[] tmp_buf = new byte[left];

        System.arraycopy(m_prev_buf, n_write, tmp_buf, 0, left);

        m_prev_buf = tmp_buf;

    } else {

        m_prev_buf = null;

    }

    return n_write;

}

}

/**
 * The FileWriter base opens the file for appending, but write(String) sends its bytes through
 * m_buffer, a second append stream on the same file.
 */
public static class file_writer extends FileWriter {

private BufferedOutputStream m_buffer;

public file_writer(File file) throws IOException {

    super(file, true);

    FileOutputStream stream = new FileOutputStream(file, true);
    m_buffer = new BufferedOutputStream(stream);

}

private Cipher get_cipher() throws InvalidAlgorithmParameterException,
    InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

    Cipher cipher = create_cipher();

    byte[] iv = new byte[IV_SZ];

    // A fresh random IV for each record; CTR must not reuse an IV under the same key.
    SecureRandom rand = new SecureRandom();
    rand.nextBytes(iv);

    cipher.init(Cipher.ENCRYPT_MODE, KEY_SPEC, new IvParameterSpec(iv));

    return cipher;

}

/**
 * Any exception ends the call silently; MAGIC may already be in the buffer when encryption fails.
 */
@Override
public void write(String str) {

    try {

        Cipher cipher = get_cipher();

        m_buffer.write(MAGIC);

        byte[] enc = cipher.doFinal(str.getBytes());

        int crc = adler32(str, 0);

        for (byte[] value : get_values(cipher.getIV(), enc.length, crc)) {

            m_buffer.write(value);

        }

        m_buffer.write(enc);
        m_buffer.flush();

    } catch (Exception e) {}

}

}

}
