package com.dalreno.pam.list;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalreno.R;
import com.dalreno.pam.info.PAMEntryACT;

import app.base.BaseACT;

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

/**
 * Lists the stored servers filtered by the search text; a tap opens the server's code screen and
 * Add opens the entry screen. The twin of OTPLoginInfoListACT.
 */
public class PAMSvrInfoListACT extends BaseACT implements View.OnClickListener {

    public InputMethodManager inputMethodManager;

    public ResultAdapter adapter;
    public EditText searchField;
    public DataSelectionListView resultList;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_pam_list);

            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            adapter = new ResultAdapter(this, 0);

            resultList = new DataSelectionListView(this);
            resultList.setOnItemClickListener(new ItemClickHandler(resultList, 0));
            resultList.setOnDataSelectionListener(new DataSelectionListener(0, this));
            ((LinearLayout) findViewById(R.id.sliceAdDCSearchListView)).addView(resultList);

            searchField = (EditText) findViewById(R.id.searchField);
            inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

            Button btnAdd = (Button) findViewById(R.id.btnAddRecord);
            btnAdd.setOnClickListener(this);

            search();

            // typing and the keyboard's action both search again
            searchField.addTextChangedListener(new TextWatchHandler(this, 0));
            searchField.setOnEditorActionListener(new EditorActionHandler(this, 4));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the adapter with the servers whose name contains the key. Row values: reg_dt, server
     * name, cycle time, secure key (DataSelectionListener 0 reads value 0).
     */
    public final void loadItems(String key) {
        try {
            adapter.clearItems();

            ArrayList<AccountRecord> dataList = new DalrenoDbHelper(this).searchServers(key);
            for (AccountRecord record : dataList) {
                adapter.addItem(new StringTriple(record.regDt, record.serverName, record.cycleTime, record.secureKey));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reloads with the current search text and rebinds the list. */
    public final void search() {
        try {
            loadItems(searchField.getText().toString());
            resultList.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnAddRecord:
                    startActivity(new Intent(this, PAMEntryACT.class));
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onRestart() {
        // servers added, edited or deleted elsewhere show up when this screen comes back
        super.onRestart();
        search();
    }
}
