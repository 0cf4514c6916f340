/*
 * Runs a local Java-WebSocket server on a free port, points WebSocketAgent at it, and collects
 * every text message in a queue the test polls. The agent's first message is a hello carrying
 * device details and the user stored by setUserInfo. After the server drops the connection, the
 * agent connects again and says hello once more.
 */
package com.welnemex.crm.websocket;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welnemex.crm.AppStarter;
import com.welnemex.crm.main.MainActivity;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The WebSocket agent says hello with the device and user details, and reconnects after
 * the server closes the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketAgentTest {

    @Test
    public void agentSaysHelloAndReconnectsAfterAClose() throws Exception {
        MainActivity activity = AppStarter.start();
        activity.javascriptContext.setUserInfo("{\"domain\":\"acme\",\"id\":\"42\",\"name\":\"张三\"}");
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        CountDownLatch started = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which getPort reads back once the server has
        // started.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            public void onMessage(WebSocket conn, String message) { messages.add(message); }
            public void onError(WebSocket conn, Exception ex) { }
            // onStart releases the latch, so startup is not called before the server listens.
            public void onStart() { started.countDown(); }
        };
        server.start();
        try {
            started.await(10, TimeUnit.SECONDS);
            WebSocketAgent.startup("ws://127.0.0.1:" + server.getPort());

            String hello = messages.poll(10, TimeUnit.SECONDS);
            assertNotNull(hello);
            assertTrue(hello.startsWith("{\"type\":\"hello\",\"brand\":"));
            assertTrue(hello.contains("\"appVersion\":\"1.0\""));
            // The user fields come from setUserInfo; account was never given and is sent as JSON
            // null.
            assertTrue(hello.contains("\"id\":\"42\",\"name\":\"张三\",\"account\":null,\"domain\":\"acme\""));

            // The server side closes the connection, and the longer wait leaves room for the agent
            // to reconnect.
            server.getConnections().iterator().next().close();
            String again = messages.poll(20, TimeUnit.SECONDS);
            assertNotNull(again);
            assertTrue(again.startsWith("{\"type\":\"hello\""));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop();
        }
    }
}
