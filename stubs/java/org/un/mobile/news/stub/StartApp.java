/*
 * Runs the app's start under Robolectric, idling the main looper every 50 ms for at most 30
 * seconds while searching the pager's view tree depth-first for a MainFeedAdapter with items; if
 * none appears, the drawer still prints and the top-stories list stays empty.
 */
package org.un.mobile.news.stub;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.un.mobile.news.FullscreenActivity;
import org.un.mobile.news.MenuItem;
import org.un.mobile.news.R;
import org.un.mobile.news.view.MainFeedAdapter;
import org.un.rss.RssItem;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part of the start, as Android would: FirebaseApp initialised as its provider
 * would, FullscreenActivity created, started and resumed, the main looper run until the top
 * stories show; then prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(application);
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        MainFeedAdapter feed = null;
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            feed = find(activity.findViewById(R.id.pager));
            if (feed != null && !feed.getItems().isEmpty()) break;
        }
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.title)).getTitle());
        System.out.println("Drawer:");
        ExpandableListAdapter drawer = ((ExpandableListView) activity.findViewById(R.id.left_drawer)).getExpandableListAdapter();
        for (int group = 0; group < drawer.getGroupCount(); group++) {
            System.out.println("  " + title((MenuItem) drawer.getGroup(group)));
            for (int child = 0; child < drawer.getChildrenCount(group); child++) {
                System.out.println("    " + title((MenuItem) drawer.getChild(group, child)));
            }
        }
        System.out.println("Top stories:");
        for (RssItem item : feed == null ? java.util.List.<RssItem>of() : feed.getItems()) {
            System.out.println("  " + item.getTitle() + " (" + item.getFeed().viewDayFormat.format(item.getPubDate()) + ")");
        }
    }

    private static String title(MenuItem item) {
        return item.title == null ? "-" : item.title;
    }

    private static MainFeedAdapter find(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof MainFeedAdapter) {
            return (MainFeedAdapter) ((RecyclerView) view).getAdapter();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MainFeedAdapter found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
