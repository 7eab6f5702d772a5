/*
 * Helpers shared by the Robolectric tests. They reset static state between tests, collect the
 * service intents Robolectric records, run services from those intents, record and wait for local
 * broadcasts, and serve fixed HTTP responses on the loopback address. await is the common loop: it
 * idles the main looper so that queued broadcasts are delivered on the test thread, and it polls
 * until a condition holds or 10 seconds pass. startedFor and runStarted share the static started
 * list, which holds recorded intents not yet claimed for their service.
 */
package com.alvodor.dev41191;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Runs the app's services as Android would, and waits for what they report. */
final class TestSupport {
    /**
     * Intents drained from Robolectric's started-service queue but not yet claimed by a startedFor
     * call for their own service; reset clears it.
     */
    private static final List<Intent> started = new ArrayList<>();

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the static state that an earlier test left, as a new process would. */
    static void reset() throws Exception {
        // LocalBroadcastManager keeps a static singleton. Dropping it makes the next getInstance
        // build a new one for the new application, with none of the receivers from earlier tests.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        forgetCacheMaps();
        Audioplayer_1600348257_307d0bb5d5_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1591132838_9686db03e8_PlaylistManager.setCurrentPlaylist(null);
        started.clear();
    }

    /** The cache maps that AudioCacheService keeps for the process. */
    static void forgetCacheMaps() throws Exception {
        // Nulls the static field so that no cache map from an earlier test carries over.
        setStatic(AudioCacheService.class, "cacheMaps", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void await(BooleanSupplier condition) {
        // The deadline is 10 seconds after the call. The condition is checked before the deadline,
        // so a condition that already holds returns at once without idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Delivers what was posted to the main looper, including local broadcasts, on this
            // thread. onReceive therefore never runs at the same time as code that reads received.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short sleep gives background threads, such as a download or the HTTP server,
                // time to move on.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The intents started for the given service since the last call, oldest first. */
    static List<Intent> startedFor(Class<? extends Service> type) {
        // getNextStartedService removes each intent it returns, so every intent is moved into
        // started first, whatever service it targets.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        List<Intent> found = new ArrayList<>();
        for (Iterator<Intent> it = started.iterator(); it.hasNext(); ) {
            Intent intent = it.next();
            // Matches on the class name of the explicit component; intents for other services stay
            // in started, in their order.
            if (intent.getComponent().getClassName().equals(type.getName())) {
                found.add(intent);
                it.remove();
            }
        }
        return found;
    }

    /** Waits for an intent started for the service, creates the service and hands it that intent. */
    static <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        List<Intent> intents = new ArrayList<>();
        // The condition adds whatever intents for the type have arrived, and it holds once at
        // least one has.
        await(() -> intents.addAll(startedFor(type)));
        // Intents after the first go back to the front of started, so a later startedFor still
        // returns them first and in order.
        started.addAll(0, intents.subList(1, intents.size()));
        return Robolectric.buildService(type, intents.get(0)).create().startCommand(0, 1);
    }

    /** Records the local broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // With the default category in the filter, broadcasts whose intents carry that
            // category still match; intents with no category match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** Waits for the next broadcast of the action that has not been taken yet, and takes it. */
        Intent next(String action) {
            // A one-element array, because the lambda may only use an effectively final local.
            Intent[] found = new Intent[1];
            await(() -> {
                for (Intent intent : received) {
                    if (intent.getAction().equals(action)) {
                        found[0] = intent;
                        // Takes the oldest match still held. Returning right after the remove
                        // means the changed list is never iterated again.
                        return received.remove(intent);
                    }
                }
                return false;
            });
            return found[0];
        }

        int count(String action) {
            // Idles once and does not wait, so the count covers only what has arrived by now;
            // tests use it to show that a broadcast never came.
            shadowOf(Looper.getMainLooper()).idle();
            int count = 0;
            for (Intent intent : received) {
                count += intent.getAction().equals(action) ? 1 : 0;
            }
            return count;
        }
    }

    /** An HTTP server on this machine's loopback address, on a port of its choosing. */
    static final class Server implements AutoCloseable {
        /**
         * Counts every request to any path this server serves.
         */
        final AtomicInteger requests = new AtomicInteger();
        /** A path served with holdAfter waits for this after its first bytes. */
        final CountDownLatch release = new CountDownLatch(1);
        private final HttpServer http;

        Server() throws IOException {
            // Port 0 lets the system choose a free port, and a backlog of 0 means the default.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // A pool of threads lets a held response wait on release without blocking other
            // requests.
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }

        String url(String path) {
            return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + path;
        }

        String serve(String path, int code, String type, byte[] body, int holdAfter) {
            http.createContext(path, exchange -> {
                requests.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", type);
                // The declared length is the whole body even when part of it is held back. For an
                // empty body, the length 0 makes HttpServer use chunked encoding.
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // For example, the slow download serves 200000 bytes with holdAfter 1000:
                    // bytes 0 to 999 go out and are flushed, the handler waits, and the remaining
                    // 199000 follow. When holdAfter equals the length, the second write is empty
                    // and there is no wait.
                    out.write(body, 0, holdAfter);
                    out.flush();
                    if (holdAfter < body.length) {
                        release.await();
                    }
                    out.write(body, holdAfter, body.length - holdAfter);
                } catch (InterruptedException | IOException e) {
                    // On an interrupt or a broken connection the exchange is closed without the
                    // rest of the body.
                    exchange.close();
                }
            });
            return url(path);
        }

        String serve(String path, int code, String type, byte[] body) {
            // A holdAfter of the full length sends the whole body at once, without waiting.
            return serve(path, code, type, body, body.length);
        }

        @Override
        public void close() {
            // Counted down first so that a handler still waiting on release can finish before
            // stop(0) shuts the server down without delay.
            release.countDown();
            http.stop(0);
        }
    }
}
