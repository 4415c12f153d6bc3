/*
 * Keeps an app's local SQLite store of settings, a PIN, server entries, OTP login entries and
 * device addresses, with one read or write method per query. The constructor builds the schema
 * itself by checking SQLITE_MASTER for each table, column and view and then issuing CREATE or
 * ALTER statements, so the empty onCreate and onUpgrade play no part. Every public method follows
 * one pattern: it opens a writable handle into the shared db field, runs a query or a
 * single-statement transaction, prints any exception raised inside its try block instead of
 * throwing it, and closes the handle in finally. On failure, callers get zero, an empty or
 * shortened list, or a record left as constructed.
 */
package app.db;

import util.GattUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The database version stays at 1 and both upgrade hooks are empty, so any schema change has to be
 * added to the constructor's check-and-create sequence.
 */
public final class DalrenoDbHelper extends SQLiteOpenHelper {
    /**
     * Shared handle that every method reassigns from getWritableDatabase and closes before
     * returning, so between calls it refers to a closed database and no method can rely on another
     * leaving it open.
     */
    public SQLiteDatabase db;

    public DalrenoDbHelper(Context context) {
        // Opens the named file with no cursor factory at version 1; the schema checks below run on
        // every construction, not only when the file is first created.
        super(context, "baropams.db", null, 1);
        Cursor cur = null;
        this.db = getWritableDatabase();
        try {
            // Each block counts matching entries in SQLITE_MASTER, and a count of 0 means the
            // object is absent and must be created. Columns are declared without types, so SQLite
            // applies no type conversion and keeps each value as it was bound.
            cur = this.db.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'DALRENO_PININFO'", null);
            cur.moveToFirst();
            if (cur.getInt(0) == 0) {
                // PIN_DT is the primary key, so a second insert with the same PIN_DT fails, while
                // updatePin rewrites every row whatever its key.
                this.db.execSQL("CREATE TABLE DALRENO_PININFO (PIN_DT, PIN_NO, PRIMARY KEY(PIN_DT ASC))");
            }
            cur.close();
            cur = this.db.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'DALRENO_SVRINFO'", null);
            cur.moveToFirst();
            if (cur.getInt(0) == 0) {
                // REG_DT is the key that updateServer and getServerByRegDt use to find a row;
                // insertServer with a REG_DT already present writes nothing.
                this.db.execSQL("CREATE TABLE DALRENO_SVRINFO (REG_DT, SERVER_NAME, HOSTNAME, SECURE_KEY, CYCLE_TIME, PRIMARY KEY(REG_DT ASC))");
            }
            cur.close();
            cur = this.db.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'BAROOTP_LOGININFO'", null);
            cur.moveToFirst();
            if (cur.getInt(0) == 0) {
                // REG_DT keys this table as well, and updateOtpLogin matches rows on it.
                this.db.execSQL("CREATE TABLE BAROOTP_LOGININFO (REG_DT, SYSTEM_NM, LOGIN_ID, CYCLE_TIME, PRIMARY KEY(REG_DT ASC))");
            }
            cur.close();
            cur = this.db.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'DALRENO_SETINFO'", null);
            cur.moveToFirst();
            if (cur.getInt(0) == 0) {
                // The table is created with SVR_CNT and RX_DBM already present, so the two ALTER
                // checks below find both columns and skip. No method here writes DELAY_TIME, so it
                // keeps its default.
                this.db.execSQL("CREATE TABLE DALRENO_SETINFO (APP_CODE, LOGIN_SCR_YN, MENU_CHOICE, INTRO_SCR_YN, PHONE_NO, OTA_KEY, BLE_YN, DELAY_TIME DEFAULT '5', SVR_CNT, RX_DBM DEFAULT '90')");
                // Seeds the settings row that getSettings reads and the WHERE-less UPDATEs
                // rewrite: APP_CODE 'kr', MENU_CHOICE 'all', LOGIN_SCR_YN, INTRO_SCR_YN and BLE_YN
                // 'N', RX_DBM '90', plus the fixed PHONE_NO, OTA_KEY and SVR_CNT values that
                // insertSettings adds itself.
                insertSettings("kr", "N", "all", "N", "N", "90");
                // insertSettings closes the database; reopen it for the checks below
                this.db = getWritableDatabase();
            }
            cur.close();
            // Looks for the column name anywhere in the stored CREATE text, which SQLite rewrites
            // after ALTER TABLE ADD, so a table created without SVR_CNT gains it once and later
            // runs skip this step.
            cur = this.db.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'DALRENO_SETINFO' AND SQL LIKE '%SVR_CNT%'", null);
            cur.moveToFirst();
            if (cur.getInt(0) == 0) {
                this.db.execSQL("ALTER TABLE DALRENO_SETINFO ADD SVR_CNT DEFAULT 'N' ");
            }
            cur.close();
            cur = this.db.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'DALRENO_SETINFO' AND SQL LIKE '%RX_DBM%'", null);
            cur.moveToFirst();
            if (cur.getInt(0) == 0) {
                this.db.execSQL("ALTER TABLE DALRENO_SETINFO ADD RX_DBM DEFAULT '90' ");
            }
            cur.close();
            cur = this.db.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'DALRENO_DEVICEINFO'", null);
            cur.moveToFirst();
            if (cur.getInt(0) == 0) {
                // The composite key lets one address appear under several servers and lets
                // replaceDeviceInfo overwrite a single (server, address) pair in place.
                this.db.execSQL("CREATE TABLE DALRENO_DEVICEINFO (SERVER_NAME, DEVICE_ADDR, IS_EMBED DEFAULT 'N', PRIMARY KEY(SERVER_NAME, DEVICE_ADDR))");
            }
            cur.close();
            cur = this.db.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'DALRENO_DEVICEINFO' AND SQL LIKE '%IS_EMBED%'", null);
            cur.moveToFirst();
            if (cur.getInt(0) == 0) {
                this.db.execSQL("ALTER TABLE DALRENO_DEVICEINFO ADD IS_EMBED DEFAULT 'N' ");
            }
            cur.close();
            cur = this.db.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'VW_SVRINFO'", null);
            cur.moveToFirst();
            if (cur.getInt(0) == 0) {
                // Merges server names from both account tables into one SERVER_NAME column; UNION
                // ALL keeps duplicates, which getServerNames collapses with DISTINCT.
                String sql = "CREATE VIEW VW_SVRINFO(SERVER_NAME) AS           SELECT SERVER_NAME FROM DALRENO_SVRINFO      UNION ALL                                    SELECT SYSTEM_NM   FROM BAROOTP_LOGININFO";
                this.db.execSQL(sql);
            }
        } catch (Exception e) {
            // A failure is only printed; objects later in the sequence stay uncreated until the
            // next construction tries again.
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            // The constructor leaves the database closed; each public method reopens it on demand.
            this.db.close();
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts unconditionally, so calling it while a settings row exists adds a second one, and
     * getSettings then reports whichever row its cursor returns last. It closes the handle on
     * exit, which is why the constructor reopens it after the call.
     */
    public final void insertSettings(String appCode, String loginScrYn, String menuChoice, String introScrYn, String bleYn, String rxDbm) {
        this.db = getWritableDatabase();
        try {
            ContentValues insertData = new ContentValues();
            insertData.put("APP_CODE", appCode);
            insertData.put("LOGIN_SCR_YN", loginScrYn);
            insertData.put("MENU_CHOICE", menuChoice);
            insertData.put("INTRO_SCR_YN", introScrYn);
            // PHONE_NO, OTA_KEY and SVR_CNT start at fixed values; updatePhoneNo and updateOtaKey
            // change the first two later, and updateSettings resets SVR_CNT.
            insertData.put("PHONE_NO", "");
            insertData.put("OTA_KEY", "0");
            insertData.put("BLE_YN", bleYn);
            insertData.put("SVR_CNT", "N");
            insertData.put("RX_DBM", rxDbm);
            // The transaction wraps a single insert; insert reports a failed write by returning -1
            // rather than throwing, so the transaction still commits with nothing written.
            this.db.beginTransaction();
            this.db.insert("DALRENO_SETINFO", null, insertData);
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, so an exception
            // before that point rolls the write back.
            this.db.endTransaction();
            this.db.close();
        }
    }

    /**
     * COUNT(*) always yields exactly one row, so the loop reads a single value; 0 comes back both
     * for an empty table and for a failed query.
     */
    public final int countSettings() {
        Cursor cur = null;
        int cnt = 0;
        this.db = getWritableDatabase();
        try {
            String sql = "SELECT                         COUNT(*)           FROM                       DALRENO_SETINFO    ";
            cur = this.db.rawQuery(sql, null);
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                cnt = cur.getInt(0);
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            this.db.close();
        }
        return cnt;
    }

    /**
     * Copies each settings row into the same record in turn, so with several rows the last one
     * read wins; with no rows or on error the record stays as newly constructed.
     */
    public final AccountRecord getSettings() {
        Cursor cur = null;
        AccountRecord bean = new AccountRecord();
        this.db = getWritableDatabase();
        try {
            String sql = "SELECT                         APP_CODE, LOGIN_SCR_YN, MENU_CHOICE, INTRO_SCR_YN, PHONE_NO, OTA_KEY, BLE_YN, SVR_CNT, RX_DBM    FROM                       DALRENO_SETINFO";
            cur = this.db.rawQuery(sql, null);
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                bean.appCode = cur.getString(0);
                bean.loginScrYn = cur.getString(1);
                bean.menuChoice = cur.getString(2);
                bean.introScrYn = cur.getString(3);
                bean.phoneNo = cur.getString(4);
                bean.otaKey = cur.getString(5);
                bean.bleYn = cur.getString(6);
                cur.getString(7);
                bean.rxDbm = cur.getString(8);
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            this.db.close();
        }
        return bean;
    }

    /**
     * The UPDATE has no WHERE clause, so it rewrites every settings row, and SVR_CNT is set to 'N'
     * whatever the caller passes.
     */
    public final void updateSettings(String appCode, String loginScrYn, String menuChoice, String introScrYn, String bleYn, String rxDbm) {
        String sql = "UPDATE                         DALRENO_SETINFO    ";
        sql = sql + "SET                        APP_CODE     = ?";
        sql = sql + "       ,LOGIN_SCR_YN = ?";
        sql = sql + "       ,MENU_CHOICE  = ?";
        sql = sql + "       ,INTRO_SCR_YN = ?";
        sql = sql + "       ,BLE_YN       = ?";
        sql = sql + "       ,SVR_CNT      = 'N'";
        sql = sql + "       ,RX_DBM       = ?";
        this.db = getWritableDatabase();
        try {
            this.db.beginTransaction();
            // Bind order must follow the placeholders: appCode, loginScrYn, menuChoice,
            // introScrYn, bleYn, then rxDbm, which comes after the literal SVR_CNT assignment.
            this.db.execSQL(sql, new Object[]{appCode, loginScrYn, menuChoice, introScrYn, bleYn, rxDbm});
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.db.endTransaction();
            this.db.close();
        }
    }

    /**
     * DISTINCT collapses a server that owns several devices into one entry; for example, three
     * device rows for server A give the list [A].
     */
    public final ArrayList<String> getDeviceServerNames() {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cur = null;
        this.db = getWritableDatabase();
        try {
            cur = this.db.rawQuery("SELECT                              DISTINCT SERVER_NAME    FROM                            DALRENO_DEVICEINFO  ", null);
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                list.add(cur.getString(0));
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            this.db.close();
        }
        return list;
    }

    /**
     * replace runs INSERT OR REPLACE against the (SERVER_NAME, DEVICE_ADDR) key, so two calls for
     * the same pair leave one row holding the latest IS_EMBED.
     */
    public final void replaceDeviceInfo(String serverName, String deviceAddr, String isEmbed) {
        this.db = getWritableDatabase();
        try {
            ContentValues insertData = new ContentValues();
            insertData.put("SERVER_NAME", serverName);
            insertData.put("DEVICE_ADDR", deviceAddr);
            insertData.put("IS_EMBED", isEmbed);
            this.db.beginTransaction();
            this.db.replace("DALRENO_DEVICEINFO", null, insertData);
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.db.endTransaction();
            this.db.close();
        }
    }

    /**
     * Counts only rows whose IS_EMBED is exactly 'Y'; 'N', the column default, is never counted.
     */
    public final int countEmbeddedDevices(String serverName) {
        Cursor cur = null;
        int cnt = 0;
        String sql = "SELECT                            COUNT(*)              FROM                          DALRENO_DEVICEINFO    WHERE                         IS_EMBED    = 'Y' ";
        String[] args = null;
        // An empty serverName drops the filter and counts embedded devices across all servers; a
        // null one throws NullPointerException here, before the try block, so it reaches the
        // caller.
        if (serverName.length() > 0) {
            sql = sql + "    AND SERVER_NAME = ?";
            args = new String[]{serverName};
        }
        this.db = getWritableDatabase();
        try {
            cur = this.db.rawQuery(sql, args);
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                cnt = cur.getInt(0);
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            this.db.close();
        }
        return cnt;
    }

    /**
     * Each record carries only deviceAddr and isEmbed; the server name is not read back into it.
     */
    public final ArrayList<AccountRecord> getDeviceInfos(String serverName) {
        ArrayList<AccountRecord> list = new ArrayList<AccountRecord>();
        Cursor cur = null;
        String sql = "SELECT                               DEVICE_ADDR, IS_EMBED    FROM                             DALRENO_DEVICEINFO   ";
        String[] args = null;
        // As in countEmbeddedDevices, an empty name returns the devices of every server, and a
        // null name throws before the try block.
        if (serverName.length() > 0) {
            sql = sql + "    WHERE                            SERVER_NAME = ?";
            args = new String[]{serverName};
        }
        this.db = getWritableDatabase();
        try {
            cur = this.db.rawQuery(sql, args);
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                AccountRecord bean = new AccountRecord();
                bean.deviceAddr = cur.getString(0);
                bean.isEmbed = cur.getString(1);
                list.add(bean);
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            this.db.close();
        }
        return list;
    }

    /**
     * Removes every device row of the named server; when no row matches, the statement still
     * succeeds and nothing changes.
     */
    public final void deleteDeviceInfo(String serverName) {
        this.db = getWritableDatabase();
        String sql = "DELETE                        FROM                          DALRENO_DEVICEINFO    WHERE                         SERVER_NAME = ?";
        try {
            // Prints the statement text to standard output; the bound server name is not part of
            // the printed text.
            System.out.println("deleteDEVICEINFO = [" + sql + "]");
            this.db.beginTransaction();
            this.db.execSQL(sql, new Object[]{serverName});
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.db.endTransaction();
            this.db.close();
        }
    }

    public final ArrayList<String> getServerNames() {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cur = null;
        this.db = getWritableDatabase();
        try {
            cur = this.db.rawQuery("SELECT                              DISTINCT SERVER_NAME    FROM                            VW_SVRINFO          ", null);
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                list.add(cur.getString(0).split("/")[0].trim());
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            this.db.close();
        }
        return list;
    }

    /**
     * The UPDATE has no WHERE clause, so it rewrites PIN_NO in every row and leaves PIN_DT
     * unchanged.
     */
    public final void updatePin(String pinNo) {
        String sql = "UPDATE                         DALRENO_PININFO    SET                        PIN_NO = ?";
        this.db = getWritableDatabase();
        try {
            // On encryption failure the PIN is stored as given
            try {
                // An empty PIN skips encryption and is stored as the empty string.
                if (pinNo.length() > 0) {
                    pinNo = GattUtils.encrypt(pinNo, GattUtils.getKey());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.db.beginTransaction();
            this.db.execSQL(sql, new Object[]{pinNo});
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.db.endTransaction();
            this.db.close();
        }
    }

    /**
     * Inserts one row keyed by pinDt; if that pinDt is already present, insert returns -1 without
     * throwing and the earlier PIN stays.
     */
    public final void insertPin(String pinDt, String pinNo) {
        this.db = getWritableDatabase();
        try {
            ContentValues insertData = new ContentValues();
            insertData.put("PIN_DT", pinDt);
            // Follows the same rule as updatePin: a non-empty PIN is encrypted with
            // GattUtils.getKey() before storage, and an empty one is stored unchanged.
            try {
                if (pinNo.length() > 0) {
                    pinNo = GattUtils.encrypt(pinNo, GattUtils.getKey());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            insertData.put("PIN_NO", pinNo);
            this.db.beginTransaction();
            this.db.insert("DALRENO_PININFO", null, insertData);
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.db.endTransaction();
            this.db.close();
        }
    }

    /**
     * Returns the number of PIN rows, with 0 both for an empty table and for a failed query.
     */
    public final int countPins() {
        Cursor cur = null;
        int cnt = 0;
        this.db = getWritableDatabase();
        try {
            String sql = "SELECT                         COUNT(*)           FROM                       DALRENO_PININFO    ";
            cur = this.db.rawQuery(sql, null);
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                cnt = cur.getInt(0);
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            this.db.close();
        }
        return cnt;
    }

    /**
     * Only pinNo is filled; with several rows, it ends up holding the decrypted value of the last
     * row read.
     */
    public final AccountRecord getPin() {
        Cursor cur = null;
        AccountRecord bean = new AccountRecord();
        this.db = getWritableDatabase();
        try {
            cur = this.db.rawQuery("SELECT                         PIN_DT, PIN_NO     FROM                       DALRENO_PININFO", null);
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                cur.getString(0);
                // decrypt receives only the stored text, while encrypt was passed
                // GattUtils.getKey(). If decrypt throws, the catch leaves pinNo at its earlier
                // value.
                bean.pinNo = GattUtils.decrypt(cur.getString(1));
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            this.db.close();
        }
        return bean;
    }

    /**
     * Writes one row from the record's regDt, systemName, loginId and cycleTime; a regDt already
     * in the table is not inserted again.
     */
    public final void insertOtpLogin(AccountRecord bean) {
        this.db = getWritableDatabase();
        try {
            ContentValues insertData = new ContentValues();
            insertData.put("REG_DT", bean.regDt);
            insertData.put("SYSTEM_NM", bean.systemName);
            insertData.put("LOGIN_ID", bean.loginId);
            insertData.put("CYCLE_TIME", bean.cycleTime);
            this.db.beginTransaction();
            this.db.insert("BAROOTP_LOGININFO", null, insertData);
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.db.endTransaction();
            this.db.close();
        }
    }

    /**
     * Writes one row from regDt, serverName, secureKey and cycleTime; a regDt already present
     * makes insert return -1 and nothing is stored.
     */
    public final void insertServer(AccountRecord bean) {
        this.db = getWritableDatabase();
        try {
            ContentValues insertData = new ContentValues();
            insertData.put("REG_DT", bean.regDt);
            insertData.put("SERVER_NAME", bean.serverName);
            // HOSTNAME receives the same serverName value as SERVER_NAME; updateServer leaves it
            // untouched, and no query here selects it.
            insertData.put("HOSTNAME", bean.serverName);
            insertData.put("SECURE_KEY", bean.secureKey);
            insertData.put("CYCLE_TIME", bean.cycleTime);
            this.db.beginTransaction();
            this.db.insert("DALRENO_SVRINFO", null, insertData);
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.db.endTransaction();
            this.db.close();
        }
    }

    /**
     * The UPDATE has no WHERE clause, so the key is written into every settings row.
     */
    public final void updateOtaKey(String otaKey) {
        this.db = getWritableDatabase();
        String sql = "UPDATE                         DALRENO_SETINFO    SET                        OTA_KEY = ?";
        try {
            this.db.beginTransaction();
            this.db.execSQL(sql, new Object[]{otaKey});
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.db.endTransaction();
            this.db.close();
        }
    }

    /**
     * The UPDATE has no WHERE clause, so the number is written into every settings row.
     */
    public final void updatePhoneNo(String phoneNo) {
        this.db = getWritableDatabase();
        String sql = "UPDATE                         DALRENO_SETINFO    SET                        PHONE_NO = ?";
        try {
            this.db.beginTransaction();
            this.db.execSQL(sql, new Object[]{phoneNo});
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.db.endTransaction();
            this.db.close();
        }
    }

    /**
     * Changes the name, key and cycle time of the row whose REG_DT equals bean.regDt; when no row
     * matches, nothing changes and no error is raised.
     */
    public final void updateServer(AccountRecord bean) {
        String sql = "UPDATE                         DALRENO_SVRINFO    SET                        SERVER_NAME = ?";
        this.db = getWritableDatabase();
        try {
            sql = sql + "       ,SECURE_KEY  = ?";
            sql = sql + "       ,CYCLE_TIME  = ?";
            sql = sql + "    WHERE                      REG_DT      = ?";
            // Array order matches the placeholders: the three new values first, then regDt for the
            // WHERE clause.
            Object[] args = new Object[]{bean.serverName, bean.secureKey, bean.cycleTime, bean.regDt};
            this.db.beginTransaction();
            this.db.execSQL(sql, args);
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.db.endTransaction();
            this.db.close();
        }
    }

    /**
     * Changes the system name, login and cycle time of the row keyed by bean.regDt, binding regDt
     * last for the WHERE clause.
     */
    public final void updateOtpLogin(AccountRecord bean) {
        String sql = "UPDATE                           BAROOTP_LOGININFO    SET                          SYSTEM_NM  = ?";
        this.db = getWritableDatabase();
        try {
            sql = sql + "       ,LOGIN_ID   = ?";
            sql = sql + "       ,CYCLE_TIME = ?";
            sql = sql + "    WHERE                        REG_DT     = ?";
            Object[] args = new Object[]{bean.systemName, bean.loginId, bean.cycleTime, bean.regDt};
            this.db.beginTransaction();
            this.db.execSQL(sql, args);
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.db.endTransaction();
            this.db.close();
        }
    }

    /**
     * Fills a single record even when several rows match; the loop overwrites the fields, so the
     * last row read wins.
     */
    public final AccountRecord getServerByRegDt(String regDt) {
        Cursor cur = null;
        String sql = "SELECT                         REG_DT, SERVER_NAME, SECURE_KEY, CYCLE_TIME    FROM                       DALRENO_SVRINFO";
        String[] args = null;
        AccountRecord bean = new AccountRecord();
        // An empty regDt drops the WHERE clause, so every server row is walked and the record ends
        // up holding the last one. With no match or on error, the record stays as constructed.
        if (!"".equals(regDt)) {
            sql = sql + "    WHERE                      REG_DT = ?";
            args = new String[]{String.valueOf(regDt)};
        }
        this.db = getWritableDatabase();
        try {
            cur = this.db.rawQuery(sql, args);
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                bean.regDt = cur.getString(0);
                bean.serverName = cur.getString(1);
                bean.secureKey = cur.getString(2);
                bean.cycleTime = cur.getString(3);
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            this.db.close();
        }
        return bean;
    }

    /**
     * where is appended verbatim after the table name and its trailing spaces, so it must be empty
     * or a full clause such as "WHERE SERVER_NAME = 'a'"; an empty string counts every row.
     */
    public final int countServers(String where) {
        Cursor cur = null;
        int cnt = 0;
        String sql = "SELECT                         COUNT(*)           FROM                       DALRENO_SVRINFO    ";
        this.db = getWritableDatabase();
        try {
            cur = this.db.rawQuery(sql + where, null);
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                cnt = cur.getInt(0);
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            this.db.close();
        }
        return cnt;
    }

    /**
     * Same contract as countServers: an empty where counts every OTP login row, and anything else
     * must be a complete clause.
     */
    public final int countOtpLogins(String where) {
        Cursor cur = null;
        int cnt = 0;
        String sql = "SELECT                           COUNT(*)             FROM                         BAROOTP_LOGININFO    ";
        this.db = getWritableDatabase();
        try {
            cur = this.db.rawQuery(sql + where, null);
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                cnt = cur.getInt(0);
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            this.db.close();
        }
        return cnt;
    }

    /**
     * Wrapping the keyword in '%' gives a substring match, so 'web' finds both 'web01' and
     * 'myweb'. An empty keyword matches every non-null SERVER_NAME, and SQLite's default LIKE
     * ignores ASCII case.
     */
    public final ArrayList<AccountRecord> searchServers(String keyword) {
        ArrayList<AccountRecord> list = new ArrayList<AccountRecord>();
        Cursor cur = null;
        String sql = "SELECT                         REG_DT, SERVER_NAME, SECURE_KEY, CYCLE_TIME    FROM                       DALRENO_SVRINFO    WHERE                      SERVER_NAME LIKE '%' || ? || '%'";
        this.db = getWritableDatabase();
        try {
            // Rows come back sorted by SERVER_NAME, and each one becomes a fresh record.
            cur = this.db.rawQuery(sql + "    ORDER BY                   SERVER_NAME ASC", new String[]{String.valueOf(keyword)});
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                AccountRecord bean = new AccountRecord();
                bean.regDt = cur.getString(0);
                bean.serverName = cur.getString(1);
                bean.secureKey = cur.getString(2);
                bean.cycleTime = cur.getString(3);
                list.add(bean);
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            this.db.close();
        }
        return list;
    }

    public final ArrayList<AccountRecord> searchOtpLogins(String keyword) {
        ArrayList<AccountRecord> list = new ArrayList<AccountRecord>();
        Cursor cur = null;
        String sql = "SELECT                           REG_DT, SYSTEM_NM, LOGIN_ID, CYCLE_TIME    FROM                         BAROOTP_LOGININFO    WHERE                        SYSTEM_NM LIKE '%' || ? || '%'";
        this.db = getWritableDatabase();
        try {
            // The keyword is bound twice, once for each LIKE, so a row matches when either
            // SYSTEM_NM or LOGIN_ID contains it.
            String[] args = new String[]{String.valueOf(keyword), String.valueOf(keyword)};
            cur = this.db.rawQuery(sql + "    OR  LOGIN_ID  LIKE '%' || ? || '%'    ORDER BY                     SYSTEM_NM ASC    ", args);
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                AccountRecord bean = new AccountRecord();
                bean.regDt = cur.getString(0);
                bean.systemName = cur.getString(1);
                bean.loginId = cur.getString(2);
                bean.cycleTime = cur.getString(3);
                list.add(bean);
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            this.db.close();
        }
        return list;
    }

    public final ArrayList<AccountRecord> getAllAccounts() {
        ArrayList<AccountRecord> list = new ArrayList<AccountRecord>();
        Cursor cur = null;
        this.db = getWritableDatabase();
        try {
            // Merges both tables into five columns, with string literals marking the source.
            // Server rows put 'PAM' in the fourth column, which lands in loginId. OTP rows put
            // 'OTP' in the third column, which lands in secureKey, and SYSTEM_NM fills serverName.
            // LIKE '%%' matches any non-null value, so a server row with a null name is dropped,
            // and an OTP row is dropped only when both its name and login are null.
            cur = this.db.rawQuery("SELECT                           REG_DT, SERVER_NAME, SECURE_KEY, 'PAM'   , CYCLE_TIME    FROM                         DALRENO_SVRINFO      WHERE                        SERVER_NAME LIKE '%%'UNION ALL                SELECT                           REG_DT, SYSTEM_NM  , 'OTP'     , LOGIN_ID, CYCLE_TIME    FROM                         BAROOTP_LOGININFO    WHERE                        SYSTEM_NM   LIKE '%%'    OR  LOGIN_ID    LIKE '%%'", null);
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                AccountRecord bean = new AccountRecord();
                bean.regDt = cur.getString(0);
                bean.serverName = cur.getString(1);
                bean.secureKey = cur.getString(2);
                bean.loginId = cur.getString(3);
                bean.cycleTime = cur.getString(4);
                list.add(bean);
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            this.db.close();
        }
        return list;
    }

    /**
     * Closes whichever handle the db field last received; the constructor always assigns it, so
     * the field is never null here.
     */
    @Override
    public final void close() {
        this.db.close();
    }
}
