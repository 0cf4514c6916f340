/*
 * Keeps a versioned zip of content downloaded from the current host in app storage, and reports
 * download progress. checkVersion reads a version string from /crm/cache.txt on the host. When
 * forced, or when that version's unpacked folder is missing, it downloads /crm/cache.zip to a temp
 * file and renames it to cache.zip. extractCacheZip then unpacks it into cache/<version>/crm,
 * moves the zip to cache.bak and records the version in cache.txt. State is shared through public
 * static fields (version, downloading flag, progress counters, message, attempt count) that
 * getCachePercent and getCacheStatus read while a download runs on another thread. The path
 * getters return null once the preference disables caching, so files must be deleted before the
 * flag is cleared.
 */
package com.welnemex.crm.cache;

import android.content.Context;

import com.welnemex.crm.file.FileManager;
import com.welnemex.crm.log.LogManager;
import com.welnemex.crm.main.MainActivity;
import com.welnemex.crm.preferences.SharedPreferencesManager;
import com.welnemex.crm.util.CollectionUtils;
import com.welnemex.crm.util.NetworkUtil;
import com.welnemex.crm.util.NetworkUtilCallback;
import com.welnemex.crm.util.StringUtils;
import com.welnemex.crm.util.SystemUtil;
import com.welnemex.crm.util.ThrowableUtils;
import com.welnemex.crm.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheManager {
    private static final Logger log = LoggerFactory.getLogger(CacheManager.class);

    /**
     * Version held in memory; while it is null or empty, getCacheVersion rereads cache.txt.
     * setCacheVersion sets it, and clearCache and disabling the cache clear it.
     */
    public static String __version__;
    /**
     * True only while checkVersion is in its download path; getCachePercent reports 100 whenever
     * it is false, and the finally block resets it.
     */
    public static boolean downloading = false;
    public static String cacheMessage;
    /**
     * Progress counters written by the download callback; total starts at 100 and finished is
     * reset to 0, so the percentage reads 0 until the first callback arrives.
     */
    public static int total = 100;
    public static int finished;
    /**
     * Download attempts since the last successful install; it limits downloads only when not on
     * Wi-Fi and returns to 0 only after a successful extraction.
     */
    public static int tries = 0;

    /**
     * Returns the in-memory version first, otherwise the trimmed contents of cache.txt, which it
     * also stores in memory. The result is null when the file is missing, empty or unreadable, and
     * the cache-enabled preference is not checked here.
     */
    public static String getCacheVersion(Context context){
        if(!StringUtils.isEmpty(__version__)){
            return __version__;
        }
        File file = new File(FileManager.getDirMrcrm(context), "cache.txt");
        if(file.exists() && file.length() > 0){
            try {
                String version = FileUtils.readFileToString(file, "UTF-8").trim();
                __version__ = version;
                log.warn("cache version loaded: {}", version);
                return __version__;
            } catch (IOException e) {
                log.error("", e);
                return null;
            }
        }
        return null;
    }

    public static String getCacheMessage(){
        return cacheMessage;
    }

    /**
     * Does nothing while caching is disabled. Memory is updated before the write, so if the write
     * fails the version still holds until the process restarts; the failure is only logged.
     */
    public static void setCacheVersion(Context context, String version){
        if(!SharedPreferencesManager.isCacheEnabled(context)){
            return;
        }
        __version__ = version;
        File file = new File(FileManager.getDirMrcrm(context), "cache.txt");
        try {
            log.warn("set cache version: {}", version);
            FileUtils.write(file, version, "UTF-8");
        } catch (Throwable e) {
            log.error("", e);
        }
    }

    public static boolean isCacheEnabled(Context context){
        return SharedPreferencesManager.isCacheEnabled(context);
    }

    public static boolean isCacheDisabled(Context context){
        return !isCacheEnabled(context);
    }

    /**
     * Enabling starts a forced checkVersion on a new thread, using MainActivity.instance rather
     * than the given context; disabling deletes files before the preference flips.
     */
    public static void setCacheEnabled(Context context, boolean enabled){
        if(enabled) {
            SharedPreferencesManager.setCacheEnabled(context, true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CacheManager.checkVersion(MainActivity.instance, true);
                }
            }).start();
        }else{
            try {
                __version__ = null;
                // removed while still enabled: the path getters return null once it is disabled
                FileUtils.deleteQuietly(getCacheFile(context));
                FileUtils.deleteDirectory(getCacheDir(context));
            } catch (Throwable e) {
                log.error("", e);
            }
            SharedPreferencesManager.setCacheEnabled(context, false);
        }
    }

    /**
     * True only when cache/<version>/crm exists for the version getCacheVersion returns.
     */
    public static boolean isCacheReady(Context context) {
        if(!isCacheEnabled(context)){
            return false;
        }
        File cachedir = new File(FileManager.getDirMrcrm(context), "cache");
        File crmdir = new File(cachedir, CacheManager.getCacheVersion(context) + "/crm");
        return crmdir.exists();
    }

    /**
     * Does nothing while caching is disabled or when cache.zip is absent; any failure inside is
     * rethrown as IllegalStateException.
     */
    public static void extractCacheZip(Context context, String version){
        if(!SharedPreferencesManager.isCacheEnabled(context)){
            return;
        }
        final File cacheFile = getCacheFile(context);
        final File cachedir = getCacheDir(context);
        if(cacheFile.exists()) {
            log.warn("extracting {} ...", cacheFile.getAbsolutePath());
            try {
                File crmdir = new File(cachedir, version + "/crm");
                // Rejects a version string that resolves outside the cache folder: for example,
                // "../x" turns into a canonical path beside cache, so the method returns without
                // touching files. The separator is appended so that a sibling folder such as
                // "cache2" cannot pass the prefix test.
                if (!crmdir.getCanonicalPath().startsWith(cachedir.getCanonicalPath() + File.separator)) {
                    log.warn("cache version outside cache directory, ignore: {}", version);
                    return;
                }

                // Wiping the whole cache folder leaves only the new version unpacked; earlier
                // versions are removed.
                FileUtils.deleteDirectory(cachedir);

                crmdir.mkdirs();

                long started = System.currentTimeMillis();
                ZipUtil.unZipFolder(cacheFile.getAbsolutePath(), crmdir.getAbsolutePath());
                // The old backup is deleted first because File.renameTo may fail when the target
                // already exists.
                getCacheBackupFile(context).delete();
                cacheFile.renameTo(getCacheBackupFile(context));

                long duration = System.currentTimeMillis() - started;
                // The version is recorded only after unzipping succeeds, so isCacheReady switches
                // to the new folder only once it is complete.
                setCacheVersion(context, version);
                log.warn("unzip duration: {}", duration);
            } catch (Exception e) {
                log.error("", e);
                // a partly unpacked version must not count as ready; checkVersion reports the failure
                FileUtils.deleteQuietly(cachedir);
                // Rethrowing hands the failure to checkVersion's catch block, which logs it and
                // reports it to the server.
                throw new IllegalStateException("failed to extract " + cacheFile, e);
            }
        }
    }

    /**
     * Like the other path getters, this returns null while caching is disabled, so callers
     * dereference the result only after checking the preference.
     */
    private static File getCacheTempFile(Context context){
        if(!SharedPreferencesManager.isCacheEnabled(context)){
            return null;
        }
        return new File(FileManager.getDirMrcrm(context), "cache-temp.zip");
    }

    public static File getCacheFile(Context context){
        if(!SharedPreferencesManager.isCacheEnabled(context)){
            return null;
        }
        return new File(FileManager.getDirMrcrm(context), "cache.zip");
    }

    public static File getCacheDir(Context context){
        if(!SharedPreferencesManager.isCacheEnabled(context)){
            return null;
        }
        return new File(FileManager.getDirMrcrm(context), "cache");
    }

    private static File getCacheBackupFile(Context context){
        if(!SharedPreferencesManager.isCacheEnabled(context)){
            return null;
        }
        return new File(FileManager.getDirMrcrm(context), "cache.bak");
    }

    /**
     * Synchronized so that overlapping calls, such as the enable thread and another caller, never
     * share the temp file or the progress fields at the same time.
     */
    public static synchronized void checkVersion(final Context context, final boolean force){
        if(!SharedPreferencesManager.isCacheEnabled(context)){
            return;
        }
        try {
            if(!isCacheEnabled(context)) {
                File cacheFile = getCacheFile(context);
                if(cacheFile.exists()){
                    FileUtils.deleteQuietly(cacheFile);
                }
                File cacheDir = getCacheDir(context);
                if(cacheDir.exists()){
                    FileUtils.deleteDirectory(cacheDir);
                }
            }else {

                String host = MainActivity.instance.getHost();
                log.warn("checking cache from: {}", host);

                String url = "https://" + host + "/crm/cache.txt";
                // Any network failure or null body ends up in the catch block below, with no
                // download attempted.
                String version = NetworkUtil.get(url, "UTF-8").trim();
                String lastVersion = getCacheVersion(context);
                // The stored version is replaced only when one already exists and differs. For
                // example, stored "5" and server "6" gives setCacheVersion("6"); isCacheReady then
                // looks for cache/6/crm, finds nothing and the download proceeds. With nothing
                // stored, only extractCacheZip records a version.
                if (!StringUtils.isEmpty(lastVersion) && !StringUtils.equals(version, lastVersion)) {
                    setCacheVersion(context, version);
                }
                if (force || !isCacheReady(context)) {
                    log.warn("cache version changed: {} -> {}", lastVersion, version);

                    // The old temp file is deleted so the download starts from an empty file
                    // rather than from leftovers.
                    getCacheTempFile(context).delete();
                    File cacheTempFile = getCacheTempFile(context);
                    cacheTempFile.getParentFile().mkdirs();
                    if (cacheTempFile.exists() || cacheTempFile.createNewFile()) {
                        // on mobile data, give up after three attempts
                        if (NetworkUtil.isWifi(context) || tries < 3) {
                            // Attempts are counted on Wi-Fi too, but only the mobile-data path is
                            // limited by the count.
                            tries++;
                            downloading = true;
                            total = 100;
                            finished = 0;
                            String cacheZipUrl = "https://" + host + "/crm/cache.zip";
                            log.warn("downloading cache from {} ...", cacheZipUrl);
                            // The callback writes into the static counters that getCachePercent
                            // reads from other threads.
                            NetworkUtil.save(cacheZipUrl, cacheTempFile, new NetworkUtilCallback() {
                                @Override
                                public void onProgress(int current, int total) {
                                    CacheManager.finished = current;
                                    CacheManager.total = total;
                                }
                            });
                            // Setting finished to total makes the percentage read 100 once save
                            // returns.
                            finished = total;
                            // A file under 10 MiB (10,485,760 bytes) is treated as a bad download
                            // and is not installed. tries is not reset, so on mobile data the
                            // attempt counts toward the limit of three.
                            if (cacheTempFile.length() >= 10 * 1024 * 1024) {
                                // getCacheStatus shows this message while downloading is still
                                // true during extraction.
                                cacheMessage = "正在解压 ...";
                                cacheTempFile.renameTo(getCacheFile(context));
                                extractCacheZip(context, version);
                                // Only forced updates run MainActivity.clearCache, and they run it
                                // on the UI thread.
                                if (force) {
                                    MainActivity.instance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.instance.clearCache();
                                        }
                                    });
                                }
                                tries = 0;
                                downloading = false;

                                LogManager.logToServer("cache updated successfully. Brand: " + SystemUtil.getBrand() +
                                        ", Model: " + SystemUtil.getModel() + ", cache version: " + version);
                            } else {
                                log.warn("file size seems incorrect, ignore: {}", cacheTempFile.length());

                            }
                        }
                    } else {
                        LogManager.logToServer("cache update failed. Brand: " + SystemUtil.getBrand() +
                                ", Model: " + SystemUtil.getModel() + ", could not create file: " + cacheTempFile.getAbsoluteFile());
                    }
                }
            }
        }catch (Throwable error){
            // Every failure, including one from extraction, is logged locally and sent to the
            // server with its stack trace; the nested try keeps a reporting failure from escaping
            // the method.
            log.error("", error);
            try {
                String stackTrace = ThrowableUtils.stackTraceToString(error);
                LogManager.logToServer("cache update failed. Brand: " + SystemUtil.getBrand() +
                        ", Model: " + SystemUtil.getModel() + ", exception: " + error +
                        ", stack trace: " + stackTrace);
            }catch (Throwable ignored){
                log.error("", ignored);
            }
        }finally {
            // Runs on every path through the try block, so the progress state never stays stuck in
            // downloading mode after an exception.
            cacheMessage = "";
            downloading = false;
        }
    }

    /**
     * Example: finished 2,500,000 of total 10,000,000 gives 25. Computing in double avoids int
     * overflow in finished*100, which for 30,000,000 would exceed the int range. A non-positive
     * total gives 0 instead of dividing by zero.
     */
    public static int getCachePercent() {
        if(!downloading){
            return 100;
        }
        if(total <= 0){
            return 0;
        }
        return (int) ((double) finished * 100 / total);
    }

    /**
     * The message entry holds the progress text while downloading and the in-memory version
     * otherwise.
     */
    public static Map getCacheStatus(Context context){
        return CollectionUtils.asMap(
                "downloading", downloading,
                "version", getCacheVersion(context),
                "ready", isCacheReady(context),
                "percent", getCachePercent(),
                "message", downloading ? getCacheMessage() : __version__);
    }

    /**
     * The in-memory version is cleared even when caching is disabled; files are deleted only while
     * it is enabled, and errors are logged.
     */
    public static void clearCache(MainActivity context) {
        try {
            __version__ = null;
            if(!isCacheEnabled(context)) {
                return;
            }
            FileUtils.deleteQuietly(getCacheFile(context));
            FileUtils.deleteDirectory(getCacheDir(context));
        } catch (Exception e) {
            log.error("", e);
        }
    }

}
