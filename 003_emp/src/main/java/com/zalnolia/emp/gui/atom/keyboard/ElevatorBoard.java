/*
 * A popup calendar that writes a picked date into a target Label as unpadded "year-month-day"
 * text. setDate parses that text into selectedDate and redraws the month label and the day grid.
 * The arrow buttons read the label text back, step one month and redraw. Each day button checks
 * its own cell, sets the day of selectedDate and writes the result to the target. All clicks go
 * through onClick, which tells the views apart by their tags.
 */
package com.zalnolia.emp.gui.atom.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnolia.emp.StyledButton;
import com.zalnolia.emp.dom.Screen;
import com.zalnolia.emp.gui.atom.Label;

import java.util.Calendar;
import java.util.Date;

/**
 * Popup calendar that sets a target label's value as "year-month-day" text. It is full screen width
 * and half the screen height, with a month header above a fixed 6x7 grid of day buttons.
 */
public class ElevatorBoard extends PopupWindow implements View.OnClickListener {

    private Context context = null;

    private final int width =  Screen.mWidth;
    /**
     * The popup is half the screen height. For example, an mHeight of 1280 shifted right by one
     * gives 640.
     */
    private final int height =  Screen.mHeight >> 1;

    private Label targetView = null;
    private TextView monthLabel = null;
    private AbsoluteLayout dayGrid = null;
    /**
     * Created on the first fillCalendarDays call and reused after that. It is cleared on each use.
     */
    private Calendar calendar = null;
    /**
     * The month buttons replace this date. The day buttons change its day of month in place.
     */
    private Date selectedDate = null;

    /**
     * These tags are the only way onClick tells the arrows and the day cells apart.
     */
    private final String preMonthTag = "preMonth";
    private final String nextMonthTag = "nextMonth";
    private final String dayTag = "day";

    public ElevatorBoard(Context context, Label target) {
        super(context);
        this.context = context;
        this.targetView = target;
        initPopup(context);
    }

    public void setDate(String dateString) {
        selectedDate = parseDate(dateString);
        updateMonthLabel(selectedDate);
        fillCalendarDays(selectedDate);
    }

    private void initPopup(Context context) {
        // PopupWindow needs a non-null background before outside touches and Back can dismiss it,
        // so this pairs with setOutsideTouchable.
        setBackgroundDrawable(new ColorDrawable());
        setOutsideTouchable(true);
        setFocusable(true);
        setContentView(createContentView(context));
        setWidth(width);
        setHeight(height);
        setAnimationStyle(android.R.style.Animation_InputMethod);
    }

    private LinearLayout createContentView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundColor(Color.WHITE);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        layout.setOrientation(LinearLayout.VERTICAL);
        
        AbsoluteLayout head = new AbsoluteLayout(context);
        // The header takes 20% of the height. Its top 67% holds the arrows and the month label,
        // and the bottom 33% holds the weekday strip. With a height of 640 the header is 128 px
        // and the arrow row is 85 px, so the strip is 42 px tall at y 85.
        head.setLayoutParams(new ViewGroup.LayoutParams(width, (int)(height * 0.2f)));
        Button preMonth = new Button(context);
        // The previous-month arrow fills the left quarter. The label fills the middle half from
        // width/4, and the next-month arrow fills the last quarter from 0.75 width.
        preMonth.setLayoutParams(new AbsoluteLayout.LayoutParams(width >> 2, (int)(height * 0.2f * 0.67f), 0, 0));
        preMonth.setGravity(Gravity.CENTER);
        preMonth.setPadding(0, 0, 0, 0);
        preMonth.setText("<");
        preMonth.setBackgroundDrawable(null);
        preMonth.setTag(preMonthTag);
        preMonth.setOnClickListener(this);
        head.addView(preMonth);
        
        monthLabel = new TextView(context);
        monthLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(width >> 1, (int)(height * 0.2f * 0.67f), width >> 2, 0));
        monthLabel.setGravity(Gravity.CENTER);
        monthLabel.setPadding(0, 0, 0, 0);
        monthLabel.setTextColor(Color.BLACK);
        head.addView(monthLabel);
        
        Button nextMonth = new Button(context);
        nextMonth.setLayoutParams(new AbsoluteLayout.LayoutParams(width >> 2, (int)(height * 0.2f * 0.67f), (int)(width * 0.75f), 0));
        nextMonth.setGravity(Gravity.CENTER);
        nextMonth.setPadding(0, 0, 0, 0);
        nextMonth.setText(">");
        nextMonth.setBackgroundDrawable(null);
        nextMonth.setTag(nextMonthTag);
        nextMonth.setOnClickListener(this);
        head.addView(nextMonth);
        
        WeekHeader weekHeader = new WeekHeader(context);
        weekHeader.setLayoutParams(new AbsoluteLayout.LayoutParams(width, (int)(height * 0.2f * 0.33f), 0, (int)(height * 0.2f * 0.67f)));
        head.addView(weekHeader);
        
        dayGrid = new AbsoluteLayout(context);
        dayGrid.setLayoutParams(new ViewGroup.LayoutParams(width, (int)(height * 0.8f)));
        // Half of the pixels left over after seven equal columns become a left margin, which
        // centres the grid. For a width of 720, dayWidth is 102 and 720 % 7 is 6, so the margin is
        // 3.
        int left_margin = width % 7 >> 1;
        int dayWidth = width / 7;
        int dayHeight = (int)(height * 0.8f / 6.0f);
        // 6 rows x 7 columns of day cells
        for(int i = 0; i < 42; ++i) {
            // Cell i sits at column i % 7 and row i / 7. With the numbers above, i = 9 gives
            // column 2 and row 1, so x = 3 + 204 = 207 and y = 85.
            int x = left_margin + i % 7 * dayWidth;
            int y = i / 7 * dayHeight;
            StyledButton day = new StyledButton(context);
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(dayWidth, dayHeight, x, y);
            day.setLayoutParams(params);
            day.setTag(dayTag);
            day.setOnClickListener(this);
            // Children are added at index i, so getChildAt(i) in fillCalendarDays and onClick
            // matches this row-major order.
            dayGrid.addView(day, i, params);
        }
        
        layout.addView(head);
        layout.addView(dayGrid);
        return layout;
    }

    public void onClick(View view) {
        String tag = view.getTag().toString();
        if(preMonthTag.equals(tag)) {
            // The current month comes from the displayed label text, not from selectedDate. The
            // day is set to 1 before the month changes because java.util.Date is lenient: keeping
            // day 31 and moving to a 30-day month would roll into the following month.
            selectedDate = parseDate(monthLabel.getText().toString());
            selectedDate.setDate(1);
            int month = selectedDate.getMonth();
            int year = selectedDate.getYear();
            // January (0) minus one wraps to December (11) of the previous year.
            if(--month < 0) {
                month = 11;
                --year;
            }
            selectedDate.setYear(year);
            selectedDate.setMonth(month);
            updateMonthLabel(selectedDate);
            fillCalendarDays(selectedDate);
            // Changing month also writes the 1st of the new month into the target.
            updateTargetView(selectedDate);
        }
        else if(nextMonthTag.equals(tag)) {
            selectedDate = parseDate(monthLabel.getText().toString());
            selectedDate.setDate(1);
            int month = selectedDate.getMonth();
            int year = selectedDate.getYear();
            if(++month > 11) {
                month = 0;
                ++year;
            }
            selectedDate.setYear(year);
            selectedDate.setMonth(month);
            updateMonthLabel(selectedDate);
            fillCalendarDays(selectedDate);
            updateTargetView(selectedDate);
        }
        else if(dayTag.equals(tag)) {
            ((StyledButton)view).setChecked(true);
            int count = dayGrid.getChildCount();
            for(int i = 0; i < count; ++i) {
                StyledButton button = (StyledButton)dayGrid.getChildAt(i);
                if(button != null && !button.equals(view)) {
                    button.setChecked(false);
                }
            }
            // The day comes from the button's text. Year and month stay as held in selectedDate.
            selectedDate.setDate(Integer.parseInt(((StyledButton)view).getText().toString()));
            updateMonthLabel(selectedDate);
            updateTargetView(selectedDate);
        }
    }
    
    /**
     * Expects "year-month-day" with a 1-based month. Date takes years since 1900 and a 0-based
     * month, so "y-3-5" becomes new Date(y - 1900, 2, 5). Any exception, such as null, fewer than
     * three parts or non-numeric text, falls back to the current time.
     */
    private Date parseDate(String dateString) {
        Date date = null;
        try {
            String[] data = dateString.trim().split("-");
            int year = Integer.parseInt(data[0]);
            int month = Integer.parseInt(data[1]);
            int day = Integer.parseInt(data[2]);
            date = new Date(year - 1900, month - 1, day);
        } catch (Exception e) {
            date = new Date();
        }
        return date;
    }
    
    private void updateTargetView(Date date) {
        int year = date.getYear() + 1900;
        int month = date.getMonth() + 1;
        int day = date.getDate();
        // No zero padding is added, so month 3 and day 5 give "y-3-5". The same property name is
        // passed to both calls.
        String text = year + "-" + month + "-" + day;
        targetView.luaPropertyAdjustment("value", text);
        targetView.setPropertyByName("value", text);
    }
    
    private void updateMonthLabel(Date date) {
        int year = date.getYear() + 1900;
        int month = date.getMonth() + 1;
        int day = date.getDate();
        // The label keeps the full date so onClick can parse it back with parseDate.
        monthLabel.setText(year + "-" + month + "-" + day);
    }
    
    private void fillCalendarDays(Date date) {
        if(calendar == null)
            calendar = Calendar.getInstance();
        calendar.clear();
        // The calendar is set to the 1st of the shown month. Its month is 0-based like Date's, so
        // no conversion is needed.
        calendar.set(date.getYear() + 1900, date.getMonth(), 1);
        // getActualMaximum gives the real length of this month, such as 28 or 29 for February.
        int monthMaxDays = calendar.getActualMaximum(Calendar.DATE);
        calendar.setFirstDayOfWeek(1);
        // With Sunday as the first day, DAY_OF_WEEK runs from 1 (Sunday) to 7. Offset 0–6 is
        // therefore the column of the 1st, matching the Sunday-first header.
        int offset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int index = 0;
        int count = dayGrid.getChildCount();
        StyledButton button = null;
        for(int i = 0; i < count; ++i) {
            button = (StyledButton)dayGrid.getChildAt(i);
            // Cells before the 1st and after the last day are blanked and disabled. For offset 3
            // and 30 days, cells 0–2 and 33–41 are blank and cells 3–32 show 1–30. The largest
            // case, offset 6 with 31 days, ends at cell 36, inside the 42 cells.
            if(i < offset || i >= (offset + monthMaxDays)) {
                button.setEnabled(false);
                button.setText("");
                button.setChecked(false);
            }
            else {
                index = i - offset + 1;
                button.setEnabled(true);
                button.setText(String.valueOf(index));
                button.setChecked((date.getDate() == index));
            }
        }
    }
    
    /**
     * Draws the seven weekday names, one per seventh of its width, starting on Sunday.
     */
    class WeekHeader extends View { 
        
        private String[] weekdayNames = new String[]{"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        private Paint paint = null;
        private int textHeight = 0;

        public WeekHeader(Context context) {
            super(context);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            textHeight = measureTextHeight(paint);
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for(int i = 0; i < weekdayNames.length; ++i) {
                // Centres each name in its column: column start i*w/7 plus half of the column
                // width minus the text width. getWidth()/7 is integer division.
                int x = (int)(i * getWidth() / 7 + (((getWidth() / 7) - paint.measureText(weekdayNames[i])) / 2.0f));
                // The baseline sits at half the height plus a quarter of the text height, which
                // places the text roughly in the vertical centre.
                int y = (getHeight() >> 1) + (textHeight >> 2);
                canvas.drawText(weekdayNames[i], x, y, paint);
            }
        }
        
        private int measureTextHeight(Paint paint) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Line height runs from ascent (negative) to descent, rounded up.
            return (int) Math.ceil(metrics.descent - metrics.ascent);
        }
    }
}
