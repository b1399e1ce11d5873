/*
 * One DaysView child is the ScrollView's content, 2 × WEEKS_AROUND rows tall, each row one screen
 * height divided by rows. Every day's position follows from firstDay, a midnight calendar: row =
 * days since firstDay / columns, column = the remainder. onDraw walks only the rows in the clip
 * area and dayAt inverts the same grid for touches. Marks are keyed by a zone-adjusted day count,
 * so any time on a date finds the same mark. rowHeight exists only after measuring, so scrolling
 * is posted to run after layout.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.jalnetra.wearlibrary.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A calendar of weeks scrolling up and down, ten years either side of the date it was last
 * scrolled to. setZoom sets the grid: days per row, week rows per screen and the first day of the
 * week. The first day of a month shows the month's name. A tap on a day gives onDateClick, a long
 * press onDateLongClick.
 */
public class CalendarViewActivityLayout extends ScrollView {
    /**
     * 520 weeks, so the content holds 1040 rows.
     */
    private static final int WEEKS_AROUND = 52 * 10;

    private final DaysView daysView;
    private OnDateClickListener listener;
    private int columns = 7;
    private int rows = 4;
    private int weekStart = Calendar.SUNDAY;
    private int sundayColor;
    private int rowHeight;
    private boolean userVisible = true;
    private GregorianCalendar firstDay;
    /**
     * A later mark on the same day replaces the earlier colour.
     */
    private final Map<Long, Integer> markedDays = new HashMap<Long, Integer>();

    public CalendarViewActivityLayout(Context context) {
        this(context, null);
    }

    public CalendarViewActivityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        daysView = new DaysView(context);
        addView(daysView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The range starts out around the current date.
        setFirstDay(new GregorianCalendar());
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        this.listener = listener;
    }

    public void setSundayColor(int color) {
        sundayColor = color;
        daysView.invalidate();
    }

    public void setZoom(int columns, int rows, int weekStart) {
        this.columns = columns;
        this.rows = rows;
        this.weekStart = weekStart;
        setFirstDay(firstDay);
        // A new row count changes rowHeight, which is only recomputed in onMeasure.
        requestLayout();
    }

    public void markDay(GregorianCalendar day, int color) {
        markedDays.put(dayNumber(day), color);
        daysView.invalidate();
    }

    /**
     * Puts the date's week at the top of the screen.
     */
    public void scrollTo(GregorianCalendar date) {
        // For example, a date 3650 days after firstDay with 7 columns gives row 521.
        long weeks = (dayNumber(date) - dayNumber(firstDay)) / columns;
        // A date outside the range re-anchors the range on it, which puts its week at row
        // WEEKS_AROUND, the middle.
        if (weeks < 0 || weeks >= 2 * WEEKS_AROUND) {
            setFirstDay(date);
            requestLayout();
            weeks = WEEKS_AROUND;
        }
        final int row = (int) weeks;
        // Posted so the scroll runs after the requested layout, when rowHeight and the new content
        // height are known; before that, the ScrollView would clamp the position.
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, row * rowHeight);
            }
        });
    }

    /**
     * Taps are ignored while the calendar is not the page the user sees.
     */
    public void setIsUserVisibleHint(boolean visible) {
        userVisible = visible;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 320 px tall view with 4 rows gives 80 px rows. The minimum of 1 keeps the
        // divisions in onDraw and dayAt from dividing by zero.
        rowHeight = Math.max(1, MeasureSpec.getSize(heightMeasureSpec) / rows);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** The first shown day: the week start on or before date, WEEKS_AROUND weeks earlier. */
    private void setFirstDay(GregorianCalendar date) {
        // Rebuilding from year, month and day drops the time of day, so firstDay is local
        // midnight.
        GregorianCalendar day = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Steps back at most 6 days to reach the chosen first weekday.
        while (day.get(Calendar.DAY_OF_WEEK) != weekStart) {
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        day.add(Calendar.DAY_OF_MONTH, -WEEKS_AROUND * 7);
        firstDay = day;
    }

    /** Days since the epoch, counted in the calendar's own time zone. */
    private static long dayNumber(Calendar day) {
        // Adding the zone and DST offsets makes local midnights fall on whole days. In UTC+5:30,
        // midnight on 2 Jan 1970 is 66,600,000 ms, plus 19,800,000 gives exactly day 1.
        return (day.getTimeInMillis() + day.get(Calendar.ZONE_OFFSET) + day.get(Calendar.DST_OFFSET)) / (24L * 60 * 60 * 1000);
    }

    private GregorianCalendar dayAt(float x, float y) {
        // The clamp keeps a touch on the right edge in the last column. For example, x = 300 at
        // width 320 with 7 columns gives 6.56, which truncates to column 6.
        int column = Math.min(columns - 1, (int) (x * columns / daysView.getWidth()));
        // y is in DaysView coordinates, so scrolling is already included: y = 250 with 80 px rows
        // is row 3.
        int row = (int) (y / rowHeight);
        GregorianCalendar day = (GregorianCalendar) firstDay.clone();
        // The result is a fresh midnight calendar; listeners may change it freely.
        day.add(Calendar.DAY_OF_MONTH, row * columns + column);
        return day;
    }

    private class DaysView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GestureDetector detector;

        DaysView(Context context) {
            super(context);
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Claiming the down event is what lets the detector see the rest of the
                    // gesture and report taps and long presses.
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (listener != null && userVisible) {
                        listener.onDateClick(dayAt(e.getX(), e.getY()));
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (listener != null && userVisible) {
                        listener.onDateLongClick(dayAt(e.getX(), e.getY()));
                    }
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height ignores the spec, so the ScrollView can scroll through all 1040 rows.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 2 * WEEKS_AROUND * rowHeight);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return detector.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Rect clip = canvas.getClipBounds();
            float cellWidth = getWidth() / (float) columns;
            float density = getResources().getDisplayMetrics().density;
            String[] months = new DateFormatSymbols().getShortMonths();
            paint.setTextAlign(Paint.Align.CENTER);
            GregorianCalendar day = (GregorianCalendar) firstDay.clone();
            // Drawing starts at the first row inside the clip and moves day forward to match, so
            // each frame only handles the rows on screen.
            int firstRow = Math.max(0, clip.top / rowHeight);
            day.add(Calendar.DAY_OF_MONTH, firstRow * columns);
            for (int row = firstRow; row * rowHeight < clip.bottom && row < 2 * WEEKS_AROUND; row++) {
                for (int column = 0; column < columns; column++) {
                    float cx = (column + 0.5f) * cellWidth;
                    float cy = (row + 0.5f) * rowHeight;
                    Integer marked = markedDays.get(dayNumber(day));
                    // Unmarked days default to the library's dark text colour.
                    int textColor = getResources().getColor(R.color.text_dark);
                    if (marked != null) {
                        paint.setColor(marked);
                        // The mark is a disc whose radius is 0.45 of the smaller cell side, drawn
                        // behind white text.
                        canvas.drawCircle(cx, cy, Math.min(cellWidth, rowHeight) * 0.45f, paint);
                        textColor = Color.WHITE;
                    } else if (sundayColor != 0 && day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        textColor = sundayColor;
                    }
                    paint.setColor(textColor);
                    paint.setTextSize(14 * density);
                    // The baseline is lowered by 5 dp so the digits sit around the cell centre.
                    canvas.drawText(Integer.toString(day.get(Calendar.DAY_OF_MONTH)), cx, cy + 5 * density, paint);
                    // The first day of each month shows the month's short name, in smaller type,
                    // above the number.
                    if (day.get(Calendar.DAY_OF_MONTH) == 1) {
                        paint.setTextSize(10 * density);
                        canvas.drawText(months[day.get(Calendar.MONTH)], cx, cy - 10 * density, paint);
                    }
                    day.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }
    }

    /**
     * Both callbacks get a new midnight calendar for the touched day, and neither is called while
     * the user-visible hint is false.
     */
    public interface OnDateClickListener {
        void onDateClick(GregorianCalendar day);

        void onDateLongClick(GregorianCalendar day);
    }
}
