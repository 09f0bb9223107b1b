/*
 * Reports any uncaught exception from any thread to Mixpanel, then hands it to the handler that
 * was installed before, so normal crash handling continues. It also sets up Joda-Time on Android
 * at startup.
 */
package com.elvomex.draravik;

import android.app.Application;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.danlew.android.joda.JodaTimeAndroid;

import org.json.JSONObject;

public class DraraVikApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps the previous default handler so the replacement can pass each exception on to it
        // after reporting.
        Thread.UncaughtExceptionHandler defHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                handleUncaughtException(thread, e);
                // Called second, so the event is tracked and flushed before control reaches the
                // earlier handler.
                defHandler.uncaughtException(thread, e);
            }
        });

        // Runs after the handler is installed, so a failure here is reported too.
        JodaTimeAndroid.init(this);
    }

    private void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();

        try {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));

            String trace = errors.toString();
            StringWriter causeErrors = new StringWriter();
            String causeMessage = null;
            String causeTrace = null;
            // Only the direct cause is captured, not deeper links in the chain.
            if (e.getCause() != null) {
                causeMessage = e.getCause().getMessage();
                e.getCause().printStackTrace(new PrintWriter(causeErrors));
                causeTrace = causeErrors.toString();
            }

            MixpanelAPI mixpanel =
                    MixpanelAPI.getInstance(DraraVikApp.this, "YOUR_MIXPANEL_TOKEN");

            JSONObject props = new JSONObject();
            props.put("Exception Trace", trace);
            props.put("Exception Message", e.getMessage());
            if (e.getCause() != null) {
                props.put("Exception Cause", causeMessage);
                props.put("Exception Cause Trace", causeTrace);
            }

            mixpanel.track("Exception", props);
            // Sends queued events now rather than waiting for a later batch.
            mixpanel.flush();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
