package com.elvomex.draravik;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import server.ReplacementServer;

/** Starts the replacement server on a free port and points the app's server setting at it. */
public class ServerRule extends ExternalResource {

    public ReplacementServer server;

    @Override
    protected void before() throws IOException {
        server = ReplacementServer.start(0, Paths.get("stubs/server/data.txt"));
        System.setProperty(ServerUtilities.SERVER_SETTING, "http://localhost:" + server.port());
    }

    @Override
    protected void after() {
        System.clearProperty(ServerUtilities.SERVER_SETTING);
        server.stop();
    }

    /** Runs the main looper until the condition holds, for work that other threads finish. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            // Advances the main looper's clock too, so frame callbacks run as on a device.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
