package app.db;

/**
 * One row read from or written to the database. Each query fills only the fields of its own
 * columns, and the rest stay null.
 */
public final class AccountRecord {

    // DALRENO_SETINFO
    public String appCode;
    public String loginScrYn;
    public String menuChoice;
    public String introScrYn;
    public String phoneNo;
    public String otaKey;
    public String bleYn;
    public String rxDbm;

    // DALRENO_DEVICEINFO
    public String deviceAddr;
    public String isEmbed;

    // DALRENO_PININFO (decrypted PIN)
    public String pinNo;

    // BAROOTP_LOGININFO and DALRENO_SVRINFO
    public String regDt;
    public String systemName;
    public String loginId;
    public String cycleTime;
    public String serverName;
    public String secureKey;
}
