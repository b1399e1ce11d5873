/*
 * Shows a list with a search panel above it, where the user can filter by keyboard or voice. init
 * inflates searchablelist_layout, wires the search text, the voice/keyboard option panel, the list
 * and the shared keyboard, and reports clicks and filter changes to an OnUserInteractionListener.
 * Callers send results through setListItems(filter, items), which only applies them if that filter
 * still matches the current one. Search state lives in searchFilter (null means no search),
 * searchFilterIsVoiceInput and searchEnabled. Besides the TextWatcher, only updateSearchFilter
 * writes searchFilter, and it mutes the watcher while it rewrites the text. Voice results come
 * back through onActivityResult.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.wearable.view.WearableListView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SearchableListActivityLayout extends WearLinearLayout implements AmbientView {
	
	/**
	 * Request code that ties the speech recognizer's result back to onActivityResult here.
	 */
	private static final int REQUEST_SPEECH = 43245;
	private WearListView listView;
	private TextView emptyTextView;
	private ProgressBar progressBar;
	private EditText searchEditText;
	private ImageView searchIcon;
	private InputOptionsPanel searchInputOptionsPanel;
	private boolean hasEmptyProgressBar;
	private boolean hasEmptyText;
	private boolean hasSearchAction;
	private boolean searchEnabled;
	private View searchPanel;
	private boolean isSearchPanelVisible;
	
	private int searchHint;
	private String searchFilter;
	/**
	 * While true, a tap on the empty top region cancels the search instead of reopening the
	 * keyboard; typing clears it.
	 */
	private boolean searchFilterIsVoiceInput = true;
	private OnUserInteractionListener listener;
	/**
	 * Set while updateSearchFilter writes the text in code, so the TextWatcher does not treat that
	 * write as typing and fire events again.
	 */
	private boolean silenceSearchEditTextEvents;

	public SearchableListActivityLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();		
	}
	
	public SearchableListActivityLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();		
	}
			
	public SearchableListActivityLayout(Context context) {
		super(context);
		init();		
	}
	
	private void init() {		
		// Inflated with a null root, so the XML root's layout params are dropped and addView gives
		// it MATCH_PARENT both ways.
		View searchableListLayout = LayoutInflater.from(getContext()).inflate(R.layout.searchablelist_layout, null);				
		addView(searchableListLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);	
		
		setBackgroundColor(Color.WHITE);	
		
		emptyTextView = (TextView)findViewById(R.id.searchableListEmptyText);
		progressBar = (ProgressBar)findViewById(R.id.searchablelistProgressBar);		
		searchEditText = (EditText)findViewById(R.id.searchableListSearchText);
		searchIcon = (ImageView)findViewById(R.id.searchableListSearchIcon);
		listView = (WearListView)findViewById(R.id.searchableList);		
		searchInputOptionsPanel = (InputOptionsPanel)findViewById(R.id.searchableListInputOptionsPanel);
		searchPanel = findViewById(R.id.searchableListSearchPanel);
		
		searchHint = R.string.search_hint;
		searchEditText.setHint(searchHint);
		searchInputOptionsPanel.setOnVoiceClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {							
				
				Activity activity = (Activity)getContext();
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				activity.startActivityForResult(intent, REQUEST_SPEECH);				
			}
		});
		
		searchInputOptionsPanel.setOnKeyboardClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showSearchKeyboard();
			}
		});	
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
													
				// Shows the stored hint only while the box is empty.
				if (s.length() == 0) {
					searchEditText.setHint(searchHint);
				} else {
					searchEditText.setHint("");
				}
				
				if (!silenceSearchEditTextEvents) {
					searchFilterIsVoiceInput = false;
					
					// The filter is normalised, so " Foo " becomes "foo"; adding a trailing space
					// then yields the same filter and fires nothing.
					String newSearchFilter = s.toString().trim().toLowerCase();
					if (searchFilter == null || !searchFilter.equals(newSearchFilter)) {
						searchFilter = newSearchFilter;
						if (listener != null) { 
							listener.onSearchFilterChanged(searchFilter);
							
							// With these keyboards, every change is also reported as entered;
							// otherwise entered is reported when the keyboard hides.
							if (getKeyboard().useAndroidIME() || getKeyboard().useThirdPartyKeyboardApp()) {
								listener.onSearchFilterEntered(searchFilter);
							}
						}																	
					}
				}							
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}			
			
			@Override
			public void afterTextChanged(Editable s) {				
				
			}
		});		
		
		searchEditText.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (searchFilter != null) {
					searchCanceled();
				}							
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});
		
		searchEditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				// Moves the caret to the end of the text before the keyboard opens.
				searchEditText.setSelection(searchEditText.getText().length());
				getKeyboard().setVisible(true, searchEditText);
			}
		});
		
		setSearchTextVisible(false);
		setSearchPanelVisible(false);
		
		listView.addOnScrollListener(new WearableListView.OnScrollListener() {
			
			@Override
			public void onScroll(int scroll) {
			
			}
			
			@Override
			public void onAbsoluteScrollChange(int scroll) {
				
			}
			
			@Override
			public void onScrollStateChanged(int state) {
				
			}
			
			@Override
			public void onCentralPositionChanged(int position) {
				// The panel shows only while search is enabled and the first item is centred, so
				// scrolling down hides it.
				setSearchPanelVisible(searchEnabled && position == 0);
			}
		});
		
		listView.setOnItemClickListener(new WearListView.OnItemClickListener<Object>() {
			
			@Override
			public void onTopEmptyRegionLongClick() {
				if (searchFilter != null) {										
					VibrationAndSound.playTouchFeedback(getContext());
					searchCanceled();						
				}	
			}
			
			@Override
			public void onItemLongClick(Object item) {
				if (listener != null) {
					listener.onItemLongClicked(item);
				}
			}
			
			@Override
			public void onItemClick(Object item) {
				if (listener != null) {
					listener.onItemClicked(item);
				}
			}
			
			@Override
			public void onTopEmptyRegionClick() {
				if (searchFilter != null) {					
					// A voice filter is cancelled by this tap; a typed filter instead reopens the
					// keyboard for editing.
					if (searchFilterIsVoiceInput) {
						searchCanceled();	
					} else {
						getKeyboard().setVisible(true, searchEditText);
					}																			
				}					
			}

		});
		
		getKeyboard().setOnKeyboardVisibiltyChangedListener(new Keyboard.OnKeyboardVisibilityChangedListener() {
			
			@Override
			public void onVisibilityChanged(boolean visible) {							
				// A filter left empty ("") when the keyboard closes ends the search and sets the
				// filter to null; every hide then reports the current filter, possibly null, as
				// entered.
				if (!visible && searchFilter != null) {
					if (searchFilter.length() == 0) {
						finishSearch();						
					}
				}
				
				if (!visible && listener != null) {
					listener.onSearchFilterEntered(searchFilter);
				}
			}
		});
		
		getKeyboard().setInputType(4);
		getKeyboard().setAction(EditorInfo.IME_ACTION_GO, null);
	}
	
	public Keyboard getKeyboard() {
		return ((WearActivityBase)getContext()).getKeyboard();		
	}	
	
	public ActivityDrawer getDrawer() {
		return ((WearActivityBase)getContext()).getDrawer();		
	}	
	
	/**
	 * With a drawer search action, cancelling turns search off completely, and that action can
	 * turn it back on; without one, only the filter is cleared.
	 */
	private void searchCanceled() {		
		if (hasSearchAction) {
			setSearchEnabled(false);
		} else {
			finishSearch();
		}

		
	}
	
	/**
	 * Adds a drawer action that enables search and closes the menu; peekActionMenu is called once
	 * it is added, and the item is returned for the caller.
	 */
	public ActivityActionDrawerItem addSearchAction() {
		hasSearchAction = true;
		ActivityActionDrawerItem item = getDrawer().addAction();			
		item.setAction(R.drawable.action_search, R.string.search, new ActivityActionDrawerItem.OnActionListener() {
			
			@Override
			public boolean onInterceptDelay() {
				return false;
			}
			
			@Override
			public void onClick() {
				setSearchEnabled(true);
				getDrawer().closeActionMenu();
			}
		});	
		
		getDrawer().peekActionMenu();
		
		return item;
	}	
	
	public <T> void setOnCenterItemChangeListener(WearListView.OnCenterItemChangeListener listener) {
		listView.setOnCenterItemChangeListener(listener);
	}
	
	public <T> T getCenterItem() {
		return listView.getCenterItem();
	}
	
	public void scrollToTop() {
		listView.scrollToPosition(0);
	}
	
	public <T> void setOnUserInteractionListener(OnUserInteractionListener<T> listener) {
		this.listener = listener;
	}
	
	public <T> void setListAdapter(WearListViewAdpater<T> adapater) {
		listView.setListAdapter(adapater);
	}
	
	public void notifyDataSetChanged() {
		listView.getListAdapter().notifyDataSetChanged();		
	}
	
	public String getKeyboardLanguage() {
		return getKeyboard().getLanguage();
	}
	
	public String getSearchFilter() {
		return searchFilter;
	}
	
	public void setKeyboardInputType(int inputType) {
		getKeyboard().setInputType(inputType);
	}
	
	public void setEmptyProgressBarVisible(boolean visible) {
		hasEmptyProgressBar = visible;
	}
	
	public void setEmptyText(int textId) {
		hasEmptyText = true;
		emptyTextView.setText(textId);			
	}
	
	public void setSearchHint(int hintId) {
		searchEditText.setHint(hintId);
		searchHint = hintId;
	}		
	
	public <T> void setListItems(String searchFilter, List<T> items) {
		String currentSearchFilter = this.searchFilter;
		// Stale results are dropped: with current filter "abc", items sent for "ab" are ignored;
		// null matches only null. The match is exact against the trimmed, lower-cased filter.
		if ((searchFilter == null && currentSearchFilter == null) || (searchFilter != null && searchFilter.equals(currentSearchFilter))) {
				
			setListItems(items);								
			if (items.size() == 0) {					
				// For an empty list, the progress bar wins unless empty text exists and a filter
				// is set. With both options on, filter "abc" shows the empty text and a null
				// filter shows the bar. With neither, a running progress bar is hidden.
				if (hasEmptyProgressBar && (!hasEmptyText || searchFilter == null)) {
					setProgressBarVisible(true);																							
				} else if (hasEmptyText) {
					setEmptyTextVisible(true);
				} else {
					setProgressBarVisible(false);
				}					
			} else {	
				setProgressBarVisible(false);
				setEmptyTextVisible(false);					
			}
		}
	}
	
	private <T> void setListItems(List<T> items) {		
		List<T> listItems = items;		
		if (listItems.size() == 0) {
			// An empty list becomes a one-element list holding null, so the list view always gets
			// at least one item.
			listItems = Arrays.asList((T)null);				
		} 
		listView.setListItems(listItems);
	}	
	
	private void finishSearch() {
		setSearchTextVisible(false);
		updateSearchFilter(null, true, searchFilterIsVoiceInput);
	}	
	
	public void setSearching(String searchFilter) {
		// The guard stops an already enabled search from being reset, because setSearchEnabled
		// calls finishSearch. It runs first, so finishSearch cannot clear the filter set below.
		if (!searchEnabled) {
			setSearchEnabled(true);
		}
		// fireEvent is false here, so listeners are not told about a filter that the caller set;
		// the list is then cleared and the progress bar shown.
		updateSearchFilter(searchFilter, false, searchFilterIsVoiceInput);
		setListItems(Collections.EMPTY_LIST);
		setProgressBarVisible(true);
		setSearchTextVisible(true);
	}
	
	public void setEmptyTextVisible(boolean visible) {
		// Showing the empty text or the progress bar hides the other; hiding one leaves the other
		// as it is.
		emptyTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {
			progressBar.setVisibility(View.GONE);
		}
	}

	public void setProgressBarVisible(boolean visible) {	
		progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);	
		if (visible) {
			emptyTextView.setVisibility(View.GONE);
		}	
	}
	
	public void updateSearchFilter(String searchFilter) {
		// Public path: fires both listener events and keeps the current voice flag.
		updateSearchFilter(searchFilter, true, searchFilterIsVoiceInput);
	}
	
	private void updateSearchFilter(String searchFilter, boolean fireEvent, boolean voiceInput) {			
		searchFilterIsVoiceInput = voiceInput;
		
		// When the filter is null or already equals the text, the box is left alone; a null filter
		// keeps the old text, which finishSearch hides.
		if (searchFilter == null || searchFilter.equals(searchEditText.getText().toString())) {
			this.searchFilter = searchFilter;
		} else {						
			this.searchFilter = searchFilter;					
			
			// try/finally resets the mute flag even if setText throws; otherwise all later typing
			// would be ignored.
			try {
				silenceSearchEditTextEvents = true;
				searchEditText.setText(searchFilter);		
				searchEditText.setSelection(searchFilter.length());
			} finally {
				silenceSearchEditTextEvents = false;
			}			
		}
		
		if (fireEvent && listener != null) {
			listener.onSearchFilterChanged(searchFilter);
			listener.onSearchFilterEntered(searchFilter);
		}								
	}	
		
	private void showSearchKeyboard() {
		setSearchTextVisible(true);
		// "" rather than null marks a search as active with typed input, so a tap on the top
		// region reopens the keyboard instead of cancelling.
		updateSearchFilter("", true, false);
		searchEditText.requestFocus();
		getKeyboard().setVisible(true, searchEditText);
	}
	
	public void onActivityDestroy() {
		getKeyboard().onActivityDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {				
		if (requestCode == REQUEST_SPEECH) {
			if (resultCode == Activity.RESULT_OK) {
			    List<String> match_results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			    // EXTRA_RESULTS is ordered by confidence, so index 0 is the best match.
			    String best_result = match_results.get(0);
			    
			    setSearchTextVisible(true);
			    updateSearchFilter(best_result, true, true);						    			   
			}			
		}
	}
	
	private void setSearchTextVisible(boolean visible) {
		// The search text and icon replace the voice/keyboard option panel while searching, and
		// the option panel returns when the search text is hidden.
		searchInputOptionsPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
		searchEditText.setVisibility(visible ? View.VISIBLE : View.GONE);
		searchIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void setSearchEnabled(boolean enabled) {
		searchEnabled = enabled;		
		// Enabling clears any old filter, then scrolls to the top so the first item is centred and
		// the scroll listener keeps the panel visible. Disabling hides the panel first, then
		// clears.
		if (enabled) {
			finishSearch();
			setSearchPanelVisible(true);		
			listView.scrollToPosition(0);
		} else {
			setSearchPanelVisible(false);
			finishSearch();
		}	
	}
	
	private void setSearchPanelVisible(boolean visible) {
		// Does nothing when the state is unchanged, so repeated scroll callbacks do not restart
		// the animation.
		if (isSearchPanelVisible != visible) {
			isSearchPanelVisible = visible;
			float density = getResources().getDisplayMetrics().density;
			if (visible) {				
				// Slides over 60 dp for 500 ms; at density 2 that is 120 px. fillAfter keeps a
				// hidden panel moved off the top while its visibility stays VISIBLE.
				TranslateAnimation translate = new TranslateAnimation(0, 0, -60 * density, 0);
				translate.setDuration(500);					
				translate.setFillAfter(true);
				searchPanel.startAnimation(translate);	
				searchPanel.setVisibility(View.VISIBLE);
			} else {
				TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -60 * density);
				translate.setDuration(500);	
				translate.setFillAfter(true);
				searchPanel.startAnimation(translate);			
			}
		}
	}
			
	@Override
	protected void onApplyWatchLayout() {		
		super.onApplyWatchLayout();		
		if (isRoundWatch()) {
			// Round screens get 40 dp side margins on the search panel.
			AndroidHelper.setLayoutMarginLeftDp(searchPanel, 40);
			AndroidHelper.setLayoutMarginRightDp(searchPanel, 40);
		}
	}

	@Override
	public void onEnterAmbient(Bundle ambientDetails) {		
		// Ambient mode switches to a black background and passes the call to the list and the
		// option panel; exiting restores white.
		setBackgroundColor(Color.BLACK);		
		listView.onEnterAmbient(ambientDetails);
		searchInputOptionsPanel.onEnterAmbient(ambientDetails);
	}

	@Override
	public void onExitAmbient() {
		setBackgroundColor(Color.WHITE);		
		listView.onExitAmbient();
		searchInputOptionsPanel.onExitAmbient();
	}

	@Override
	public void onUpdateAmbient() {
		listView.onUpdateAmbient();
		searchInputOptionsPanel.onUpdateAmbient();
	}
	
	/**
	 * Both filter callbacks receive null when a search ends through finishSearch.
	 */
	public interface OnUserInteractionListener<T> {
		
		void onItemClicked(T item);
		void onItemLongClicked(T item);
		void onSearchFilterChanged(String searchFilter);
		void onSearchFilterEntered(String searchFilter);
	}	
}
