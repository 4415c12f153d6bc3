package app.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.db.AccountRecord;
import app.db.DalrenoDbHelper;

import java.util.Locale;

/**
 * Base of the app's screens: the database helper and the record they last read, and the locale
 * switch the settings screens use.
 */
public class BaseACT extends Activity {

    public DalrenoDbHelper dbHelper;
    public AccountRecord accountRecord;

    /**
     * Sets the given language (e.g. "ko") on this activity's resources.
     */
    public final void applyLocale(String language) {
        Locale myLocale = new Locale(language);
        Resources res = getResources();
        Configuration conf = new Configuration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, null);
    }
}
