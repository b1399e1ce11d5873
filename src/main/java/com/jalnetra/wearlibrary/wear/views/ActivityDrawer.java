/*
 * Hosts one content view above a bottom action drawer whose peek strip shows up to two quick
 * buttons. addAction creates ActivityActionDrawerItem objects over new menu entries. The items
 * call back into setFavoriteIcon, getDrawerColor, isActionMenuOpen and closeActionMenu, so
 * setShowOverflow and setDrawerColor must be called before the actions are added and configured.
 * Ambient and activity lifecycle calls are passed on to the content view when it supports them.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;

public class ActivityDrawer extends WearLinearLayout implements AmbientView {

  private CompatDrawerLayout drawerLayout;
  private CompatActionDrawer actionDrawer;
  private ViewGroup container;
  private ImageView primaryImageView;
  private ImageView secondaryImageView;
  /**
   * Starts as colorPrimaryDark and tints item icons when they are configured; changing it later
   * does not retint icons already set.
   */
  private int drawerColor;
  private ActivityActionDrawerItem primaryButton;
  private ActivityActionDrawerItem secondaryButton;
  private View contentView;
  /**
   * Read only in addAction, so it takes effect only if set before the second action is added.
   */
  private boolean useOverflow;

  public ActivityDrawer(Context context) {
    super(context);
    init();
  }

  public ActivityDrawer(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ActivityDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    View view = LayoutInflater.from(getContext()).inflate(R.layout.activity_drawer, null);
    addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    drawerLayout = (CompatDrawerLayout) findViewById(R.id.activityDrawerLayout);
    actionDrawer = (CompatActionDrawer) findViewById(R.id.activityDrawerActionDrawer);
    container = (ViewGroup) findViewById(R.id.activityDrawerContainer);
    drawerColor = getResources().getColor(R.color.colorPrimaryDark);

    // The drawer stays hidden until the first addAction makes it visible.
    actionDrawer.setVisibility(View.GONE);
    actionDrawer.setBackgroundColor(drawerColor);

    View actionPeekView = LayoutInflater.from(getContext()).inflate(R.layout.action_drawer_peek, null);
    actionDrawer.setPeekContent(actionPeekView);

    // setPeekContent has placed the inflated peek view inside a container, and the peek image
    // views are looked up in that parent.
    View peekContainer = (View) actionPeekView.getParent();

    primaryImageView = (ImageView) peekContainer.findViewById(R.id.actionDrawerPeekPrimaryImageView);
    secondaryImageView = (ImageView) peekContainer.findViewById(R.id.actionDrawerPeekMoreImageView);

    primaryImageView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        primaryButton.click();
      }
    });

    secondaryImageView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // A null secondaryButton means the slot shows the overflow icon, so the tap opens the full
        // drawer instead.
        if (secondaryButton != null) {
          secondaryButton.click();
        } else {
          drawerLayout.openDrawer(Gravity.BOTTOM);
        }
      }
    });
  }

  public void registerScrollView(final ListenerNestedScrollView scrollView) {
    if (scrollView != null) {
      scrollView.setOnScrollListener(new ListenerNestedScrollView.OnScrollListener() {
        @Override
        public void onScrollChanged(int scrollY) {
          // Peeks the drawer once the view is scrolled to its very bottom, i.e. when scrollY
          // equals the scroll range.
          if (scrollView.getScrollRange() == scrollY) {
            drawerLayout.peekDrawer(Gravity.BOTTOM);
          }
        }
      });
    }
  }

  @Override
  protected void onApplyWatchLayout() {
    // handle chin
    AndroidHelper.setLayoutMarginBottom(this, WatchLayout.watchChinHeight);
    // The layout gets a bottom margin of the chin height, and the container gets the same amount
    // as a negative margin. The content therefore still reaches the screen bottom while the drawer
    // sits above the chin.
    AndroidHelper.setLayoutMarginBottom(container, -WatchLayout.watchChinHeight);
  }

  /**
   * Only the drawer background changes now; item icons pick up the new colour only on their next
   * setter call.
   */
  public void setDrawerColor(int color) {
    drawerColor = color;
    actionDrawer.setBackgroundColor(color);
  }

  public ActivityActionDrawerItem addAction() {
    // The menu size before the add is the new item's index.
    int index = actionDrawer.getMenu().size();

    ActivityActionDrawerItem action = new ActivityActionDrawerItem(getContext(), this, actionDrawer.getMenu().add(""));

    actionDrawer.setVisibility(View.VISIBLE);

    // Index 0 takes the primary slot and index 1 the secondary slot unless overflow is on. Any
    // later add, or index 1 with overflow on, turns the secondary slot into a more button. For
    // example, a third add clears secondaryButton, so the second action is then reachable only
    // from the opened drawer.
    if (index == 0) {
      primaryButton = action;
      primaryImageView.setVisibility(View.VISIBLE);
    } else if (index == 1 && !useOverflow) {
      secondaryButton = action;
      secondaryImageView.setVisibility(View.VISIBLE);
    } else {
      secondaryButton = null;
      secondaryImageView.setVisibility(View.VISIBLE);
      secondaryImageView.setImageResource(R.drawable.action_more);
      // Drops any disabled tint left from a secondary action that was in this slot before.
      secondaryImageView.setImageTintList(null);
    }

    return action;
  }

  public void clearActions() {
    actionDrawer.setVisibility(View.GONE);
    primaryImageView.setVisibility(View.GONE);
    secondaryImageView.setVisibility(View.GONE);
    actionDrawer.getMenu().clear();

    secondaryButton = null;
    primaryButton = null;
  }

  /**
   * Items are matched by identity; an item in neither peek slot is ignored.
   */
  public void setFavoriteIcon(ActivityActionDrawerItem action, int drawableRes, boolean disabled) {
    if (primaryButton == action) {
      primaryImageView.setImageResource(drawableRes);
      primaryImageView.setImageTintList(disabled ?
          ColorStateList.valueOf(getContext().getResources().getColor(R.color.action_disabled)) :
          null);
    } else if (secondaryButton == action) {
      secondaryImageView.setImageResource(drawableRes);
      secondaryImageView.setImageTintList(disabled ?
          ColorStateList.valueOf(getContext().getResources().getColor(R.color.action_disabled)) :
          null);
    }
  }

  public void closeActionMenu() {
    drawerLayout.closeDrawer(Gravity.BOTTOM);
  }

  /**
   * Only whether the menu is open at call time is checked; the peek itself runs 1000 ms later
   * whatever the state is then.
   */
  public void peekActionMenu() {
    if (!isActionMenuOpen()) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          drawerLayout.peekDrawer(Gravity.BOTTOM);
        }
      }, 1000);
    }
  }

  public boolean isActionMenuOpen() {
    return drawerLayout.isOpened(Gravity.BOTTOM);
  }

  @Override
  public void onEnterAmbient(Bundle ambientDetails) {
    // The drawer turns black in ambient mode, and onExitAmbient restores drawerColor.
    actionDrawer.setBackgroundColor(Color.BLACK);

    if (contentView instanceof AmbientView) {
      ((AmbientView) contentView).onEnterAmbient(ambientDetails);
    }
  }

  @Override
  public void onExitAmbient() {
    actionDrawer.setBackgroundColor(drawerColor);

    if (contentView instanceof AmbientView) {
      ((AmbientView) contentView).onExitAmbient();
    }
  }

  @Override
  public void onUpdateAmbient() {
    if (contentView instanceof AmbientView) {
      ((AmbientView) contentView).onUpdateAmbient();
    }
  }

  public int getDrawerColor() {
    return drawerColor;
  }

  /**
   * The given view replaces any previous content and becomes the target of the ambient, result and
   * destroy forwarding.
   */
  public void setContentView(View view) {
    contentView = view;
    container.removeAllViews();
    container.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a SearchableListActivityLayout content view receives activity results.
    if (contentView instanceof SearchableListActivityLayout) {
      ((SearchableListActivityLayout) contentView).onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Content views of either layout type get the destroy call; any other view gets nothing.
   */
  public void onActivityDestroy() {
    if (contentView instanceof FormActivityLayout) {
      ((FormActivityLayout) contentView).onActivityDestroy();
    }
    if (contentView instanceof SearchableListActivityLayout) {
      ((SearchableListActivityLayout) contentView).onActivityDestroy();
    }
  }

  public void setShowOverflow(boolean b) {
    useOverflow = b;
  }
}
