/*
 * Keeps on-device log files behind a stored on/off preference and offers them for viewing,
 * trimming and upload. When the flag is set, configure resets logback and attaches two appenders
 * to the root logger: one writes a daily rolling file in the log directory, the other writes to
 * logcat. getLogDir returns null while the flag is off, and every file operation here checks for
 * that first and does nothing. Logs can be listed as JSON, read by name, truncated, purged by age,
 * or zipped and posted with device details. logToServer sends a single message on its own
 * background thread.
 */
package com.welnemex.crm.log;

import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.welnemex.crm.file.FileManager;
import com.welnemex.crm.main.MainActivity;
import com.welnemex.crm.notification.PushManager;
import com.welnemex.crm.preferences.SharedPreferencesManager;
import com.welnemex.crm.util.DateUtil;
import com.welnemex.crm.util.JsonUtil;
import com.welnemex.crm.util.NetworkUtil;
import com.welnemex.crm.util.StringUtils;
import com.welnemex.crm.util.SystemUtil;
import com.welnemex.crm.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPostHC4;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogManager {

  public static final String KEY_IS_LOG_ENABLED = "is_log_enabled";

  /**
   * Shared by every method, including the background Runnable in logToServer.
   */
  static Logger log = LoggerFactory.getLogger(LogManager.class);
  /**
   * Held in static fields so the appender and policy stay referenced after configure returns.
   */
  private static RollingFileAppender<ILoggingEvent> rollingFileAppender;
  private static TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy;

  public static boolean isLogEnabled(Context context) {
    return SharedPreferencesManager.getBoolean(context, KEY_IS_LOG_ENABLED);
  }

  public static void setLogEnabled(Context context, boolean enabled) {
    SharedPreferencesManager.setBoolean(context, KEY_IS_LOG_ENABLED, enabled);
  }


  /**
   * Returns null while logging is off; otherwise it calls mkdirs on each call and ignores the
   * result, which is why callers still check exists().
   */
  public static File getLogDir(Context context) {
    if (!isLogEnabled(context)) {
      return null;
    }

    File dirLog = new File(FileManager.getDirMrcrm(context), "/log");
    dirLog.mkdirs();
    return dirLog;
  }

  /**
   * Does nothing unless the flag is already set, so setLogEnabled(true) must come first. reset()
   * drops appenders from any earlier call, so calling this twice does not write each line twice.
   */
  public static void configure(Context context) {
    if (!isLogEnabled(context)) {
      return;
    }

    LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
    lc.reset();

    rollingFileAppender = new RollingFileAppender<>();
    rollingFileAppender.setAppend(true);
    rollingFileAppender.setContext(lc);

    rollingPolicy = new TimeBasedRollingPolicy<>();
    // No file name is set on the appender, so the current file is named by the policy pattern as
    // the current day's yyyy-MM-dd.log. maxHistory 7 limits how many past daily files the policy
    // keeps.
    rollingPolicy.setFileNamePattern(getLogDir(context).getAbsolutePath() + "/%d{yyyy-MM-dd}.log");
    rollingPolicy.setMaxHistory(7);
    rollingPolicy.setParent(rollingFileAppender);
    rollingPolicy.setContext(lc);

    // The appender takes its active file name from the policy, so the policy must be started
    // before the appender starts.
    rollingPolicy.start();

    rollingFileAppender.setRollingPolicy(rollingPolicy);

    // The logcat appender below reuses this encoder, so file and logcat lines have the same
    // format.
    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
    encoder.setContext(lc);
    encoder.start();

    rollingFileAppender.setEncoder(encoder);
    rollingFileAppender.start();

    LogcatAppender logcatAppender = new LogcatAppender();
    logcatAppender.setContext(lc);
    logcatAppender.setEncoder(encoder);
    logcatAppender.setName("logcat1");
    logcatAppender.start();

    ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    // DEBUG and TRACE events are dropped for both appenders.
    rootLogger.setLevel(Level.INFO);
    rootLogger.addAppender(rollingFileAppender);
    rootLogger.addAppender(logcatAppender);
  }

  /**
   * Today's file is truncated instead of deleted, so the file the rolling appender is writing
   * keeps its path. A write failure is passed on to the caller.
   */
  public static void rollLogs(Context context) throws Exception {
    File dir = getLogDir(context);
    if (dir == null) {
      return;
    }
    if (!dir.exists()) {
      return;
    }

    File[] logFiles = dir.listFiles();
    if (logFiles == null || logFiles.length == 0) {
      return;
    }

    // today's log file is emptied, all others are deleted
    for (File logFile : logFiles) {
      // The name is built from the device's current date and default time zone, so it matches the
      // name the rolling policy is using now.
      String dateString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
      if (logFile.getName().equals(dateString + ".log")) {
        FileUtils.writeStringToFile(logFile, "", "UTF-8");
      } else {
        logFile.delete();
      }
    }

    log.warn("logs have been reset. ");
  }

  public static void purge(Context context) {
    try {
      File dir = getLogDir(context);
      if (dir == null || !dir.exists()) {
        return;
      }

      File[] logFiles = dir.listFiles();
      if (logFiles == null || logFiles.length == 0) {
        return;
      }

      // A file is deleted when its last-modified time is more than ten days old; a file changed
      // eleven days ago goes, one changed nine days ago stays. Every error is caught and only
      // logged.
      Date borderTime = DateUtil.add(new Date(), Calendar.DATE, -10);
      for (int i = 0; i < logFiles.length; i++) {
        File logFileToPurge = logFiles[i];
        if (logFileToPurge.lastModified() < borderTime.getTime()) {
          logFileToPurge.delete();
        }
      }
    } catch (Throwable e) {
      log.error("", e);
    }
  }

  /**
   * A null or empty message is ignored. Each call starts a new thread, puts the URL-encoded
   * message in the query string and only logs a failure, so callers never wait and are never told
   * if the send failed.
   */
  public static void logToServer(final String message) {
    if (StringUtils.isEmpty(message)) {
      return;
    }

    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String url = "http://logs.example/crm/app.action?action=log&message=" + URLEncoder.encode(message, "UTF-8");
          NetworkUtil.get(url, "UTF-8");
        } catch (Throwable e) {
          log.error("", e);
        }
      }
    });
    thread.start();
  }

  /**
   * Returns a status string for display instead of throwing. The log folder is zipped into a
   * single file, and any old zip is deleted first. The zip is then posted as multipart data with
   * the user's domain, the stored push token and device details. A 200 reply returns a success
   * text; any other status, or any exception, returns a failure text with the response body or the
   * exception.
   */
  public static String uploadLogs(MainActivity context) {
    try {
      File dirToUpload = getLogDir(context);
      if (dirToUpload == null || !dirToUpload.exists()) {
        return "日志不存在: " + dirToUpload;
      }

      log.warn("zipping logs ... ");
      File zipFile = new File(context.getExternalFilesDir(null), "mrcrm/log.zip");
      zipFile.getParentFile().mkdirs();
      if (zipFile.exists()) {
        boolean deleted = zipFile.delete();
        log.warn("{} deleted: {}", zipFile, deleted);
      }
      ZipUtil.zipFolder(dirToUpload.getAbsolutePath(), zipFile.getAbsolutePath());

      log.warn("uploading logs ...");
      CloseableHttpClient httpClient = HttpClients.createDefault();
      HttpPostHC4 request = new HttpPostHC4("https://logs.example/crm/log/");
      // The zip's part name is its file name; the other parts are text fields read from
      // MainActivity.instance, the stored preferences and SystemUtil.
      HttpEntity entity = MultipartEntityBuilder.create()
          .addPart("domain", new StringBody((String) MainActivity.instance.userInfo.get("domain")))
          .addPart("token", new StringBody(PushManager.getToken(context)))
          .addPart("manufacturer", new StringBody(SystemUtil.getManufacturer()))
          .addPart("model", new StringBody(SystemUtil.getModel()))
          .addPart("systemVersion", new StringBody(SystemUtil.getSystemVersion()))
          .addPart(zipFile.getName(), new FileBody(zipFile))
          .build();
      request.setEntity(entity);
      CloseableHttpResponse response = httpClient.execute(request);
      int statusCode = response.getStatusLine().getStatusCode();
      String responseString = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
      response.close();
      httpClient.close();
      log.warn("status code: {}", statusCode);
      log.warn("response content: {}", responseString);
      if (statusCode == 200) {
        return "上传成功";
      } else {
        return "上传失败: " + responseString;
      }

    } catch (Throwable e) {
      log.error("", e); 
      return "上传失败: " + e;
    }

  }

  /**
   * Returns an empty string when logging is off, when the file is missing, or when the name points
   * outside the log folder, such as "../x". A read error returns the error text instead.
   */
  public static String readLog(MainActivity context, String name) {
    log.warn("read log. file: {}", name);
    File logDir = LogManager.getLogDir(context);
    File logFile = new File(logDir, name);
    if (logDir == null || !isInDir(logDir, logFile) || !logFile.exists()) {
      return "";
    }

    try {
      return FileUtils.readFileToString(logFile, "UTF-8");
    } catch (IOException e) {
      log.error("", e);
      return "Error while reading file " + logFile.getAbsolutePath() + ": " + e;
    }
  }

  private static boolean isInDir(File dir, File file) {
    try {
      // Adding the separator makes a sibling such as ".../log2/a.log" fail the prefix test against
      // ".../log/". It also makes the folder itself fail. Any error in resolving a path counts as
      // outside.
      String base = dir.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      log.error("", e);
      return false;
    }
  }

  /**
   * Builds a JSON array of {name, length} entries, newest first. Returns an empty array when
   * logging is off or the folder is empty.
   */
  public static String getLogs(Context context) {
    List<Map> logs = new ArrayList<>();

    File dir = getLogDir(context);
    if (dir == null || !dir.exists()) {
      return JsonUtil.write(logs);
    }

    File[] files = dir.listFiles();
    if (files == null || files.length == 0) {
      return JsonUtil.write(logs);
    }

    Arrays.sort(files, new Comparator<File>() {
      @Override
      public int compare(File lhs, File rhs) {
        // Comparing rhs before lhs sorts by last-modified time in descending order.
        return Long.compare(rhs.lastModified(), lhs.lastModified());
      }
    });

    for (File logFile : files) {
      Map<String, Object> log = new LinkedHashMap<>();
      log.put("name", logFile.getName());
      log.put("length", logFile.length());
      logs.add(log);
    }
    return JsonUtil.write(logs);
  }
}
