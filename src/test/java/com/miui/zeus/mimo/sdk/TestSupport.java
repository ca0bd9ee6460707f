/*
 * Gives the SDK tests one shared local AdServer and helpers that drive Robolectric's main looper.
 * The callbacks from request and record are stored in thread-safe lists. waitFor, runTasksUntil
 * and waitForReport poll those lists, or AdServer.received, while running queued main-looper
 * tasks, and they fail the test on timeout.
 */
package com.miui.zeus.mimo.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.miui.zeus.mimo.sdk.server.AdRequestCallback;
import com.miui.zeus.mimo.sdk.server.api.AdInfo;
import com.miui.zeus.mimo.sdk.server.api.AdRequest;
import com.miui.zeus.mimo.sdk.server.http.HttpErrorResponse;
import com.miui.zeus.mimo.sdk.server.invoker.AdRequestInvoker;
import com.miui.zeus.mimo.sdk.utils.ResponseErrorParser;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.AdServer;

/** The ad server's stand-in on a free port, and listeners that write down what they hear. */
public class TestSupport {
    /**
     * Static, so one server serves every test class in the JVM; no shown code stops it.
     */
    public static HttpServer server;

    public static String startServer() throws Exception {
        // Only the first call starts a server; port 0 lets the system pick a free port, read back
        // through getAddress.
        if (server == null) {
            server = AdServer.start(0);
        }
        String url = "http://localhost:" + server.getAddress().getPort();
        // Set on every call, so a test that pointed ad.server.url elsewhere is undone by the next
        // setUp that calls this.
        System.setProperty("ad.server.url", url);
        return url;
    }

    /** Starts the stand-in, and an Activity for the ad to show in. */
    public static Activity startActivity() throws Exception {
        startServer();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The placement's ads as the SDK gets them, or the AdErrorCode of a failed request. */
    public static Object request(String placementId, int count) throws InterruptedException {
        List<Object> answers = new CopyOnWriteArrayList<>();
        AdRequest request = new AdRequest();
        request.placementId = placementId;
        request.adCount = count;
        // The list is thread-safe because these callbacks may arrive on a thread other than the
        // test's.
        request.callback = new AdRequestCallback() {
            @Override
            public void onSuccess(List<AdInfo> adInfos) {
                answers.add(adInfos);
            }

            @Override
            public void onFailure(HttpErrorResponse errorResponse) {
                answers.add(ResponseErrorParser.parse(errorResponse));
            }
        };
        AdRequestInvoker.getInstance().sendRequest(request);
        // Only the first answer is returned; if no callback fires within waitFor's limit, the test
        // fails instead.
        waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }

    /**
     * A listener of the type that adds "method arg..." to events for each call, marked when it
     * comes off the main thread.
     */
    public static <T> T record(Class<T> type, List<String> events) {
        // Proxy accepts only interfaces. A call without arguments records just its name, since
        // args is then null; onRenderFail(2001, "No ad returned") records "onRenderFail [2001, No
        // ad returned]".
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    // Tests compare against plain names, so a callback made on another thread
                    // changes the recorded string and fails the assertion.
                    String name = Looper.myLooper() == Looper.getMainLooper() ? method.getName()
                            : method.getName() + " off the main thread";
                    events.add(args == null ? name : name + " " + Arrays.toString(args));
                    return null;
                }));
    }

    public static List<String> events() {
        return new CopyOnWriteArrayList<>();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of a 20 ms sleep give ten seconds of sleeping, plus the time spent running
        // tasks.
        for (int i = 0; i < 500; i++) {
            // idle runs only the tasks due now; tasks delayed on the fake clock need idleFor.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Runs the main looper a task at a time until the condition holds; later posts wait. */
    public static void runTasksUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit counts rounds, both the sleeping ones and those that run a task, not time.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                fail("timed out");
            }
            // Runs exactly one task per round, so the test can act, for example by calling
            // release, before the tasks that follow it run.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /** Waits until the stand-in received a report holding every part. */
    public static void waitForReport(String... parts) throws InterruptedException {
        // AdServer.received keeps lines from every earlier test in the JVM, so pass a part such as
        // the adKey that singles out the wanted report.
        waitFor(() -> AdServer.received.stream().anyMatch(line -> Arrays.stream(parts).allMatch(line::contains)));
    }
}
