package org.un.mobile.news;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.un.mobile.news.stub.StandInSite;
import org.un.mobile.news.view.RssFeedAdapter;
import org.un.rss.RssItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the stand-in site: starts the site on a copy of the
 * sample records, starts FullscreenActivity as Android would and idles the main looper while the
 * app's threads work.
 */
public abstract class AppHost {
    protected static StandInSite site;
    protected static File records;
    private final List<ActivityController<FullscreenActivity>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startSite() throws IOException {
        site = new StandInSite(new File("stubs/records")).start();
    }

    /** Each test gets its own copy of the sample records, which it may add to. */
    @Before
    public void copyRecords() throws IOException {
        records = Files.createTempDirectory("records").toFile();
        for (File file : new File("stubs/records").listFiles()) {
            Files.copy(file.toPath(), new File(records, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        site.setRecords(records);
        NewsProvider.setLanguage("en");
    }

    /** Adds an English news record to the site. */
    protected static void addRecord(String name, String title, String date, String topic) throws IOException {
        String path = "/en/story/2026/12/11659" + name.replaceAll("\\D", "");
        Files.write(new File(records, name + ".properties").toPath(), String.join("\n", "title=" + title, "path=" + path,
                "date=" + date, "topic=" + topic, "language=en", "kind=news", "image=sample.png", "text=" + title).getBytes("UTF-8"));
    }

    @AfterClass
    public static void stopSite() throws IOException {
        site.stop();
    }

    @After
    public void closeActivities() {
        idle();
        for (ActivityController<FullscreenActivity> controller : controllers) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        // Glide and FirebaseApp outlive a test, bound to its application.
        com.bumptech.glide.Glide.tearDown();
        for (FirebaseApp app : FirebaseApp.getApps(application())) app.delete();
    }

    protected static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates, starts and resumes the launcher activity, FirebaseApp initialised first as its provider would. */
    protected FullscreenActivity launch() {
        return launch(new Intent(application(), FullscreenActivity.class));
    }

    protected FullscreenActivity launch(Intent intent) {
        if (FirebaseApp.getApps(application()).isEmpty()) FirebaseApp.initializeApp(application());
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
        controllers.add(controller);
        FullscreenActivity activity = controller.get();
        idleUntil(() -> activity.pagerAdapter != null && activity.currentTopic != -1);
        return activity;
    }

    protected ActivityController<FullscreenActivity> controller(FullscreenActivity activity) {
        for (ActivityController<FullscreenActivity> c : controllers) if (c.get() == activity) return c;
        throw new IllegalArgumentException();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run on, so that delayed work falls due. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while the app's threads do their work. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The adapter of the shown list of that kind in page 0, or null while there is none. */
    protected static <T extends RssFeedAdapter> T list(FullscreenActivity activity, Class<T> type) {
        RecyclerView view = listView(activity, type);
        return view == null ? null : type.cast(view.getAdapter());
    }

    protected static RecyclerView listView(FullscreenActivity activity, Class<? extends RssFeedAdapter> type) {
        for (RecyclerView view : findAll(activity.pager, RecyclerView.class)) {
            if (view.getAdapter() != null && view.getAdapter().getClass() == type) return view;
        }
        return null;
    }

    /** Waits until the site has been asked for paths that hold each text. */
    protected static void awaitRequest(String... texts) {
        List<String> paths = new ArrayList<>();
        idleUntil(() -> {
            try {
                paths.addAll(site.takePaths());
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return Arrays.stream(texts).allMatch(text -> paths.toString().contains(text));
        });
    }

    /** Waits for the list to show items and gives their titles. */
    protected static List<String> titles(FullscreenActivity activity, Class<? extends RssFeedAdapter> type) {
        idleUntil(() -> list(activity, type) != null && !list(activity, type).getItems().isEmpty());
        List<String> titles = new ArrayList<>();
        for (RssItem item : list(activity, type).getItems()) titles.add(item.getTitle());
        return titles;
    }

    @SuppressWarnings("unchecked")
    protected static <T> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) found.add((T) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
