/*
 * Pulls unsynchronized lyrics text out of an ID3v2.3 or v2.4 tag at the start of an audio stream
 * opened through the content resolver. read checks the ten-byte header and loads the whole tag
 * into memory. It steps over an extended header when one is flagged, then walks the frames until
 * it reaches the first USLT frame, whose text it decodes and trims. synchsafe and bigEndianInt
 * decode the four-byte sizes, which version 4 stores with seven bits per byte and version 3 as
 * plain integers.
 */
package com.leo.reproductor;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

final class EmbeddedLyrics {
    /**
     * Yields an empty string for a missing stream, a non-ID3 or other-version file, an oversized
     * tag, a missing USLT frame, or any exception, such as a stream shorter than the tag claims.
     */
    static String read(Context context, Uri uri) {
        try (InputStream raw = context.getContentResolver().openInputStream(uri)) {
            if (raw == null) {
                return "";
            }
            DataInputStream in = new DataInputStream(raw);
            byte[] header = new byte[10];
            in.readFully(header);
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (header[3] != 3 && header[3] != 4)) {
                return "";
            }
            // The size in bytes 6 to 9 excludes the ten-byte header, and the 5 MiB cap bounds the
            // buffer allocated next.
            int tagSize = synchsafe(header, 6);
            if (tagSize < 0 || tagSize > 5_242_880) {
                return "";
            }
            byte[] tag = new byte[tagSize];
            in.readFully(tag);
            int offset = 0;
            // Skip the extended header when the flag is set
            if ((header[5] & 0x40) != 0 && tag.length >= 4) {
                // A version 4 extended header counts its own size bytes, but a version 3 one does
                // not, hence the extra 4.
                offset = header[3] == 4 ? synchsafe(tag, 0) : bigEndianInt(tag, 0) + 4;
            }
            while (offset + 10 <= tag.length) {
                String id = new String(tag, offset, 4, StandardCharsets.US_ASCII);
                int size = header[3] == 4 ? synchsafe(tag, offset + 4) : bigEndianInt(tag, offset + 4);
                offset += 10;
                // A zero size is where padding begins, and a size running past the tag means a
                // damaged frame, so the walk stops in both cases.
                if (size <= 0 || offset + size > tag.length) {
                    break;
                }
                if ("USLT".equals(id) && size > 4) {
                    int encoding = tag[offset] & 0xff;
                    // Past the encoding byte and the three-byte language code
                    int position = offset + 4;
                    boolean wide = encoding == 1 || encoding == 2;
                    // Skip the null-terminated content descriptor
                    while (position + (wide ? 1 : 0) < offset + size) {
                        if (tag[position] == 0 && (!wide || tag[position + 1] == 0)) {
                            position += wide ? 2 : 1;
                            break;
                        }
                        position += wide ? 2 : 1;
                    }
                    Charset charset =
                            encoding == 1 ? StandardCharsets.UTF_16 :
                                    encoding == 2 ? StandardCharsets.UTF_16BE :
                                            encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
                    // Math.max keeps the length at zero when an unterminated descriptor has pushed
                    // position to the end of the frame.
                    return new String(tag, position, Math.max(0, offset + size - position), charset).trim();
                }
                offset += size;
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private static int synchsafe(byte[] value, int offset) {
        // Each byte contributes seven bits, so the bytes 00 00 02 01 give (2 << 7) | 1 = 257.
        return ((value[offset] & 0x7f) << 21) | ((value[offset + 1] & 0x7f) << 14) |
                ((value[offset + 2] & 0x7f) << 7) | (value[offset + 3] & 0x7f);
    }

    private static int bigEndianInt(byte[] value, int offset) {
        return ((value[offset] & 0xff) << 24) | ((value[offset + 1] & 0xff) << 16) |
                ((value[offset + 2] & 0xff) << 8) | (value[offset + 3] & 0xff);
    }
}
