/*
 * Shows one or more content views as swipeable pages inside a LinearLayout. The outer layout hands
 * each content call to a private ViewPager, which hands it to its adapter; the adapter holds the
 * list of views. When a page is created, the adapter adds that list's own view object to the
 * pager, and it removes the view when the page is destroyed. Ambient callbacks are passed to every
 * content view that implements AmbientView. The keyboard and drawer getters cast the context to
 * WearActivityBase, so they need that activity as host.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;

import java.util.Arrays;
import java.util.List;

public class PagerActivityLayout extends LinearLayout implements AmbientView {

	private CustomViewPager pager;
	
	public PagerActivityLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PagerActivityLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	public PagerActivityLayout(Context context) {
		super(context);		
		init();
	}
	
	private void init() {				
		pager = new CustomViewPager(getContext());				
		addView(pager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);			
	}
	
	/**
	 * The cast throws ClassCastException when this layout's context is not a WearActivityBase.
	 */
	public Keyboard getKeyboard() {
		return ((WearActivityBase)getContext()).getKeyboard();		
	}	
	
	public ActivityDrawer getDrawer() {
		return ((WearActivityBase)getContext()).getDrawer();		
	}		
	
	/**
	 * Before any content is set, page 0 is the blank placeholder view that the adapter starts
	 * with.
	 */
	public void showContentView() {
		pager.showContentView(0);
	}
	
	public void showContentView(int index) {
		pager.showContentView(index);
	}
		
	public void showContentView(View view) {
		pager.showContentView(view);
	}
	
	/**
	 * Goes through the varargs overload, so the adapter gets a one-element list.
	 */
	public void setContentView(View view) {
		pager.setContentViews(view);		
	}
	
	public void setContentViews(View... view) {
		pager.setContentViews(view);
	}	
	
	public void setContentViews(List<? extends View> views) {
		pager.setContentViews(views);
	}
	
	/**
	 * Returns element 0 of the adapter's list, so it throws if an empty list was set.
	 */
	public View getContentView() {		
		return pager.getContentView();
	}
	
	public List<? extends View> getContentViews() {
		return pager.getContentViews();
	}
	
	private static class CustomViewPager extends ViewPager {

		public CustomViewPager(Context context) {
			super(context);
			init();
		}
		
		public CustomViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}
		
		private void init() {
			// Keeps up to 10 pages on each side of the current one attached, so up to 21 views
			// stay live without destroyItem removing them.
			setOffscreenPageLimit(10);
			setAdapter(new CustomViewPagerAdapter(this));			
			setOverScrollMode(OVER_SCROLL_NEVER);			
			// 0 dp times density is 0 px at any density, so pages sit edge to edge.
			int pageMargin = (int)(0 * getResources().getDisplayMetrics().density);			
			setPageMargin(pageMargin);		
		}
		
		@Override
		protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
		
		public void showContentView() {
			showContentView(0);
		}
		
		public void showContentView(int index) {	
			setCurrentItem(index);								
		}
				
		/**
		 * Matches by identity; if the view is not in the list, the current page stays as it is.
		 */
		public void showContentView(View view) {	
			int count = 0;
			for (View v : getPagerAdapter().getContentViews()) {				
				if (view == v) {
					setCurrentItem(count);
					break;
				}
				count++;
			}
		}
		
		public void setContentView(View view) {
			setContentViews(view);		
		}
		
		public void setContentViews(View... views) {
			// Arrays.asList returns a fixed-size list backed by the array, so later writes to the
			// array show up in the pager's list.
			List<View> viewsList = Arrays.asList(views);			
			getPagerAdapter().setContentViews(viewsList);			
		}	
		
		public void setContentViews(List<? extends View> views) {
			getPagerAdapter().setContentViews(views);
		}		
		
		public View getContentView() {		
			return getPagerAdapter().getContentViews().get(0);
		}
		
		public List<? extends View> getContentViews() {
			return getPagerAdapter().getContentViews();
		}
		
		private CustomViewPagerAdapter getPagerAdapter() {
			return (CustomViewPagerAdapter)getAdapter();
		}
		
		private static class CustomViewPagerAdapter extends PagerAdapter {

			private final Context context;
			private final ViewPager pager;
			/**
			 * Stored by reference, not copied; changes to it reach the pager only after another
			 * setContentViews.
			 */
			private List<? extends View> contentViews;
			
			public CustomViewPagerAdapter(ViewPager pager) {
				this.pager = pager;
				this.context = pager.getContext();
				// A single blank view makes getCount 1, so getContentView has an element before
				// any content is set.
				contentViews = Arrays.asList(new View[] { new View(context) });
			}
									
			public void setContentViews(List<? extends View> views) {
				contentViews = views;				
				notifyDataSetChanged();				
			}
			
			public List<? extends View> getContentViews() {
				return contentViews;
			}
						
			public View getPageAt(int index) {				
				return contentViews.get(index);
			}
			
			@Override
			public CharSequence getPageTitle(int position) {
				return "";
			}

			@Override
			public int getCount() {
				return contentViews.size();
			}

			@Override
			public void finishUpdate(ViewGroup container) {
				
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes the pager rebuild all pages after notifyDataSetChanged
				return POSITION_NONE;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself as the page key, so a page matches only
				// its own view.
				return view.equals(object);
			}

			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {
				
			}

			@Override
			public Parcelable saveState() {
				return null;
			}

			@Override
			public void startUpdate(ViewGroup container) {				
			}
			
			/**
			 * Among CalendarViewActivityLayout pages, only the one that is the current page gets a
			 * true hint; all the others get false.
			 */
			@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object) {				
				super.setPrimaryItem(container, position, object);				
				for (View view : contentViews) {
					if (view instanceof CalendarViewActivityLayout) {
						((CalendarViewActivityLayout)view).setIsUserVisibleHint(object == view);
					}
				}				
			}
			
			@Override
			public void destroyItem(ViewGroup collection, int position, Object view) {				
		        collection.removeView((View) view);		        
			}			

			@Override
			public Object instantiateItem(ViewGroup collection, int position) {				
				// The list's own view object becomes the page, so each content view can be on only
				// one page at a time.
				collection.addView(contentViews.get(position), 0);
				return contentViews.get(position);				
			}
			
		}	
	
	}
	
	@Override
	public void onEnterAmbient(Bundle ambientDetails) {		
		// Reaches every content view in the list, including pages that are not on screen.
		for (View view : pager.getContentViews()) {
			if (view instanceof AmbientView) {
				((AmbientView)view).onEnterAmbient(ambientDetails);
			}
		}
	}

	@Override
	public void onExitAmbient() {
		for (View view : pager.getContentViews()) {
			if (view instanceof AmbientView) {
				((AmbientView)view).onExitAmbient();
			}
		}
	}

	@Override
	public void onUpdateAmbient() {
		for (View view : pager.getContentViews()) {
			if (view instanceof AmbientView) {
				((AmbientView)view).onUpdateAmbient();
			}
		}
	}	

}
