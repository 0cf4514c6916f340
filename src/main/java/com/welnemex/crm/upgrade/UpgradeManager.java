/*
 * Downloads an update APK into the app's cache directory and hands it to the system installer.
 * While NetworkUtil saves the file, its progress callback copies the counts into the static
 * finished and total fields, which getInstallStatus turns into a percentage. On Android O and
 * later it moves to MainActivity's UI thread to check the install permission, and shows a dialog
 * leading to settings when the permission is missing.
 */
package com.welnemex.crm.upgrade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.welnemex.crm.main.MainActivity;
import com.welnemex.crm.util.CollectionUtils;
import com.welnemex.crm.util.NetworkUtil;
import com.welnemex.crm.util.NetworkUtilCallback;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeManager {

    private final static Logger log = LoggerFactory.getLogger(UpgradeManager.class);

    public static int finished = 0;
    public static int total = 0;

    /**
     * Synchronized on the class, so a second call waits until the first returns. Any Throwable is
     * logged and swallowed, so callers get neither a result nor an error.
     */
    public static synchronized void install(final Context context, String url) {

        log.warn("downloading apk: {}", url);

        try {

            File file = new File(context.getCacheDir(), "upgrade.apk");

            NetworkUtil.save(url, file, new NetworkUtilCallback() {
                @Override
                public void onProgress(int finished, int total) {
                    UpgradeManager.finished = finished;
                    UpgradeManager.total = total;
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Reaches the UI thread through the static MainActivity.instance because the
                // dialog is built there; requestPermission runs after install has returned and
                // released its lock.
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestPermission(context, file);
                    }
                });

            } else {
                installApk(context, file);
            }

        } catch (Throwable e) {
            log.error("", e);
        }

    }

    private static void installApk(Context context, File apkFile) {

        Uri apkUri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(context.getApplicationContext(), "com.welnemex.crm", apkFile);
        } else {
            apkUri = Uri.fromFile(apkFile);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(intent);

    }

    private static void requestPermission(final Context context, final File file) {

        // canRequestPackageInstalls exists only from API 26, which is why this runs only on the O
        // path.
        boolean haveInstallPermission = context.getPackageManager().canRequestPackageInstalls();

        log.warn("haveInstallPermission: {}", haveInstallPermission);

        if (haveInstallPermission) {
            installApk(context, file);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            AlertDialog dialog = builder.setTitle("Notice")
                    .setMessage("安装应用需要打开未知来源权限，请去设置中开启权限")
                    .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                MainActivity.instance.startActivityForResult(intent, MainActivity.REQUEST_INSTALL_APK);
                            }
                        }
                    }).create();
            dialog.show();
        }

    }

    public static Map<String, Object> getInstallStatus() {

        // Example: finished 512 and total 2048 give 512 * 100.0 / 2048 = 25.0, returned as
        // {percent=25}.
        return CollectionUtils.asMap("percent", (int) (finished * 100.0 / total));

    }

}
