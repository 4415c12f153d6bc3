// A small working stand-in for material's MaterialCalendar, whose selector toggle is package-private
// there, written from the project's callers (app.ui.input.ViewClickAction, action 13).
package com.google.android.material.datepicker;

/*
* A date picker's calendar: toggleVisibleSelector() switches it between the day view and the year
* view.
*/
public class MaterialCalendar {

    public static final int DAY = 0;
    public static final int YEAR = 1;

    public int selectorMode = DAY;

    public void toggleVisibleSelector() {
        selectorMode = selectorMode == DAY ? YEAR : DAY;
    }
}
