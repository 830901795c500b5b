/*
 * Walks folders for files whose extension is in videoExtensions. It hashes each video in two
 * different ways, both from the same first and last 64 KiB of the file, and builds subtitle paths
 * beside a video. It also downloads a URL into a file with Ion. download treats any response code
 * other than 200 as a failure and deletes the file written for it. downloadSub joins these pieces:
 * it picks a target the app can write to, and builds the URL from the hash and the language code.
 * On the result it updates the VideoFile, the progress bar, the adapter row and MainActivity.
 */
package com.ixnora.subdb;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the videos, hashes them for the two subtitle services and downloads what they offer.
 */
public class SubDbUtil {
    /**
     * Both hashes read this many bytes from each end of the file.
     */
    private static final int CHUNK = 64 * 1024;

    /** Every type the scan knows; the settings offer these. */
    public static final List<String> VIDEO_TYPES = Arrays.asList(
            "3gp", "avi", "flv", "m4v", "mkv", "mov", "mp4", "mpeg", "mpg", "ts", "webm", "wmv");

    /** The types the scan accepts now, in lower case. */
    public static final Set<String> videoExtensions = new HashSet<>(VIDEO_TYPES);

    /**
     * A depth-first walk that appends to list instead of returning a new one. The order follows
     * listFiles, which promises none. When listFiles gives null, as for a missing or unreadable
     * folder, that branch ends without an error.
     */
    public static void listfiles(String path, List<VideoFile> list) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                listfiles(file.getAbsolutePath(), list);
            } else {
                String name = file.getName();
                // A name without a dot gives lastIndexOf -1, so the whole name becomes the
                // extension: a file named "mkv" matches. Lower-casing lets "A.MP4" match "mp4".
                String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
                if (videoExtensions.contains(extension)) {
                    list.add(new VideoFile(file, new ArrayList<>(), true, "", false, "", null));
                }
            }
        }
    }

    /** The first and the last 64 KiB (the whole file twice when it is smaller). */
    private static byte[] headAndTail(File file) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // size is at most CHUNK, so the cast cannot lose bits. For a 200,000-byte file both
            // halves are 65,536 bytes, read from offset 0 and from 134,464. For a 1,000-byte file
            // both halves are the whole file, and data is 2,000 bytes.
            int size = (int) Math.min(CHUNK, input.length());
            byte[] data = new byte[2 * size];
            input.readFully(data, 0, size);
            // An empty file gives size 0, an empty array and reads of zero length.
            input.seek(input.length() - size);
            input.readFully(data, size, size);
            return data;
        }
    }

    /** MD5 of the first and last 64 KiB as lowercase hex; null when the file can't be read. */
    public static String getHash(String path) {
        try {
            // The broad catch turns any failure into null, a missing file or a missing MD5
            // algorithm alike.
            byte[] digest = MessageDigest.getInstance("MD5").digest(headAndTail(new File(path)));
            // Signum 1 keeps the digest non-negative, and %032x restores the leading zeros that
            // BigInteger drops.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }

    /** The size plus every 64-bit little-endian word of the first and last 64 KiB, as 16 hex digits. */
    public static String computeHash(File file) {
        try {
            byte[] data = headAndTail(file);
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int half = data.length / 2;
            // The hash starts at the file length and adds both halves word by word, letting the
            // long wrap on overflow.
            long hash = file.length();
            // The bound skips any tail shorter than 8 bytes. For a 1,001-byte file, each half
            // yields 125 words and its last byte is left out.
            for (int i = 0; i + 8 <= half; i += 8) {
                hash += buffer.getLong(i) + buffer.getLong(half + i);
            }
            // %016x prints a negative long as its two's-complement bits, so every result has
            // exactly 16 digits.
            return String.format("%016x", hash);
        } catch (IOException e) {
            return null;
        }
    }

    public static String srtPath(String path) {
        return replaceExtension(path, ".srt");
    }

    public static String zipPath(String path) {
        return replaceExtension(path, ".zip");
    }

    private static String replaceExtension(String path, String extension) {
        // A dot counts only when it comes after the last separator, so dots in folder names are
        // kept: "/media/my.films/a" becomes "/media/my.films/a.srt". With no separator,
        // lastIndexOf gives -1, so any dot in the name counts.
        int dot = path.lastIndexOf('.');
        return (dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path) + extension;
    }

    /**
     * For callers that need no exception: the error is dropped and onFail simply runs.
     */
    public static void downloadFile(Context context, String url, String userAgent, String targetPath,
                                    Runnable onDone, Runnable onFail) {
        download(context, url, userAgent, targetPath, onDone, e -> onFail.run());
    }

    /**
     * Lets downloadSub's failure path read the exception's message.
     */
    private interface OnFail {
        void failed(Exception e);
    }

    private static void download(Context context, String url, String userAgent, String targetPath,
                                 Runnable onDone, OnFail onFail) {
        Ion.with(context)
                .load(url)
                .setHeader("User-Agent", userAgent)
                .write(new File(targetPath))
                .withResponse()
                .setCallback((e, response) -> {
                    // response is read only when Ion reported no error. A non-200 answer has
                    // already been written to targetPath, so that file is deleted and the answer
                    // becomes an IOException carrying the code and the URL.
                    if (e == null && response.getHeaders().code() != 200) {
                        new File(targetPath).delete();
                        e = new IOException("HTTP " + response.getHeaders().code() + ": " + url);
                    }
                    if (e == null) {
                        onDone.run();
                    } else {
                        onFail.failed(e);
                    }
                });
    }

    /**
     * Downloads the subtitle in locale from the hash service as NAME.srt beside the video, or in the
     * app's own Downloads folder where the video's folder can't be written.
     */
    public static void downloadSub(MainActivity activity, String userAgent, String hash, Locale locale,
                                   VideoFile file, int index, FilmerAdapter adapter, ProgressBar progressBar) {
        File video = file.getVideo();
        // When the video's folder is not writable, srtPath of the bare name gives, for example,
        // "a.srt" inside the app's Downloads folder.
        String target = video.getParentFile().canWrite()
                ? srtPath(video.getAbsolutePath())
                : new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), srtPath(video.getName())).getPath();
        String url = activity.subDbUrl() + "?action=download&hash=" + hash + "&language=" + locale.getCode();
        // The result and the flags are set before findSubs and notifyItemChanged, so the refreshed
        // row sees the new state. The toast starts with the language name, such as "English".
        download(activity, url, userAgent, target, () -> {
            file.setSubDbResult(locale.getCode());
            file.setSearchingSubDb(false);
            progressBar.setVisibility(View.GONE);
            activity.findSubs();
            adapter.notifyItemChanged(index);
            Toast.makeText(activity, locale.getLanguage() + activity.getString(R.string._tekst_lastet_ned),
                    Toast.LENGTH_LONG).show();
        }, e -> {
            // Failure clears the searching flag and hides the progress bar, but leaves the result
            // unchanged. A null message becomes the text "null" through String.valueOf.
            file.setSearchingSubDb(false);
            progressBar.setVisibility(View.GONE);
            adapter.notifyItemChanged(index);
            activity.setError(String.valueOf(e.getMessage()));
        });
    }
}
