/*
 * A lazily made singleton keeps the address, parser, strategy and callback set through chained
 * setters. Each check copies the settings it needs into locals before starting its thread, so
 * setters called afterwards affect only later checks. Both checks share one pipeline: open sends a
 * GET and rejects non-200 replies, fetchInfo reads and parses the body, and download streams the
 * package to a file. Every failure becomes an UpdateException, whose code and message postFailure
 * delivers through mainHandler.
 */
package com.library.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.library.update.callback.UpdateCallback;
import com.library.update.model.UpdateInfo;
import com.library.update.model.UpdateParser;
import com.library.update.strategy.UpdateStrategy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks the configured address for a newer version and, when asked, downloads and installs it.
 * Requests run on a background thread; every outcome is reported on the main thread.
 */
public class UpdateManager {

    /**
     * Failure codes; a reply other than HTTP 200 reports its own status code instead.
     */
    private static final int FAILURE_NETWORK = -1;
    /**
     * Negative, so they never clash with an HTTP status such as 404, which open reports as the
     * code itself.
     */
    private static final int FAILURE_PARSE = -2;
    private static final int FAILURE_VERSION = -3;
    private static final int FAILURE_DOWNLOAD = -4;
    private static final int FAILURE_INSTALL = -5;

    /**
     * Applied separately to connecting and to each read. A slow download can take longer overall,
     * as long as data keeps arriving within 15 s.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private static UpdateManager instance;

    /**
     * Bound to the main looper, so every callback posted through it runs on the main thread,
     * whatever thread posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String url;
    private UpdateParser parser;
    private UpdateStrategy strategy;
    private UpdateCallback callback;

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public UpdateManager setUrl(String url) {
        this.url = url;
        return this;
    }

    public UpdateManager setParser(UpdateParser parser) {
        this.parser = parser;
        return this;
    }

    public UpdateManager setStrategy(UpdateStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    public UpdateManager setCallback(UpdateCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Only tells whether the server offers a newer version than the installed one:
     * onUpdateAvailable, onNoUpdate or onFailure on the given callback.
     */
    public void check(final UpdateCallback callback) {
        // Uses the callback passed in rather than the field, and never consults the strategy.
        final String address = url;
        final UpdateParser parser = this.parser;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null parser fails inside fetchInfo as a parse error, since the
                    // NullPointerException is caught there as a RuntimeException.
                    UpdateInfo info = fetchInfo(address, parser);
                    // Strictly greater: server 13 against installed 12 is available, while 12
                    // against 12 is no update.
                    final boolean newer = info.getVersionCode() > installedVersionCode();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (newer) {
                                callback.onUpdateAvailable();
                            } else {
                                callback.onNoUpdate();
                            }
                        }
                    });
                } catch (UpdateException e) {
                    postFailure(callback, e);
                }
            }
        }, "update-check").start();
    }

    /**
     * Fetches the update information, asks the strategy, downloads the new package into the
     * activity's files directory and, when the strategy installs automatically, opens the installer
     * from the activity. Reports onCancel, onComplete or onFailure on the set callback.
     */
    public void check(final Activity activity) {
        final String address = url;
        final UpdateParser parser = this.parser;
        final UpdateStrategy strategy = this.strategy;
        final UpdateCallback callback = this.callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UpdateInfo info = fetchInfo(address, parser);
                    // Declining ends the run before anything is downloaded.
                    if (!strategy.shouldUpdate(info)) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCancel();
                            }
                        });
                        return;
                    }
                    // getExternalFilesDir returns null when shared storage is unavailable. The
                    // internal cache directory is then used.
                    File dir = activity.getExternalFilesDir(null);
                    if (dir == null) {
                        dir = activity.getCacheDir();
                    }
                    // Named after the offered version, e.g. update_13.apk. Fetching the same
                    // version again overwrites that file.
                    final File apk = download(info.getDownloadUrl(), new File(dir, "update_" + info.getVersionCode() + ".apk"));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread because it starts an activity. Without
                            // auto-install, onComplete is still called and the file stays in dir.
                            if (strategy.isAutoInstall()) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                                    activity.startActivity(intent);
                                } catch (RuntimeException e) {
                                    callback.onFailure(FAILURE_INSTALL, "安装失败");
                                    return;
                                }
                            }
                            callback.onComplete();
                        }
                    });
                } catch (UpdateException e) {
                    postFailure(callback, e);
                }
            }
        }, "update-download").start();
    }

    private void postFailure(final UpdateCallback callback, final UpdateException e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(e.code, e.getMessage());
            }
        });
    }

    /**
     * GETs the address and parses the reply; a null result is a failure.
     */
    private static UpdateInfo fetchInfo(String address, UpdateParser parser) throws UpdateException {
        String body;
        // Throws before the try when the request fails or the status isn't 200, so no connection
        // is left to disconnect.
        HttpURLConnection connection = open(address);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            in.close();
            // The whole body is buffered in memory and decoded as UTF-8, whatever charset the
            // server declares.
            body = out.toString("UTF-8");
        } catch (IOException e) {
            throw new UpdateException(FAILURE_NETWORK, "网络请求失败");
        } finally {
            // Disconnected before parsing, on success and on read failure alike.
            connection.disconnect();
        }
        UpdateInfo info;
        try {
            info = parser.parse(body);
        } catch (RuntimeException e) {
            // A parser that throws is treated the same as one returning null.
            info = null;
        }
        if (info == null) {
            throw new UpdateException(FAILURE_PARSE, "更新信息解析失败");
        }
        return info;
    }

    /**
     * GETs the address into the file; a partly written file is removed.
     */
    private static File download(String address, File file) throws UpdateException {
        HttpURLConnection connection = open(address);
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                // Streams in 8 KB chunks, so the package is never held whole in memory.
                copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            return file;
        } catch (IOException e) {
            // Covers a failed read or write, and also a file that cannot be opened, since
            // FileNotFoundException is an IOException. All of these report FAILURE_DOWNLOAD.
            file.delete();
            throw new UpdateException(FAILURE_DOWNLOAD, "下载失败");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Opens a GET connection; anything but HTTP 200 is a failure carrying that status code.
     */
    private static HttpURLConnection open(String address) throws UpdateException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode sends the request and waits for the status line.
            int code = connection.getResponseCode();
            // Only exactly 200 passes. 204 or 206 also fail, each with its own code.
            if (code != HttpURLConnection.HTTP_OK) {
                // The caller never receives this connection, so it is released here.
                connection.disconnect();
                // UpdateException is not an IOException, so the catch below lets it through with
                // the status code intact.
                throw new UpdateException(code, "服务器响应异常");
            }
            return connection;
        } catch (IOException e) {
            throw new UpdateException(FAILURE_NETWORK, "网络请求失败");
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // Reads until end of stream. Neither stream is flushed or closed here; the caller owns
        // both.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * The installed versionCode of the running application. No context is handed to
     * check(UpdateCallback), so the application is taken from the framework's current one.
     */
    private static int installedVersionCode() throws UpdateException {
        try {
            // Calls the static currentApplication with a null receiver through reflection. Any
            // failure along the way, including a missing class or a package lookup error, becomes
            // FAILURE_VERSION.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            throw new UpdateException(FAILURE_VERSION, "读取当前版本失败");
        }
    }

    /**
     * A failed step with the code and message handed to onFailure.
     */
    private static class UpdateException extends Exception {
        /**
         * Read by the outer class in postFailure. The message travels as the exception message.
         */
        private final int code;

        UpdateException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
