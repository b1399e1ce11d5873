/*
 * Rows come from the items held by the inner menu class. Each menu or item change that affects a
 * row calls onMenuChanged, which rebuilds the rows only while the drawer is open. While the drawer
 * is closed, the rows are rebuilt later, when the parent WearableDrawerLayout reports the switch
 * to open through onStateChanged on its next placement. The peek tap and Menu.close reach that
 * layout through getParent, so both only act when the drawer is its direct child. The peek height
 * is read by the layout to work out how far to slide the drawer when peeking.
 */
package com.jalnetra.wearlibrary.wear.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The bottom action drawer of a WearableDrawerLayout: a peek area on top (tapping it opens the
 * drawer) and, below it, one row per Menu item with the item's icon and title. A tap on a row runs
 * the item's click listener. Rows are rebuilt when the menu changes.
 */
public class WearableActionDrawer extends LinearLayout {
    /** Left padding of every item row, in pixels. */
    protected int mLeftPadding;
    /** Top padding of the first item row, in pixels. */
    protected int mFirstItemTopPadding;

    /**
     * Holds at most the one view given to setPeekContent. Its measured height is how much of the
     * drawer stays on screen while peeking.
     */
    private FrameLayout peekContainer;
    private LinearLayout itemsView;
    private final DrawerMenu menu = new DrawerMenu();
    /**
     * The last open state reported by the layout. It decides whether menu edits rebuild the rows
     * at once.
     */
    private boolean open;

    public WearableActionDrawer(Context context) {
        super(context);
        init();
    }

    public WearableActionDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WearableActionDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all constructors. Paddings are in pixels from dp: at density 2, the left padding
     * is 32 px and the first-row top padding is 16 px.
     */
    private void init() {
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        mLeftPadding = (int) (16 * density);
        mFirstItemTopPadding = (int) (8 * density);

        peekContainer = new FrameLayout(getContext());
        peekContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other parent makes the peek tap do nothing.
                ViewParent parent = getParent();
                if (parent instanceof WearableDrawerLayout) {
                    ((WearableDrawerLayout) parent).openDrawer(Gravity.BOTTOM);
                }
            }
        });
        addView(peekContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ScrollView scrollView = new ScrollView(getContext());
        itemsView = new LinearLayout(getContext());
        itemsView.setOrientation(VERTICAL);
        scrollView.addView(itemsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Height 0 with weight 1 lets the scroll view take all the height left below the peek
        // area, so a long menu scrolls instead of pushing the peek area out.
        addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setPeekContent(View content) {
        // Replaces any earlier peek content, so the container never holds more than one child.
        peekContainer.removeAllViews();
        peekContainer.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * This is 0 before the first layout, which makes the peek translation equal the full height,
     * so the drawer stays hidden until it is measured.
     */
    int getPeekHeight() {
        return peekContainer.getHeight();
    }

    /** Called by the drawer layout each time it places this drawer. */
    void onStateChanged(boolean open) {
        // The layout calls this on every placement, including each layout pass, so rows are only
        // rebuilt on the closed-to-open switch rather than on every pass. While the drawer stays
        // open, menu edits rebuild through onMenuChanged instead.
        if (open && !this.open) {
            refreshItems();
        }
        this.open = open;
    }

    /**
     * Throws away all rows and builds one per visible item, in list order. Listeners capture the
     * item itself, so later edits to the item are seen at click time.
     */
    private void refreshItems() {
        itemsView.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        // The icon cell is a 40 dp square: 80 px at density 2.
        int size = (int) (40 * density);
        for (int i = 0; i < menu.items.size(); i++) {
            final DrawerMenuItem item = menu.items.get(i);
            if (!item.visible) {
                continue;
            }
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The extra top padding is keyed on rows already added, not on the list index. If item
            // 0 is hidden, item 1 becomes the first row and gets it.
            row.setPadding(mLeftPadding, itemsView.getChildCount() == 0 ? mFirstItemTopPadding : 0, 0, (int) (8 * density));

            // Icons are tinted like the drawer, so they sit on a white disc.
            ImageView icon = new ImageView(getContext());
            ShapeDrawable disc = new ShapeDrawable(new OvalShape());
            disc.getPaint().setColor(Color.WHITE);
            icon.setBackground(disc);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int pad = (int) (8 * density);
            icon.setPadding(pad, pad, pad, pad);
            // With no icon set, the drawable is null and only the white disc shows.
            icon.setImageDrawable(item.icon);
            row.addView(icon, size, size);

            TextView title = new TextView(getContext());
            title.setText(item.title);
            title.setTextColor(Color.WHITE);
            title.setPadding(pad, 0, 0, 0);
            row.addView(title, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The row's enabled flag only sets its view state. The click listener below checks the
            // item again at click time.
            row.setEnabled(item.enabled);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled items and items without a listener swallow the tap.
                    if (item.enabled && item.clickListener != null) {
                        item.clickListener.onMenuItemClick(item);
                    }
                }
            });
            itemsView.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * While closed, changes are only recorded in the items; they show on the next switch to open.
     */
    private void onMenuChanged() {
        if (open) {
            refreshItems();
        }
    }

    /**
     * The drawer's menu: a flat list of items (no submenus, shortcuts or action views).
     */
    private class DrawerMenu implements Menu {
        /**
         * Insertion order is display order. The order argument is stored and returned by getOrder
         * but never used for sorting.
         */
        final List<DrawerMenuItem> items = new ArrayList<DrawerMenuItem>();

        @Override
        public MenuItem add(CharSequence title) {
            // Menu.NONE is 0, so items added by title alone all share group 0 and id 0, and
            // findItem(0) returns the first of them.
            return add(NONE, NONE, NONE, title);
        }

        @Override
        public MenuItem add(int titleRes) {
            return add(NONE, NONE, NONE, titleRes);
        }

        @Override
        public MenuItem add(int groupId, int itemId, int order, int titleRes) {
            // The resource string is resolved once, at add time, from the drawer's context.
            return add(groupId, itemId, order, getContext().getString(titleRes));
        }

        @Override
        public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
            DrawerMenuItem item = new DrawerMenuItem(groupId, itemId, order, title);
            items.add(item);
            onMenuChanged();
            return item;
        }

        @Override
        public SubMenu addSubMenu(CharSequence title) {
            // Submenus and intent options are refused with UnsupportedOperationException rather
            // than silently dropped.
            throw new UnsupportedOperationException("no submenus in the action drawer");
        }

        @Override
        public SubMenu addSubMenu(int titleRes) {
            throw new UnsupportedOperationException("no submenus in the action drawer");
        }

        @Override
        public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
            throw new UnsupportedOperationException("no submenus in the action drawer");
        }

        @Override
        public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
            throw new UnsupportedOperationException("no submenus in the action drawer");
        }

        @Override
        public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
            throw new UnsupportedOperationException("no intent options in the action drawer");
        }

        @Override
        public void removeItem(int id) {
            // Removes only the first item with this id. An unknown id gives null, which the list's
            // remove ignores, though a rebuild still follows.
            MenuItem item = findItem(id);
            items.remove(item);
            onMenuChanged();
        }

        @Override
        public void removeGroup(int groupId) {
            // Walks backwards so that removing at index i does not shift the next unchecked item
            // into i and skip it.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).groupId == groupId) {
                    items.remove(i);
                }
            }
            onMenuChanged();
        }

        @Override
        public void clear() {
            items.clear();
            onMenuChanged();
        }

        /**
         * Checkable state is not kept, so this call has no effect.
         */
        @Override
        public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        }

        @Override
        public void setGroupVisible(int group, boolean visible) {
            for (DrawerMenuItem item : items) {
                if (item.groupId == group) {
                    item.visible = visible;
                }
            }
            onMenuChanged();
        }

        @Override
        public void setGroupEnabled(int group, boolean enabled) {
            for (DrawerMenuItem item : items) {
                if (item.groupId == group) {
                    item.enabled = enabled;
                }
            }
            onMenuChanged();
        }

        @Override
        public boolean hasVisibleItems() {
            // Items that are present but hidden do not count.
            for (DrawerMenuItem item : items) {
                if (item.visible) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public MenuItem findItem(int id) {
            // Linear search returning the first match, so duplicate ids shadow later items.
            for (DrawerMenuItem item : items) {
                if (item.itemId == id) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public MenuItem getItem(int index) {
            // Indexes the full list, hidden items included. An index out of range throws
            // IndexOutOfBoundsException.
            return items.get(index);
        }

        @Override
        public void close() {
            // Closing goes through the parent layout, which moves the drawer and reports the state
            // back to onStateChanged.
            ViewParent parent = getParent();
            if (parent instanceof WearableDrawerLayout) {
                ((WearableDrawerLayout) parent).closeDrawer(Gravity.BOTTOM);
            }
        }

        @Override
        public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
            return false;
        }

        @Override
        public boolean isShortcutKey(int keyCode, KeyEvent event) {
            return false;
        }

        @Override
        public boolean performIdentifierAction(int id, int flags) {
            // The flags are ignored, and enabled and visible are not checked. The result is the
            // listener's own return value, or false for an unknown id or a missing listener.
            DrawerMenuItem item = (DrawerMenuItem) findItem(id);
            return item != null && item.clickListener != null && item.clickListener.onMenuItemClick(item);
        }

        @Override
        public void setQwertyMode(boolean isQwerty) {
        }
    }

    /**
     * Setters for the title, icon, visibility and enabled state trigger a rebuild because rows
     * show them. The condensed title, intent and click listener do not, as no row shows them and
     * the listener is read at click time.
     */
    private class DrawerMenuItem implements MenuItem {
        final int groupId;
        final int itemId;
        final int order;
        CharSequence title;
        CharSequence titleCondensed;
        Drawable icon;
        Intent intent;
        boolean visible = true;
        boolean enabled = true;
        OnMenuItemClickListener clickListener;

        DrawerMenuItem(int groupId, int itemId, int order, CharSequence title) {
            this.groupId = groupId;
            this.itemId = itemId;
            this.order = order;
            this.title = title;
        }

        @Override
        public int getItemId() {
            return itemId;
        }

        @Override
        public int getGroupId() {
            return groupId;
        }

        @Override
        public int getOrder() {
            return order;
        }

        @Override
        public MenuItem setTitle(CharSequence title) {
            this.title = title;
            onMenuChanged();
            return this;
        }

        @Override
        public MenuItem setTitle(int title) {
            // The resource id is resolved right away, then treated like a plain title, including
            // the rebuild.
            return setTitle(getContext().getString(title));
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public MenuItem setTitleCondensed(CharSequence title) {
            titleCondensed = title;
            return this;
        }

        @Override
        public CharSequence getTitleCondensed() {
            // Falls back to the full title when no condensed one was set.
            return titleCondensed != null ? titleCondensed : title;
        }

        @Override
        public MenuItem setIcon(Drawable icon) {
            this.icon = icon;
            onMenuChanged();
            return this;
        }

        @Override
        public MenuItem setIcon(int iconRes) {
            return setIcon(getContext().getDrawable(iconRes));
        }

        @Override
        public Drawable getIcon() {
            return icon;
        }

        @Override
        public MenuItem setIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        @Override
        public Intent getIntent() {
            return intent;
        }

        @Override
        public MenuItem setShortcut(char numericChar, char alphaChar) {
            // Shortcuts are accepted and dropped; the getters always report 0.
            return this;
        }

        @Override
        public MenuItem setNumericShortcut(char numericChar) {
            return this;
        }

        @Override
        public char getNumericShortcut() {
            return 0;
        }

        @Override
        public MenuItem setAlphabeticShortcut(char alphaChar) {
            return this;
        }

        @Override
        public char getAlphabeticShortcut() {
            return 0;
        }

        @Override
        public MenuItem setCheckable(boolean checkable) {
            // Checkable and checked state are not stored: setters return the item unchanged and
            // the getters always return false.
            return this;
        }

        @Override
        public boolean isCheckable() {
            return false;
        }

        @Override
        public MenuItem setChecked(boolean checked) {
            return this;
        }

        @Override
        public boolean isChecked() {
            return false;
        }

        @Override
        public MenuItem setVisible(boolean visible) {
            this.visible = visible;
            onMenuChanged();
            return this;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public MenuItem setEnabled(boolean enabled) {
            this.enabled = enabled;
            onMenuChanged();
            return this;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean hasSubMenu() {
            return false;
        }

        @Override
        public SubMenu getSubMenu() {
            return null;
        }

        @Override
        public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
            // No rebuild is needed: the row listener reads this field on each tap.
            clickListener = menuItemClickListener;
            return this;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            return null;
        }

        @Override
        public void setShowAsAction(int actionEnum) {
        }

        @Override
        public MenuItem setShowAsActionFlags(int actionEnum) {
            return this;
        }

        @Override
        public MenuItem setActionView(View view) {
            // Action views and providers are refused with an exception; their getters return null.
            throw new UnsupportedOperationException("no action views in the action drawer");
        }

        @Override
        public MenuItem setActionView(int resId) {
            throw new UnsupportedOperationException("no action views in the action drawer");
        }

        @Override
        public View getActionView() {
            return null;
        }

        @Override
        public MenuItem setActionProvider(ActionProvider actionProvider) {
            throw new UnsupportedOperationException("no action providers in the action drawer");
        }

        @Override
        public ActionProvider getActionProvider() {
            return null;
        }

        @Override
        public boolean expandActionView() {
            return false;
        }

        @Override
        public boolean collapseActionView() {
            return false;
        }

        @Override
        public boolean isActionViewExpanded() {
            return false;
        }

        @Override
        public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
            return this;
        }
    }
}
