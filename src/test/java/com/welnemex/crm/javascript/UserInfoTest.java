/*
 * Checks the bridge the page uses for the signed-in user. A JSON string passed to setUserInfo is
 * split into stored preferences and the activity's in-memory user map. A push token saved through
 * PushManager is read back through the same bridge the page calls.
 */
package com.welnemex.crm.javascript;

import static org.junit.Assert.assertEquals;

import com.welnemex.crm.AppStarter;
import com.welnemex.crm.main.MainActivity;
import com.welnemex.crm.notification.PushManager;
import com.welnemex.crm.preferences.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page hands over the signed-in user and reads the push token.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    @Test
    public void userIsStoredAndTheTokenIsGivenToThePage() {
        MainActivity activity = AppStarter.start();
        activity.javascriptContext.setUserInfo("{\"domain\":\"acme\",\"id\":\"42\",\"name\":\"张三\",\"sessionId\":\"s-1\"}");

        assertEquals("acme", SharedPreferencesManager.getDomain(activity));
        assertEquals("42", SharedPreferencesManager.getUserId(activity));
        // A non-ASCII name must survive the JSON parse unchanged in the user map.
        assertEquals("张三", activity.getUserInfo().get("name"));

        PushManager.setToken(activity, "token-1");
        assertEquals("token-1", activity.javascriptContext.getToken());
    }
}
