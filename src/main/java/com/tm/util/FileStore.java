/*
 * Reads, appends and deletes app-private files and packs key/value records into text lines, with
 * each static method forwarding to one shared Store instance. packRecord turns "key;value" into
 * gzip-compressed Base64 without line breaks, and writeFile appends it plus a newline in append
 * mode, so a file grows into one record per line. readAndDelete fetches such a file and removes
 * it, and unpackRecords splits the bytes on newlines, decodes each line and groups the payloads by
 * key. Methods without a Context parameter take it from CoreMediator.getContext(), and errors
 * caught inside their try blocks are passed to CoreMediator.reportException rather than thrown.
 */
package com.tm.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.tm.monitoring.CoreMediator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * With keys/value support
 */
public class FileStore {
    /**
     * Package-private and not final, so code in the same package can replace the instance that
     * every static method delegates to.
     */
    static Store store = new Store();

    public static byte[] readAndDelete(String filename) {
        return store.readAndDelete(filename);
    }

    public static byte[] packRecord(byte[] key, byte[] value) {
        return store.packRecord(key, value);
    }

    public static HashMap<String, ByteArrayOutputStream> unpackRecords(@NonNull byte[] raw) {
        return store.unpackRecords(raw);
    }

    public static void writeFile(byte[] data, String filename) {
        store.writeFile(data, filename);
    }

    public static void writeFileIn(Context context, byte[] data, String filename, int mode) {
        store.writeFileIn(context, data, filename, mode);
    }

    @Nullable
    public static byte[] readFile(String filename) {
        return store.readFile(filename);
    }

    @Nullable
    public static byte[] readFileIn(Context context, String filename) {
        return store.readFileIn(context, filename);
    }

    @Nullable
    public static byte[] readStream(InputStream is) {
        return store.readStream(is);
    }

    public static boolean isEmpty(String filename) {
        return store.isEmpty(filename);
    }

    static class Store {
        public byte[] readAndDelete(String filename) {
            return readAndDeleteIn(CoreMediator.getContext(), filename);
        }

        /**
         * Reads before deleting, because reading afterwards would find no file; the delete runs
         * even when the file is missing or the read failed, and its result is ignored, so the
         * caller only learns of this through a null return.
         */
        public byte[] readAndDeleteIn(Context context, String filename) {
            byte[] data = readFileIn(context, filename);
            //noinspection ResultOfMethodCallIgnored
            context.deleteFile(filename);
            return data;
        }

        /**
         * Builds key bytes, one ';' byte, then value bytes, for example key "ab" and value "xyz"
         * give the 6 bytes "ab;xyz". It returns null if compression or encoding throws. NO_WRAP
         * keeps the output on one line, which the newline-based splitting in unpackRecords depends
         * on.
         */
        public byte[] packRecord(byte[] key, byte[] value) {

            byte[] out = null;

            // unpackRecords splits at the first ';', so a key that contains ';' does not come back
            // unchanged, while a value may contain ';'.
            byte[] buffer = new byte[key.length + value.length + 1];
            System.arraycopy(key, 0, buffer, 0, key.length);
            buffer[key.length] = ';';
            System.arraycopy(value, 0, buffer, key.length + 1, value.length);

            try {
                out = Base64.encode(DataCodec.gzipCompress(buffer), Base64.NO_WRAP);
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }
            return out;
        }

        /**
         * Returns null when no line could be decoded; otherwise it returns a map from each key to
         * the concatenation of its payloads in file order.
         */
        public HashMap<String, ByteArrayOutputStream> unpackRecords(@NonNull byte[] raw) {
            // raw holds newline-terminated Base64 records of compressed "key;value" data
            int sz = raw.length;
            int start = 0;
            int end = ByteBuilder.indexOf(raw, start, (byte) '\n');
            ArrayList<byte[]> blocks = new ArrayList<>();
            // The loop runs only while end is positive, so a newline at the very first byte (end
            // == 0) ends it before anything is decoded. A line that fails Base64 or gzip decoding
            // is reported and skipped, and later lines are still read.
            while (end > 0 && start < sz) {
                byte[] entry = new byte[end - start];
                System.arraycopy(raw, start, entry, 0, entry.length);
                try {
                    byte[] uncompressed = DataCodec.gzipDecompress(Base64.decode(entry, Base64.NO_WRAP));
                    blocks.add(uncompressed);
                } catch (Exception e) {
                    CoreMediator.reportException(e);
                }
                // The next search starts just past the newline that ended this record.
                start = end + 1;
                end = ByteBuilder.indexOf(raw, start, (byte) '\n');
            }
            if (blocks.isEmpty()) {
                return null;
            }
            HashMap<String, ByteArrayOutputStream> map = new HashMap<>();
            for (byte[] block : blocks) {
                int indexOfSeparator = ByteBuilder.indexOf(block, 0, (byte) ';');
                // Needs a non-empty key and a non-empty payload, and blocks without ';' are
                // dropped; for "ab;xyz" the separator is at 2, giving payload offset 3 and length
                // 3.
                if (indexOfSeparator > 0 && (indexOfSeparator + 1) < block.length) {
                    // Decodes the key with the platform default charset.
                    String key = new String(block, 0, indexOfSeparator);
                    int payloadOffset = indexOfSeparator + 1;
                    int payloadLength = block.length - indexOfSeparator - 1;
                    // Payloads of repeated keys are joined in order, so records "a;1" and "a;2"
                    // give "12" under key "a".
                    ByteArrayOutputStream baos = map.get(key);

                    if (baos == null) {
                        baos = new ByteArrayOutputStream();
                        map.put(key, baos);
                    }
                    try {
                        baos.write(block, payloadOffset, payloadLength);
                    } catch (Exception e) {
                        CoreMediator.reportException(e);
                    } finally {
                        // Closing a ByteArrayOutputStream has no effect, so a later record with
                        // the same key can still be written into it.
                        DataCodec.closeQuietly(baos);
                    }
                }
            }
            return map;
        }

        /**
         * Append mode together with the newline added in writeFileIn is what makes repeated calls
         * build the one-record-per-line layout that unpackRecords expects.
         */
        public void writeFile(byte[] data, String filename) {
            writeFileMode(data, filename, Context.MODE_APPEND);
        }

        public void writeFileMode(byte[] data, String filename, int mode) {
            writeFileIn(CoreMediator.getContext(), data, filename, mode);
        }

        /**
         * Adds a newline after the data whatever the mode; on failure the exception is reported,
         * nothing is returned, and part of the data may already have been written.
         */
        public void writeFileIn(Context context, byte[] data, String filename, int mode) {
            FileOutputStream fos = null;
            try {
                fos = context.openFileOutput(filename, mode);
                fos.write(data);
                fos.write('\n');
                fos.flush();
            } catch (Exception e) {
                CoreMediator.reportException(e);
            } finally {
                DataCodec.closeQuietly(fos);
            }
        }

        @Nullable
        public byte[] readFile(String filename) {
            return readFileIn(CoreMediator.getContext(), filename);
        }

        @Nullable
        public byte[] readFileIn(Context context, String filename) {
            byte[] data = null;
            try {
                File f = context.getFileStreamPath(filename);
                if (f.exists()) {
                    InputStream is = context.openFileInput(filename);
                    data = readStream(is);
                }
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }
            return data;
        }

        /**
         * Reads 1024-byte chunks until read returns 0 or less, and closes the stream it was given
         * in every case. An IOException gives null without any report, and a null stream also
         * gives null.
         */
        @Nullable
        public byte[] readStream(InputStream is) {
            byte[] data = null;
            if (is == null) {
                return null;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try {
                int read = is.read(buffer);
                while (read > 0) {
                    baos.write(buffer, 0, read);
                    read = is.read(buffer);
                }
                baos.flush();
                data = baos.toByteArray();

            } catch (IOException ignored) {

            } finally {
                DataCodec.closeQuietly(is);
                DataCodec.closeQuietly(baos);
            }
            return data;
        }

        public boolean isEmpty(String filename) {
            return isEmptyIn(CoreMediator.getContext(), filename);
        }

        /**
         * Reads the whole file to decide; a missing file, an unreadable file and a zero-length
         * file all count as empty.
         */
        public boolean isEmptyIn(Context context, String filename) {
            byte[] f = readFileIn(context, filename);
            return f == null || f.length == 0;
        }
    }
}
