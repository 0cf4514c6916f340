/*
 * Drives file logging through the page bridge. With logging on, a navigation writes a line into a
 * log file named after today's date, which can then be listed and read by name. Files past an age
 * cutoff are purged, and rollLogs clears the folder. uploadLogs zips the logs and posts them to
 * the test server with the stored domain and push token, so the token and user are set before
 * anything is uploaded.
 */
package com.welnemex.crm.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welnemex.crm.AppStarter;
import com.welnemex.crm.file.FileManager;
import com.welnemex.crm.host.CrmServerProcess;
import com.welnemex.crm.main.MainActivity;
import com.welnemex.crm.notification.PushManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page turns file logging on, lists, reads, resets and uploads the logs; old logs are
 * purged.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @ClassRule
    public static final CrmServerProcess server = new CrmServerProcess();

    @Test
    public void logsAreWrittenListedReadPurgedResetAndUploaded() throws Exception {
        MainActivity activity = AppStarter.start();
        PushManager.setToken(activity, "token-1");
        activity.javascriptContext.setUserInfo("{\"domain\":\"acme\",\"id\":\"42\"}");
        activity.javascriptContext.setLogEnabled(true);
        activity.javascriptContext.home();
        AppStarter.idleUntil(() -> true);

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
        assertTrue(activity.javascriptContext.getLogs().startsWith("[{\"name\":\"" + today + "\""));
        assertTrue(activity.javascriptContext.readLog(today).contains("home."));
        FileUtils.writeStringToFile(new File(FileManager.getDirMrcrm(activity), "secret.txt"), "secret", "UTF-8");
        // A name that climbs out of the log folder reads as an empty string, even though the
        // target file exists beside it.
        assertEquals("", activity.javascriptContext.readLog("../secret.txt"));

        File dir = new File(FileManager.getDirMrcrm(activity), "log");
        File old = new File(dir, "2020-01-01.log");
        FileUtils.writeStringToFile(old, "old", "UTF-8");
        // Both file names are old dates, but only this one is backdated eleven days, so the purge
        // judges by modification time, not by name. The recent file keeps its fresh timestamp and
        // must survive.
        old.setLastModified(System.currentTimeMillis() - 11L * 24 * 3600 * 1000);
        File recent = new File(dir, "2020-01-02.log");
        FileUtils.writeStringToFile(recent, "recent", "UTF-8");
        LogManager.purge(activity);
        assertFalse(old.exists());
        assertTrue(recent.exists());

        // Rolling deletes the older files and starts today's log afresh, so the earlier home entry
        // is gone from it.
        activity.javascriptContext.rollLogs();
        assertFalse(recent.exists());
        assertFalse(activity.javascriptContext.readLog(today).contains("home."));

        assertEquals("上传成功", activity.javascriptContext.uploadLogs());
        // The recorded call carries the log host, the path and the domain and token set above. The
        // uploaded zip holds today's log under its plain file name.
        assertTrue(server.calls().contains("logs.example /crm/log/ domain=acme&token=token-1&"));
        try (ZipFile zip = new ZipFile(server.folder.resolve("uploads/log.zip").toFile())) {
            assertTrue(zip.getEntry(today) != null);
        }
    }
}
