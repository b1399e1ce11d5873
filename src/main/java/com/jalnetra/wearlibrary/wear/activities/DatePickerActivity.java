package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.views.CalendarViewActivityLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Shows a calendar, then shows the tapped date full-screen for a second before returning it under
 * EXTRA_DATE with RESULT_OK.
 */
public class DatePickerActivity extends WearActivityBase {
	public static final String EXTRA_DATE = "EXTRA_DATE";
	private static final String EXTRA_COLOR = "EXTRA_COLOR";
	private static final String EXTRA_SUNDAY_COLOR = "EXTRA_SUNDAY_COLOR";
	private static final String EXTRA_WEEK_START = "EXTRA_WEEK_START";

	/**
	 * Shows a date picker
	 * @param parent The parent activity
	 * @param requestCode The request code used when invoking onActivityResult()
	 * @param date The initial picked date
	 */
	public static void show(Activity parent, int requestCode, GregorianCalendar date) {
		// Defaults: no extra picked-date color, no Sunday color, and weeks start on Sunday.
		show(parent, requestCode, date, 0, 0, Calendar.SUNDAY);
	}

	/**
	 * Shows a date picker
	 * @param parent The parent activity
	 * @param requestCode The request code used when invoking onActivityResult()
	 * @param date The initial picked date
	 * @param pickedColor The color used to paint the square of the picked date
	 * @param sundayColor The color used to paint sundays or 0 to don't paint it
	 * @param weekStart Set the week start day to Calendar.MONDAY or Calendar.SUNDAY
	 */
	public static void show(Activity parent, int requestCode, GregorianCalendar date, int pickedColor, int sundayColor, int weekStart) {
		Intent intent = new Intent(parent, DatePickerActivity.class);
		intent.putExtra(EXTRA_DATE, date);
		intent.putExtra(EXTRA_WEEK_START, weekStart);
		// A color of 0 means "not set". The extra is left out so showCalendar falls back to
		// R.color.action or to no Sunday color. This also means a real color value of 0 cannot be
		// requested.
		if(pickedColor != 0)
			intent.putExtra(EXTRA_COLOR, pickedColor);
		if(sundayColor != 0)
			intent.putExtra(EXTRA_SUNDAY_COLOR, sundayColor);
		parent.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// show() always stores a GregorianCalendar here, which the cast relies on.
		GregorianCalendar date = (GregorianCalendar) getIntent().getSerializableExtra(EXTRA_DATE);
		showCalendar(date);
	}

	private void showCalendar(GregorianCalendar date) {
		CalendarViewActivityLayout view = new CalendarViewActivityLayout(this);
		setContentView(view);
		view.setOnDateClickListener(new CalendarViewActivityLayout.OnDateClickListener() {
			@Override
			public void onDateClick(GregorianCalendar day) {
				VibrationAndSound.playTouchFeedback(DatePickerActivity.this);
				showPickedDate(day);
			}
			@Override
			public void onDateLongClick(GregorianCalendar day) {
				// Do nothing
			}
		});
		if(getIntent().hasExtra(EXTRA_SUNDAY_COLOR))
			view.setSundayColor(getIntent().getIntExtra(EXTRA_SUNDAY_COLOR, 0));
		view.setZoom(7, 2, getIntent().getIntExtra(EXTRA_WEEK_START, Calendar.SUNDAY));
		// This marks and scrolls to the date passed in. After tapping back from the preview, that
		// is the last tapped day, not the initial one.
		view.markDay(date, getIntent().getIntExtra(EXTRA_COLOR, getResources().getColor(R.color.action)));
		view.scrollTo(date);
	}

	/**
	 * The result is posted on a handler so that a tap on the text can cancel it before it fires.
	 */
	private void showPickedDate(final GregorianCalendar date) {
		//Return the picked date after a short delay unless the user taps it to go back to the calendar
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DATE, date);
				DatePickerActivity.this.setResult(RESULT_OK, intent);
				DatePickerActivity.this.finish();
			}
		};
		final Handler handler = new Handler();
		TextView textView = new TextView(this);
		textView.setTextColor(getResources().getColor(R.color.text_dark));
		textView.setGravity(Gravity.CENTER);
		textView.setTypeface(Typeface.create("sans-serif-condensed-light", Typeface.NORMAL));
		textView.setTextSize(48);
		String dateString = SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(date.getTime());
		textView.setText(dateString);
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This must be removed first. Otherwise the pending runnable would still finish
				// the activity while the calendar is showing again.
				handler.removeCallbacks(runnable);
				showCalendar(date);
			}
		});
		setContentView(textView);
		// After 1000 ms without a tap, the shown date is returned.
		handler.postDelayed(runnable, 1000);
	}
}
