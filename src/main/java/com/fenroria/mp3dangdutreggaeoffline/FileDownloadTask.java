package com.fenroria.mp3dangdutreggaeoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one http(s) uri into a file on the calling thread, reporting its progress to a
 * DownloadCallback.
 */
public final class FileDownloadTask {
    /**
     * Told the total size (0 when the server does not say) and then the bytes read so far, once
     * per progress step and once at the end. onProgress returns true to stop the download.
     */
    public interface DownloadCallback {
        int getProgressStep();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long bytesRead);
    }

    private FileDownloadTask() {
    }

    /**
     * GETs uri asking for the accept types and writes the body to file. An answer other than 200
     * or of one of the unacceptable MIME types is an IOException. A download that fails or is
     * stopped by the callback leaves no file behind.
     */
    public static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes,
                                DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                int k = type.indexOf(';');
                String mimeType = (k >= 0 ? type.substring(0, k) : type).trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            long step = callback.getProgressStep();

            InputStream in = connection.getInputStream();
            boolean complete = false;
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long bytesRead = 0;
                    long reported = 0;
                    boolean stopped = false;
                    int n;
                    while (! stopped && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytesRead += n;
                        if (bytesRead - reported >= step) {
                            reported = bytesRead;
                            stopped = callback.onProgress(bytesRead);
                        }
                    }
                    if (! stopped && reported < bytesRead) {
                        stopped = callback.onProgress(bytesRead);
                    }
                    complete = ! stopped;
                } finally {
                    out.close();
                }
            } finally {
                in.close();
                if (! complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
