/*
 * Stands in for the Android host in Robolectric tests. start keeps one ServiceController per
 * service class and builds a new one only when none exists or the last one stopped itself, so
 * intents for a running service reach the same instance. run adds idle, and runStartedServices
 * drains the application's queue of requested services through run. idle and await drive loopers
 * so work that services post gets done, and record collects local broadcasts. reset must come
 * before record in each test, since the controller map and the broadcast manager are static and
 * outlive a test.
 */
package com.melvotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The host's part in tests: starts the services that the app asks for as the system would (one
 * instance a service while it runs), waits for their work, and records local broadcasts.
 */
final class Host
{
    /**
     * Keyed by service class; static, so reset clears it.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Start ids grow across all services and tests.
     */
    private static int startId;

    private Host()
    {
    }

    static Context context()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Hands the intent to its service without waiting for the service's worker. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Intent intent)
    {
        Class<T> type;
        try
        {
            // Only explicit intents work here: the component's class name chooses the service.
            type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
        ServiceController<? extends Service> controller = running.get(type);
        // After stopSelf the old instance is finished, so the next intent gets a fresh one.
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf())
        {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        // Returns the service that took the intent; work it handed to other threads may still be
        // pending.
        return (T) controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Runs the intent's service and waits until its work is done. */
    static <T extends Service> T run(Intent intent)
    {
        T service = start(intent);
        idle();
        return service;
    }

    /** Runs every service that the app has asked for, until none is left. */
    static void runStartedServices()
    {
        Intent intent;
        // The queue is read again on each pass, so services requested while others run are run
        // too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            run(intent);
        }
    }

    /** Lets every worker looper finish what it holds, then the main looper. */
    static void idle()
    {
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            // The main looper is skipped here and loopers on dead threads are left alone.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
            {
                shadowOf(looper).idle();
            }
        }
        // The main looper goes last, so results that workers post back are delivered in the same
        // call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for work on other threads (a worker may
     * still be busy); at most 10 s.
     */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        // 1000 passes of 10 ms give the 10 s limit, and each pass idles the main looper so posts
        // from workers get delivered.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a condition that came true during the last pass still passes.
        if (!condition.getAsBoolean())
        {
            throw new AssertionError("timed out");
        }
    }

    /** Records the local broadcasts of the given actions, in the order they arrive. */
    static List<Intent> record(String... actions)
    {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Forgets the services of an earlier test and the local broadcast manager that held its
     * receivers: a sandbox keeps static fields from one test to the next.
     */
    static void reset() throws ReflectiveOperationException
    {
        running.clear();
        // mInstance holds the broadcast manager's singleton; setting it to null makes the next
        // getInstance build a new one with no receivers.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A server on 127.0.0.1 that answers every request through the handler. */
    static HttpServer serve(HttpHandler handler) throws IOException
    {
        // Port 0 lets the system pick a free port; url reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        // A cached pool, so a handler that blocks, like the slow track, does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String url(HttpServer server, String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        // In sendResponseHeaders, -1 means no body and a positive value is the exact body length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
