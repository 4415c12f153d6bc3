/*
 * Lists stored logins filtered by the search text and lets the user add new ones. onCreate calls
 * setupViews to build the adapter, list view and buttons, then refreshList to load rows through
 * DalrenoDbHelper.searchOtpLogins. Text changes, editor actions and item taps are handled by
 * separate listener classes that are given this screen. itemCount is shared between loadItems and
 * onCreate: when exactly one login is found at start, the screen opens it directly. onRestart
 * reloads the list each time the screen comes back into view, so rows added or changed elsewhere
 * appear.
 */
package com.dalreno.key.list;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalreno.R;

import app.ui.input.ViewClickAction;

import app.base.BaseACT;

import com.dalreno.common.setting.SettingACT;
import com.dalreno.key.info.OTPCreateACT;
import com.dalreno.key.info.OTPEntryACT;

import app.db.AccountRecord;
import app.db.DalrenoDbHelper;

import app.ui.editor.EditorActionHandler;

import handler.ItemClickHandler;
import handler.TextWatchHandler;

import java.util.ArrayList;

import result.ResultAdapter;

import widget.DataSelectionListView;
import widget.DataSelectionListener;
import widget.StringTriple;

public class OTPLoginInfoListACT extends BaseACT implements View.OnClickListener {

    public final static int UNSET = 0;

    /**
     * Number of rows from the last load. It is 0 before any load and after a failed one.
     */
    public int itemCount = 0;


    public InputMethodManager inputMethodManager;

    public ResultAdapter adapter;
    public EditText searchField;
    public DataSelectionListView resultList;

    /**
     * Replaces the adapter's contents with the rows that match key. Each record becomes a
     * StringTriple built from registration time, system name, login id and cycle time in that
     * order, and onCreate reads indexes 0 to 3 with those meanings. If the query or a row fails,
     * itemCount is reset to 0, but rows already added stay in the adapter.
     */
    public final void loadItems(String key) {
        try {
            adapter.clearItems();

            // get list of matching logins from db
            ArrayList<AccountRecord> dataList = new DalrenoDbHelper(this).searchOtpLogins(key);
            itemCount = dataList.size();


            // update list
            for (int cnt = 0; cnt < dataList.size(); cnt++) {
                AccountRecord accRec = dataList.get(cnt);
                adapter.addItem(new StringTriple(accRec.regDt, accRec.systemName, accRec.loginId, accRec.cycleTime));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            itemCount = 0;
        }
    }

    /**
     * Must run before refreshList, which uses the adapter, list view and search field created
     * here. The list view is added into its container layout at run time, not declared in the
     * layout.
     */
    public final void setupViews() {
        try {
            View enckeyHelpBtn = this.findViewById(R.id.btnEnckeyHelp);
            enckeyHelpBtn.setOnClickListener(new ViewClickAction(9, this));

            /*-- inputMethodManager to hide virtual keyboard --*/
            inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

            // start building the list to populate later
            adapter = new ResultAdapter(this, 0);

            // instantiate search result list
            resultList = new DataSelectionListView(this);
            // set the result list item click handling function
            resultList.setOnItemClickListener(new ItemClickHandler(resultList, 1));
            // add the result list
            ((LinearLayout) findViewById(R.id.sliceAdDCSearchListView)).addView(resultList);

            // get the search field handle to all changes and actions on search box
            searchField = (EditText) this.findViewById(R.id.searchField);
            searchField.setOnClickListener(this);

            // hide keyboard onscreen
            inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

            Button btnRefreshList = (Button) this.findViewById(R.id.btnRefreshList);
            btnRefreshList.setOnClickListener(this);

            Button btnSettings = (Button) this.findViewById(R.id.btnSettings);
            btnSettings.setOnClickListener(this);

            Button btnhelp = (Button) this.findViewById(R.id.btnHelpInfo);
            btnhelp.setOnClickListener(this);

            Button btnReturn = (Button) this.findViewById(R.id.btnBack);
            btnReturn.setOnClickListener(this);

            Button btnhide = (Button) this.findViewById(R.id.btnHide);
            btnhide.setOnClickListener(this);

            Button btnAdd = (Button) this.findViewById(R.id.btnAddRecord);
            btnAdd.setOnClickListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads with the current search text, so a reload keeps the filter. The adapter is set again
     * after loading so the list shows the new rows, and then the keyboard is hidden.
     */
    public final void refreshList() {
        try {
            this.loadItems(searchField.getText().toString());
            this.resultList.setAdapter(this.adapter);
            inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btnRefreshList: {
                    this.refreshList();

                    break;
                }
                case R.id.btnSettings: {
                    Intent settingsIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        settingsIntent = new Intent(this, SettingACT.class);
                    } else {
                        settingsIntent = new Intent(this, SettingACT.class);
                    }
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    this.startActivity(settingsIntent);
                    break;
                }
                case R.id.btnHelpInfo: {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.app_help_text));
                    sendIntent.putExtra(Intent.EXTRA_TITLE, this.getString(R.string.app_help));
                    sendIntent.setType("text/plain");
                    this.startActivity(Intent.createChooser(sendIntent, this.getString(R.string.text_0004)));

                    break;
                }
                case R.id.btnHide: {
                    moveTaskToBack(true);
                    this.finish();
                    Process.killProcess(android.os.Process.myPid());
                    break;
                }
                case R.id.btnBack: {
                    this.finish();
                    break;
                }
                case R.id.btnAddRecord: {
                    // No extras are passed, so the entry screen starts blank. When it finishes,
                    // onRestart here reloads the list.
                    Intent intent = new Intent(this, OTPEntryACT.class);
                    this.startActivity(intent);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.layout_login_list);

            // use method to setup all the views
            setupViews();
            // refresh search result which shows list of all available logins
            this.refreshList();

            // listen for changes to search box
            searchField.addTextChangedListener(new TextWatchHandler(this, 1));

            // listen for search button press
            searchField.setOnEditorActionListener(new EditorActionHandler(this, 3));

            // Selection events from the list come back through a DataSelectionListener that is
            // given this screen.
            this.resultList.setOnDataSelectionListener(new DataSelectionListener(1, this));

            // a single stored login is opened directly
            if (itemCount == 1) {
                StringTriple dataItem;
                // With one row loaded, item 0 is that row. Its four values are sent under the same
                // extra keys that OTPUpdateACT.loadIntentExtras reads.
                dataItem = (StringTriple) adapter.getItem(0);


                Intent intent = new Intent(this.getApplicationContext(), OTPCreateACT.class);
                intent.putExtra("reg_dt", dataItem.getValue(0));
                intent.putExtra("system_nm", dataItem.getValue(1));
                intent.putExtra("login_id", dataItem.getValue(2));
                intent.putExtra("cycle_time", dataItem.getValue(3));
                this.startActivity(intent);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onRestart() {
        // super runs outside the try, so only a failed reload is caught. The current search text
        // is reused, so the filter survives the return.
        super.onRestart();
        try {
            this.refreshList();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
