/*
 * Keeps a WebSocket connection alive: on open it sends a hello message describing the device, the
 * app and the logged-in user, and a daemon thread pings every minute with the device's IPv4
 * addresses. The volatile stopped flag is shared by the heartbeat thread and every reconnect
 * thread, and stopKeepAlive ends all of them. reconnectTimes is reset to zero on each open and
 * raised once per close, so the reconnect delay grows over a run of failed attempts. startup
 * builds a client, starts the heartbeat and then connects; incoming messages are only parsed for
 * their type.
 */
package com.welnemex.crm.websocket;

import com.welnemex.crm.main.MainActivity;
import com.welnemex.crm.notification.PushManager;
import com.welnemex.crm.util.JsonUtil;
import com.welnemex.crm.util.SystemUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class WebSocketAgent extends WebSocketClient {
    private static final Logger log = LoggerFactory.getLogger(WebSocketAgent.class);

    /**
     * Count of reconnect attempts since the last successful open, used to stretch the delay in
     * onClose.
     */
    private int reconnectTimes = 0;

    public WebSocketAgent(URI serverURI) {
        super(serverURI);
    }

    public WebSocketAgent(URI serverUri, Map<String, String> httpHeaders) {
        super(serverUri, httpHeaders);
    }

    public WebSocketAgent(URI serverUri, Draft draft) {
        super(serverUri, draft);
    }

    /**
     * Volatile because the heartbeat and reconnect threads read it while stopKeepAlive writes it
     * from another thread.
     */
    private volatile boolean stopped = false;

    public void keepalive() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is checked only at the top of the loop, so after a stop the thread can
                // still sleep up to a minute and ping once more before it exits.
                while (true) {
                    if (stopped) {
                        break;
                    }
                    try {
                        // The sleep comes before the check, so the first ping goes out about a
                        // minute after keepalive is called, not at once.
                        Thread.sleep(60 * 1000);
                    } catch (InterruptedException e) {
                        log.error("", e);
                    }
                    try {
                        // While disconnected the loop keeps running and waits for a reconnect, so
                        // the same thread serves every connection of this client.
                        if (isOpen()) {
                            log.warn("ping ... ");
                            Map msg = new HashMap();
                            msg.put("type", "ping");
                            msg.put("ip", getIpAddresses());
                            send(JsonUtil.write(msg));
                        } else {
                            log.warn("disconnected. no ping. ");
                        }
                    } catch (Throwable e) {
                        log.error("", e);
                    }
                }
                log.warn("websocket heart beat thread done. ");
            }
        });
        // A daemon thread does not keep the JVM alive on its own.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void onOpen(ServerHandshake shake) {
        log.warn("opened connection");
        // Resetting here makes the next outage start again from the shortest reconnect delay.
        reconnectTimes = 0;
        hello();
    }

    /**
     * User fields are added only when MainActivity holds user info; device, app, push token and IP
     * fields are always sent. The LinkedHashMap keeps keys in insertion order.
     */
    public void hello() {
        Map user = MainActivity.instance.userInfo;
        Map msg = new LinkedHashMap();
        msg.put("type", "hello");
        msg.put("brand", SystemUtil.getBrand());
        msg.put("device", SystemUtil.getDevice());
        msg.put("manufacturer", SystemUtil.getManufacturer());
        msg.put("model", SystemUtil.getModel());
        msg.put("systemVersion", SystemUtil.getSystemVersion());
        msg.put("appVersion", SystemUtil.getAppVersionName(MainActivity.instance));
        msg.put("token", PushManager.getToken(MainActivity.instance));
        msg.put("nativeToken", PushManager.getToken(MainActivity.instance));
        if (user != null) {
            msg.put("id", user.get("id"));
            msg.put("name", user.get("name"));
            msg.put("account", user.get("account"));
            msg.put("domain", user.get("domain"));
            msg.put("sessionId", user.get("sessionId"));
        }
        msg.put("ip", getIpAddresses());
        send(JsonUtil.write(msg));
    }

    /**
     * Returns IPv4, non-loopback addresses across all interfaces; if the lookup throws, the error
     * is logged and the addresses gathered so far, possibly none, are returned.
     */
    public List<String> getIpAddresses() {
        List<String> ret = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface netWork = enumeration.nextElement();
                Enumeration<InetAddress> inetAddresses = netWork.getInetAddresses();
                if (inetAddresses != null) {
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress addr = inetAddresses.nextElement();
                        if (addr.isLoopbackAddress()) {
                            continue;
                        }
                        if (addr instanceof Inet6Address) {
                            continue;
                        }
                        ret.add(addr.getHostAddress());
                    }
                }
            }
        } catch (IOException e) {
            log.error("", e);
        }
        return ret;
    }

    @Override
    public void onMessage(String message) {
        log.warn("on message: " + message);
        try {
            // Malformed JSON or a non-string type lands in the catch below and is only logged.
            Map json = JsonUtil.read(message, Map.class);
            String type = (String) json.get("type");
            if (StringUtils.isEmpty(type)) {
                log.warn("unknown message: {}", message);
            } else if ("pong".equalsIgnoreCase(type)) {
            }
        } catch (Throwable e) {
            log.error("", e);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        log.warn("Connection closed by " + (remote ? "remote peer" : "us") + " Code: " + code + " Reason: " + reason);

        // After stopKeepAlive no reconnect is scheduled.
        if (stopped) {
            return;
        }

        // websocket连接断开后重连
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                reconnectTimes++;
                log.warn("reconnect times: {}", reconnectTimes);
                try {
                    // The delay grows by ten seconds per attempt and is capped at ten minutes: the
                    // 3rd attempt waits 30000 ms, and from the 60th on every attempt waits 600000
                    // ms.
                    long time = Math.min(reconnectTimes * 10000, 10 * 60 * 1000);
                    Thread.sleep(time);// 已经断线了还强制重连的话，等待久一点
                } catch (InterruptedException e) {
                    log.error("", e);
                }
                // Checked again after the sleep, so a stop issued during the wait cancels this
                // reconnect.
                if (stopped) {
                    return;
                }
                log.warn("reconnecting ... ");
                reconnect();
            }
        }).start();
    }

    /**
     * Only sets the flag: it ends the heartbeat and pending reconnects but does not close the
     * current connection.
     */
    public void stopKeepAlive() {
        stopped = true;
    }

    @Override
    public void onError(Exception ex) {
        // Connection failures get a short one-line log, other errors the full exception.
        if (ex instanceof ConnectException) {
            log.warn("exception: " + ex.toString());
        } else {
            log.warn("error: {}", ex);
        }
    }

    public static void startup(String websocketUrl) throws URISyntaxException {
        WebSocketAgent client = new WebSocketAgent(new URI(websocketUrl));
        client.keepalive();// 尽管不connect也可以把心跳线程启动起来待命
        client.connect();
    }

    public static void main(String[] args) throws Exception {
        SSLContext.getInstance("TLSv1.0");
    }
}
