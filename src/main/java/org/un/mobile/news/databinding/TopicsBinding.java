/*
 * Holds typed references to the views of the topics layout: a list, its swipe-to-refresh
 * container, an empty-state view with an image and a message, and a back-to-top button. Each
 * static inflate or bind method ends in ViewDataBinding's inflateInternal or bind for
 * R.layout.topics. That call produces the concrete subclass, which fills these fields through the
 * protected constructor.
 */
package org.un.mobile.news.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.un.mobile.news.R;

/**
 * Abstract, so the layout-specific binding logic lives in the subclass; the fields are final and
 * set once at construction.
 */
public abstract class TopicsBinding extends ViewDataBinding {
  @NonNull
  public final FloatingActionButton backToTopButton;

  @NonNull
  public final ImageView emptyContentImage;

  @NonNull
  public final TextView emptyContentMessage;

  @NonNull
  public final LinearLayout emptyContentView;

  @NonNull
  public final SwipeRefreshLayout swipeLayout;

  @NonNull
  public final RecyclerView topicsView;

  /**
   * Receives views the subclass has already located. _localFieldCount tells the base class how
   * many observed fields to track, and TopicsBindingImpl passes 0.
   */
  protected TopicsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FloatingActionButton backToTopButton, ImageView emptyContentImage,
      TextView emptyContentMessage, LinearLayout emptyContentView, SwipeRefreshLayout swipeLayout,
      RecyclerView topicsView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backToTopButton = backToTopButton;
    this.emptyContentImage = emptyContentImage;
    this.emptyContentMessage = emptyContentMessage;
    this.emptyContentView = emptyContentView;
    this.swipeLayout = swipeLayout;
    this.topicsView = topicsView;
  }

  /**
   * Uses the default binding component; with attachToRoot true the inflated tree is added to root.
   */
  @NonNull
  public static TopicsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   *
   * @Deprecated Use DataBindingUtil.inflate(LayoutInflater, int, ViewGroup, boolean, DataBindingComponent)
   */
  @NonNull
  @Deprecated
  public static TopicsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // The component travels as an Object and is handed on unchanged together with the layout id.
    return ViewDataBinding.<TopicsBinding>inflateInternal(inflater, R.layout.topics, root, attachToRoot, component);
  }

  @NonNull
  public static TopicsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller must add the root view itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   *
   * @Deprecated Use DataBindingUtil.inflate(LayoutInflater, int, DataBindingComponent)
   */
  @NonNull
  @Deprecated
  public static TopicsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent means layout parameters from the root tag aren't resolved against a container.
    return ViewDataBinding.<TopicsBinding>inflateInternal(inflater, R.layout.topics, null, false, component);
  }

  /**
   * Binds to a view tree already inflated from R.layout.topics instead of inflating a new one.
   */
  public static TopicsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   *
   * @Deprecated Use DataBindingUtil.bind(View, DataBindingComponent)
   */
  @Deprecated
  public static TopicsBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from R.layout.topics.
    return (TopicsBinding)bind(component, view, R.layout.topics);
  }
}
