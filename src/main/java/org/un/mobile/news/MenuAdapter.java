/*
 * Feeds a drawer menu into an ExpandableListView from a fixed array of top-level MenuItems: items
 * with a sub array become expandable groups and their entries become children. One private getView
 * builds every row, choosing the layout and background from where the item sits. Group 0 is the
 * header banner; groups with subitems, plain top-level items and children each get their own look.
 * Clicks are handed to MenuItem.processClick, and the drawer closes on success. Expanded groups
 * are tracked so that opening one collapses the others, and findTopicGroup maps a topic URL back
 * to its group and topic index.
 */
package org.un.mobile.news;

import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class MenuAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
    private final MenuItem[] subs;
    /**
     * Every subitem of every group, which getView uses to tell child rows from top-level items.
     */
    private final HashSet<MenuItem> children = new HashSet<>();
    /**
     * Positions of open groups; these drive the expanded background and the collapsing of other
     * groups in onGroupExpanded.
     */
    private final HashSet<Integer> expanded = new HashSet<>();
    /**
     * Time of the last unprocessed group click and the run of quick clicks since then, used by the
     * hidden message in onGroupClick.
     */
    private long _lastClick = 0;
    private int _clicks = 0;

    public MenuAdapter(MenuItem[] subs) {
        this.subs = subs;
        for (int i = 0; i < subs.length; i++) {
            if (subs[i].sub != null) {
                for (int j = 0; j < subs[i].sub.length; j++) {
                    children.add(subs[i].sub[j]);
                }
            }
        }
    }

    @Override
    public int getGroupCount() {
        return subs.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return subs[groupPosition].sub != null ? subs[groupPosition].sub.length : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return subs[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return subs[groupPosition].sub[childPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getGroupTypeCount() {
        // Two group view types keep the header row at position 0 from being recycled into an
        // ordinary group row, and the other way round.
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return groupPosition == 0 ? 0 : 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return getView(subs[groupPosition], convertView, groupPosition);
    }

    /**
     * Shared by group and child rows. pos is the group position even for a child, and position 0
     * always yields the header banner.
     */
    private View getView(MenuItem item, View view, int pos) {
        int imageLayoutId;
        if (pos == 0) {
            ImageView banner = null;
            // Header rows keep their ImageView as the tag, while ordinary rows keep an ItemHolder.
            if (view == null) {
                LayoutInflater li = LayoutInflater.from(FullscreenActivity.context);
                view = li.inflate(R.layout.behinditem_header, null);
                banner = view.findViewById(R.id.headerImage);
                view.setTag(banner);
            } else {
                banner = (ImageView) view.getTag();
            }
            banner.setImageResource(R.drawable.logo_header_2);
            return view;
        }

        // Titles containing "erified" use the image layout, where the title text is hidden further
        // down.
        if (item.title != null && item.title.contains("erified")) {
            imageLayoutId = R.layout.behinditem_image;
        } else {
            imageLayoutId = R.layout.behinditem;
        }
        ItemHolder holder = null;
        // A recycled view is reused only if it was inflated from the same layout, which
        // ItemHolder.type records.
        if (view == null || ((ItemHolder)view.getTag()).type != imageLayoutId) {
            LayoutInflater li = LayoutInflater.from(FullscreenActivity.context);
            view = li.inflate(imageLayoutId, null);
            holder = new ItemHolder(view, imageLayoutId);
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }
        // The shared placeholder item gets an empty row with a transparent background.
        if (item == MenuItem.EMPTY_ITEM) {
            holder.gone();
            view.setBackgroundResource(R.drawable.menu_item_transparent_stub);
            return view;
        }
        if (item.icon > 0) {
            holder.image.setImageResource(item.icon);
            holder.image.setVisibility(View.VISIBLE);
            // The bookmarks row is held through a WeakReference so the activity can reach it
            // without keeping a recycled view alive.
            if (item == FullscreenActivity.context.bookmarks) {
                FullscreenActivity.context.bookmarksView = new WeakReference<View>(view);
            }
            holder.noImageSpace.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.GONE);
            // An item with neither an icon nor a begin icon shows the spacer view in place of the
            // icon.
            if (item.beginIcon == 0) {
                holder.noImageSpace.setVisibility(View.VISIBLE);
            } else {
                holder.noImageSpace.setVisibility(View.GONE);
            }
        }

        if (imageLayoutId == R.layout.behinditem) {
            holder.title.setText(item.title);
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }

        // Only the code "ar" (case ignored) switches the row to right alignment and, on API 17+,
        // to right-to-left layout.
        boolean isArabic = NewsProvider.getLanguage().equalsIgnoreCase("ar");
        if (isArabic) {
            holder.title.setGravity(Gravity.RIGHT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        } else {
            holder.title.setGravity(Gravity.LEFT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }
        // Groups with subitems get a sub background that changes while expanded. Other top-level
        // items get a white-text alert style when their url contains "virus", or the plain style
        // otherwise. Children get a white stub.
        if (item.sub != null) {
            holder.title.setTextColor(ContextCompat.getColor(view.getContext(),android.R.color.black));
            if (isArabic) {
                view.setBackgroundResource(expanded.contains(pos) ? R.drawable.menu_item_sub_ar_expanded : R.drawable.menu_item_sub_ar);
            } else {
                view.setBackgroundResource(expanded.contains(pos) ? R.drawable.menu_item_sub_expanded : R.drawable.menu_item_sub);
            }
        } else if (!children.contains(item)) {
            if (item.url.contains("virus")) {
                if (isArabic) {
                    view.setBackgroundResource(R.drawable.menu_item_sub_alert_ar);
                } else {
                    view.setBackgroundResource(R.drawable.menu_item_sub_alert);
                }
                holder.title.setTextColor(ContextCompat.getColor(view.getContext(),android.R.color.white));
            } else {
                holder.title.setTextColor(ContextCompat.getColor(view.getContext(),android.R.color.black));
                view.setBackgroundResource(isArabic ? R.drawable.menu_item_ar : R.drawable.menu_item);
            }
        } else {
            view.setBackgroundResource(R.drawable.menu_item_white_stub);
        }

        if (item.beginIcon > 0) {
            holder.beginIcon.setImageResource(item.beginIcon);
            holder.beginIcon.setVisibility(View.VISIBLE);
        } else {
            holder.beginIcon.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        expanded.remove(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // Each group recorded as open is collapsed through the activity's menu view before this
        // group is recorded.
        for (Integer expandedPos : expanded) {
            FullscreenActivity.context.menuFragment.collapseGroup(expandedPos);
        }
        expanded.add(groupPosition);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return getView(subs[groupPosition].sub[childPosition], convertView, groupPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Returns true in every case, so the list view does no default child handling; the drawer
        // closes only when the click was processed.
        if (MenuItem.processClick(subs[groupPosition].sub[childPosition])) {
            FullscreenActivity.context.mDrawerLayout.closeDrawers();
        }

        return true;
    }

    /**
     * Caches a row's subviews so that getView looks them up once per inflated view; type is the
     * layout id the row came from.
     */
    class ItemHolder {
        final TextView title;
        final ImageView image;
        final ImageView beginIcon;
        final View noImageSpace;
        final int type;
        ItemHolder(View view, int type) {
            this.title = view.findViewById(R.id.title);
            this.image = view.findViewById(R.id.image);
            this.beginIcon = view.findViewById(R.id.beginIcon);
            this.noImageSpace = view.findViewById(R.id.noImagesSpace);
            this.type = type;
        }

        void gone() {
            this.noImageSpace.setVisibility(View.GONE);
            this.beginIcon.setVisibility(View.GONE);
            this.image.setVisibility(View.GONE);
            this.title.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Groups with subitems return false so the list view expands or collapses them itself.
        if (subs[groupPosition].sub != null) {
            return false;
        }
        if (MenuItem.processClick(subs[groupPosition])) {
            FullscreenActivity.context.mDrawerLayout.closeDrawers();
        } else {
            //easter egg
             long now = SystemClock.elapsedRealtime();
             if (now - _lastClick < 250) {
                 _clicks++;
                 if (_clicks > 10) {
                     FullscreenActivity.notifyUser("Carefully developed by JD");
                     _clicks = 0;
                 }
             } else {
                 _clicks = 0;
             }
            _lastClick = now;
        }
        return true;
    }

    /**
     * Returns {group, topic} for the first TOPIC child whose numbered internet URL equals url, or
     * null when nothing matches or no activity exists. group counts every group, and topic counts
     * only the TOPIC children within it, so the third TOPIC child of group 2 gives {2, 2}.
     */
    public int[] findTopicGroup(String url) {
        if (FullscreenActivity.context == null) {
            return null;
        }
        String internetUrl;
        int topic = 0;
        int group = 0;
        for (MenuItem menu : subs) {
            topic = 0;
            if (menu.sub != null) {
                for (MenuItem item : menu.sub) {
                    if (item != null && item.type == MenuItem.Type.TOPIC) {
                        // A url that is not a number or is out of range for topicInternetUrls is
                        // skipped silently but still advances topic.
                        try {
                            int t = Integer.parseInt(item.url);
                            internetUrl = FullscreenActivity.context.topicInternetUrls[t];
                            if (internetUrl.equals(url)) {
                                return new int[]{group, topic};
                            }
                        } catch (Exception e) {
                        }
                        topic++;
                    }
                }
            }
            group++;
        }
        return null;
    }
}
