/*
 * Receives push messages, drops any that lack a topic, and either refreshes the topic on screen or
 * posts a system notification for the message's link. onMessageReceived picks the route: when the
 * live activity shows the same topic, the work goes to the activity's handler, which reloads the
 * first page and otherwise falls through to sendNotification. sendNotification skips a link whose
 * id is already in the static notified set or equals the top id stored for its topic. It then
 * downloads the icon on a worker thread, waiting up to five seconds, and builds a notification
 * whose tap reopens the activity with the message fields in a bundle. saveTopId and getTopId share
 * one preferences file keyed by topic.
 */
package org.un.mobile.news;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.un.rss.RssItem;
import org.un.rss.RssReader;

/**
 * The Firebase Notifications service receives notifications from
 * a Firebase server, prepares and shows them
 */
public class UNFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * The bundle name to send on a start activity intent
     */
    public static final String NOTIFICATION_BUNDLE_NAME = "un_news_notification";

    /**
     * Written by the icon download thread and read by sendNotification after the join; volatile so
     * the worker's write is visible to the calling thread. Shared by every call on this service
     * instance.
     */
    private volatile Bitmap largeIcon = null;

    /**
     * Ids of links already notified in this process, shared by all service instances; a link whose
     * id is here is skipped. The set also serves as the lock around notifiedTime. The shown code
     * only ever adds to it.
     */
    private static final Set<Long> notified = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * Uses a last notified time to prevent a notification sound spam.
     */
    private static long notifiedTime = 0;

    /**
     * Routes a message by its data map, and drops it after logging if there is no "topic" entry.
     * When the activity exists, isn't paused, has a selected topic and that topic's URL equals the
     * message topic, the work moves to the activity's handler. In every other case the
     * notification is built directly on the calling thread.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage)
    {
        String topic = remoteMessage.getData().get("topic");
        if (topic == null)
        {
            MyLog.e("Notifications.onMessageReceived: topic=" + topic + ", link=" + remoteMessage.getData().get("link") +
                    " from " + remoteMessage.getFrom());
            return;
        }
        if (MyLog.DEBUG)
        {
            MyLog.v("Notifications.onMessageReceived: topic=" + topic + ", language=" + remoteMessage.getData().get("language") +
                    ", link=" + remoteMessage.getData().get("link") + ", title=" + remoteMessage.getData().get("title") +
                    " from " + remoteMessage.getFrom());
        }
        // Static reference that may be null when no activity is alive, which sends the message
        // down the notification path.
        final FullscreenActivity activity = FullscreenActivity.context;

        /*
         * Let's handle it as a regular message if this is a new message for the current topic and we are in the topic
         */
        if (activity != null && !activity.isPaused() && activity.currentTopic != -1 && activity.topicInternetUrls[activity.currentTopic].equals(topic))
        {
            // The pager and topic list are touched on the handler's thread. On page 0 the topic is
            // reloaded instead of notifying. On any other page a notification is still sent, on a
            // new thread because sendNotification blocks for up to five seconds on the icon
            // download.
            activity.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (activity.pager.getCurrentItem() == 0)
                    {
                        activity.updateTopic();
                    }
                    else
                    {
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                sendNotification(remoteMessage);
                            }
                        }).start();
                    }
                }
            });
            // Return so the message isn't also notified from the calling thread.
            return;
        }
        sendNotification(remoteMessage);
    }

    /**
     * Creates and shows a new notification
     */
    private void sendNotification(RemoteMessage remoteMessage)
    {
        // A null topic would break the notification id taken from topic.hashCode() below.
        String topic = remoteMessage.getData().get("topic");
        if (topic == null)
        {
            MyLog.e("Notifications.sendNotification: topic can't be null");
            return;
        }
        final String link = remoteMessage.getData().get("link");
        // This id of the link is the key for both duplicate checks below and for the notified set
        // afterwards.
        long id = RssItem.generateId(link);
        // Skip when this process already notified this id, or when the id equals the top id stored
        // for the topic by saveTopId; getTopId gives 0 when nothing is stored.
        if (notified.contains(id) || getTopId(this, topic) == id)
        {
            if (MyLog.DEBUG)
            {
                MyLog.v("Notifications.onMessageReceived: skip notify, item " + link + " already shown");
            }
            // The item is already shown
            return;
        }
        long prevNotified;
        // Swap in the current time under the set's lock, so two concurrent calls each see the
        // other's timestamp as the previous one.
        synchronized (notified)
        {
            prevNotified = notifiedTime;
            notifiedTime = System.currentTimeMillis();
        }

        final String title = remoteMessage.getData().get("title");
        final String description = remoteMessage.getData().get("description");
        final String icon = remoteMessage.getData().get("icon");
        // A message without an icon of its own must not show the previous message's one.
        largeIcon = null;
        // The icon is fetched on its own thread so the wait can be bounded. It uses the activity's
        // provider if one exists and a fresh one otherwise. Without an icon URL the item has no
        // enclosure, and downloadImage still runs with only the link set. Any exception, including
        // a missing cache file, leaves largeIcon null.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    NewsProvider newsProvider = FullscreenActivity.context != null ?
                            FullscreenActivity.context.newsProvider : new NewsProvider().init(UNFirebaseMessagingService.this);
                    RssItem item = new RssItem();
                    item.setLink(link);

                    if (icon != null && icon.length() > 0)
                    {
                        item.setEnclosure(new RssItem.Enclosure(icon, "image/jpeg", 0));
                    }
                    newsProvider.downloadImage(item, 1);
                    FileInputStream in = new FileInputStream(RssReader.getImageCachePath(item, 1));
                    try
                    {
                        largeIcon = BitmapFactory.decodeStream(in);
                    }
                    finally
                    {
                        in.close();
                    }
                }
                catch (Exception e)
                {
                    MyLog.e("Notifications.onMessageReceived: error download the icon for " + link + " - ", e);
                }
            }
        });
        t.start();
        try
        {
            // Waits at most 5000 ms; an interrupt of this thread just ends the wait early.
            t.join(5000);
        }
        catch (InterruptedException e)
        {
        }
        // Interrupts a download still running after the timeout; the notification then goes out
        // without a large icon if largeIcon is still null.
        t.interrupt();

        // A tap opens the activity in a new task or reuses the top instance, and passes the
        // message fields under NOTIFICATION_BUNDLE_NAME.
        Intent intent = new Intent(this, FullscreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("topic", topic);
        bundle.putString("language", remoteMessage.getData().get("language"));
        bundle.putString("link", link);
        bundle.putString("title", title);
        bundle.putString("description", description);
        bundle.putString("icon", icon);
        intent.putExtra(NOTIFICATION_BUNDLE_NAME, bundle);
        // The request code taken from the current time makes each pending intent distinct, so an
        // earlier notification's extras are not reused. FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(description)
                .setTicker(title)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(ContextCompat.getColor(this, R.color.un_color), 1000, 500)
                .setContentIntent(pendingIntent);

        // Within a minute of the previous notification, a replaced notification doesn't sound
        // again. For example, prevNotified 100000 and notifiedTime 130000 give 30000, which is
        // under 60000, so only-alert-once is set.
        notificationBuilder.setOnlyAlertOnce(notifiedTime - prevNotified < 60000);
        if (largeIcon != null)
        {
            notificationBuilder.setLargeIcon(largeIcon);
        }
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(description));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8.0 and later need the channel to exist before notify, so it is created on every
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel defaultChannel = new NotificationChannel(channelId,
                    getResources().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(defaultChannel);
        }

        // The id is the topic's hash, so a newer message on the same topic replaces the earlier
        // notification rather than adding a second one. The link is recorded as notified only
        // after posting.
        notificationManager.notify(topic.hashCode(), notificationBuilder.build());
        notified.add(id);
    }

    /**
     * Stores the id of the newest item for a topic; sendNotification then skips a link with that
     * id. For example, topic "x" is stored under the key "top_id_x", and apply writes it
     * asynchronously.
     */
    public static void saveTopId(Context context, String topic, long id)
    {
        context.getSharedPreferences("FullscreenActivity", Context.MODE_PRIVATE).edit().putLong("top_id_" + topic, id).apply();
    }

    /**
     * Reads the same key that saveTopId writes, and returns 0 when nothing is stored for the
     * topic.
     */
    public static long getTopId(Context context, String topic)
    {
        return context.getSharedPreferences("FullscreenActivity", Context.MODE_PRIVATE).getLong("top_id_" + topic, 0);
    }

    /**
     * Only logs the token; the shown code neither stores nor sends it.
     */
    @Override
    public void onNewToken(String token)
    {
        MyLog.v("token: " + token);
    }
}
