package org.un.mobile.news.stub;

import java.io.File;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start: serves the sample records from the stand-in site, then runs the app in
 * Robolectric, its Android host, through {@link StartApp}. Not a test: it asserts nothing.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        StandInSite site = new StandInSite(new File(args.length > 0 ? args[0] : "stubs/records")).start();
        try {
            Result result = JUnitCore.runClasses(StartApp.class);
            for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        } finally {
            site.stop();
        }
        System.exit(0);
    }
}
