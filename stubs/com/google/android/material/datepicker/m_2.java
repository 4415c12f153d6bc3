// A small working stand-in for outside code that no registry serves under this name
// (material's datepicker m_2), written from the project's callers (app.ui.input.ViewClickAction, action 13).
package com.google.android.material.datepicker;

/*
* A date picker's selector: O() switches it between the day view and the year view.
*/
public class m_2 {

    public static final int DAY = 0;
    public static final int YEAR = 1;

    public int selectorMode = DAY;

    public void O() {
        selectorMode = selectorMode == DAY ? YEAR : DAY;
    }
}
