package com.cyvolin.yalong.downloadutils;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP into localPath + fileName on a background thread. The listener is
 * called on the main thread of the given context, so it may change views.
 */
public class DownloadUtil {

    public interface OnDownloadListener {
        /** The server answered; fileSize is its Content-Length in bytes (-1 if not given). */
        void downloadStart(int fileSize);

        /** downloadedSize bytes are written so far. */
        void downloadProgress(int downloadedSize);

        /**
         * The download is over. After a failure it is called too, with the partial file removed,
         * so the caller's check of the file reports the failure.
         */
        void downloadEnd();
    }

    /**
     * Progress is reported at most once per this many bytes, and once more at the end.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    private String localPath;
    private String fileName;
    private String urlString;
    private Handler mainHandler;
    private OnDownloadListener mOnDownloadListener;

    /**
     * @param threadCount number of connections; the file is fetched with one connection, which is
     *                    what the only caller asks for (1)
     * @param localPath   directory, ending with "/"; it is created when missing
     * @param fileName    name of the file written in localPath
     * @param urlString   address of the file
     * @param context     the listener is called on this context's main looper
     */
    public DownloadUtil(int threadCount, String localPath, String fileName, String urlString, Context context) {
        this.localPath = localPath;
        this.fileName = fileName;
        this.urlString = urlString;
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
        this.mOnDownloadListener = onDownloadListener;
    }

    /**
     * Starts the download on a new thread and returns at once.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(localPath, fileName);
                HttpURLConnection connection = null;
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    new File(localPath).mkdirs();
                    URL url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.connect();
                    // getInputStream throws for an HTTP error status, which ends in the catch.
                    in = connection.getInputStream();
                    final int fileSize = connection.getContentLength();
                    postStart(fileSize);
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int downloaded = 0;
                    int lastReported = 0;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        downloaded += len;
                        if (downloaded - lastReported >= PROGRESS_STEP) {
                            lastReported = downloaded;
                            postProgress(downloaded);
                        }
                    }
                    out.flush();
                    out.close();
                    out = null;
                    postProgress(downloaded);
                    postEnd();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ignored) {
                        }
                    }
                    file.delete();
                    postEnd();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    private void postStart(final int fileSize) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnDownloadListener != null) {
                    mOnDownloadListener.downloadStart(fileSize);
                }
            }
        });
    }

    private void postProgress(final int downloadedSize) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnDownloadListener != null) {
                    mOnDownloadListener.downloadProgress(downloadedSize);
                }
            }
        });
    }

    private void postEnd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnDownloadListener != null) {
                    mOnDownloadListener.downloadEnd();
                }
            }
        });
    }
}
