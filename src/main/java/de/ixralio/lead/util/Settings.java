/*
 * Keeps the app's settings in one private SharedPreferences file, opened once in the constructor
 * and shared by every getter and setter. Each setter hands its key to one of four overloaded
 * saveValue methods, and each getter reads the same key with a hard-coded default that holds until
 * the key is first written. A few methods tie values together: saveSettings writes all mail fields
 * and then marks mail as configured, setConfigured(false) also zeroes the event id, resetTime and
 * isTimedout form a 15-minute window, and isDebug combines the stored flag with the build check.
 * clear and resetSettings remove every key, so all getters fall back to their defaults.
 */
package de.ixralio.lead.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

	/**
	 * Kept only so isDebug can pass it to Debug.isDebugBuild.
	 */
	private final Context context;
	/**
	 * The one preference store that every getter reads and every saveValue overload writes.
	 */
	private final SharedPreferences settings;

	private static final String PREFS = "leadscan";
	/**
	 * These strings are the names stored on the device; renaming one leaves the old value
	 * unreachable, and its getter then returns the default.
	 */
	private final String KEY_VIBRATE = "vibrate";
	private final String KEY_BEEP = "beep";
	private final String KEY_KEEPON = "keepon";
	private final String KEY_TOAST = "toast";
	private final String KEY_FRONTPAGE = "frontpage";
	private final String KEY_REVERSE = "reverse";
	private final String KEY_REVERSE_ISO14443 = "reverse_iso14443";
	private final String KEY_REVERSE_ISO15693 = "reverse_iso15693";
	private final String KEY_SCANVIEW_FLASH = "scanviewFlash";
	private final String KEY_OPEN_BARCODESCANNER = "openBarcodescanner";
	private final String KEY_SCANVIEW_FLASH_ALWAYS_ON = "scanviewFlashAlwaysOn";
	private final String KEY_URL = "url";
	private final String KEY_DISABLE_DISCLAIMER_CHECK = "disableDisclaimerCheck";
	private final String KEY_DEBUG = "debug";
    private final String KEY_SHOW_SNACKBAR = "showSnackbar";
    private final String KEY_LIVE_MODE = "liveMode";
    private final String KEY_DELETE_RECORD_AFTER_SYNC = "deleteRecordAfterSync";
    private final String KEY_UPDATE_ON_BOTTOMBAR_SYNC =  "updateOnBottombarSync";
    private final String KEY_EXHIBITOR_MODE_RFID = "exhibitorModeRfid";
    private final String KEY_GUEST_MODE_RFID = "guestModeRfid";
    private final String KEY_SAVE_UNKNOWN_PERSONS = "saveUnknownPersons";
    private final String KEY_AUTOSAVE_COMMENT = "autosaveComment";
    private final String KEY_AUTOSAVE_SURVEY = "autosaveSurvey";
    private final String KEY_REMOVE_EMOJIS = "removeEmojis";
    private final String KEY_SHOW_SCANNER_STATUS = "showScannerStatus";
    private final String KEY_HIDE_LOGO =  "hideLogo";


	/**
	 * Mail keys: written only together through saveSettings, because their setters are private.
	 */
	private final String KEY_EMAIL = "email";
	private final String KEY_EMAIL_CC = "emailCC";
	private final String KEY_SERVER = "server";
	private final String KEY_PORT = "port";
	private final String KEY_STARTTLS = "starttls";
	private final String KEY_SSLTLS = "ssltls";
	private final String KEY_USERNAME = "username";
	private final String KEY_PASSWORD = "password";
	private final String KEY_MAIL_CONFIGURED = "mailConfigured";

	private final String KEY_CONFIGURED = "configured";
	private final String KEY_EVENT_ID = "event_id";
	private final String KEY_EVENT_TITLE = "event_title";
	private final String KEY_EXHIBITOR_ID = "exhibitor_id";
	private final String KEY_EXHIBITOR_NAME = "exhibitor_name";
	private final String KEY_AUTOLOGOUT = "autologout";
	private final String KEY_TIME = "time";

    public Settings(Context context) {
        this.context = context;
		// MODE_PRIVATE keeps the preference file readable only by this app.
		settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

	// Vibrate
	public void setVibrate(boolean vibrate) { saveValue(KEY_VIBRATE, vibrate); }
	/**
	 * Defaults to true, so vibration is on until the user turns it off.
	 */
	public boolean getVibrate() { return settings.getBoolean(KEY_VIBRATE, true); }

	// Beep
	public void setBeep(boolean beep) { saveValue(KEY_BEEP, beep); }
	public boolean getBeep() { return settings.getBoolean(KEY_BEEP, false); }

	public boolean getKeepOn() { return settings.getBoolean(KEY_KEEPON, false); }
	public void setKeepOn(boolean keepOn) { saveValue(KEY_KEEPON, keepOn); }

	public boolean getToast() { return settings.getBoolean(KEY_TOAST, false); }
	public void setToast(boolean showToast) { saveValue(KEY_TOAST, showToast); }

	public boolean getFrontpage() { return settings.getBoolean(KEY_FRONTPAGE, false); }
	public void setFrontpage(boolean displayFrontpage) { saveValue(KEY_FRONTPAGE, displayFrontpage); }

	// RFID
	public boolean getReverse() { return settings.getBoolean(KEY_REVERSE, true); }
	/**
	 * The general reverse flag defaults to true, while the two card-specific reverse flags below
	 * default to false.
	 */
	public void setReverse(boolean reverse) { saveValue(KEY_REVERSE, reverse); }
	// Read Data Format "Reverse" only for iso14443a cards (MIFARE, NTAG etc.)
	public boolean getReverseIso14443() { return settings.getBoolean(KEY_REVERSE_ISO14443, false); }
	public void setReverseIso14443(boolean iso14443A) { saveValue(KEY_REVERSE_ISO14443, iso14443A); }
	// Read Data Format "Reverse" only for iso15693 smart labels (ICODE etc.)
	public boolean getReverseIso15693() { return settings.getBoolean(KEY_REVERSE_ISO15693, false); }
	public void setReverseIso15693(boolean iso15693) { saveValue(KEY_REVERSE_ISO15693, iso15693); }

	public void setScanviewFlash(boolean keepFlashOn) { saveValue(KEY_SCANVIEW_FLASH, keepFlashOn); }
	public boolean getScanviewFlash() { return settings.getBoolean(KEY_SCANVIEW_FLASH, false); }

	// Scan
	public void setScanviewFlashAlwaysOn(boolean alwaysOn) {
		saveValue(KEY_SCANVIEW_FLASH_ALWAYS_ON, alwaysOn);
	}
	public boolean getScanviewFlashAlwaysOn() {
		return settings.getBoolean(KEY_SCANVIEW_FLASH_ALWAYS_ON, false);
	}
	public void setOpenBarcodescanner(boolean openBarcodescanner) {
		saveValue(KEY_OPEN_BARCODESCANNER, openBarcodescanner);
	}
	public boolean getOpenBarcodescanner() {
		return settings.getBoolean(KEY_OPEN_BARCODESCANNER, true);
	}

	// URL
	public void setUrl(String url) { saveValue(KEY_URL, url); }
	/**
	 * Returns the URL saved with setUrl, or the built-in default endpoint if none has been saved
	 * yet.
	 */
	public String getUrl() {
		if (isDebug()) {
            return settings.getString(KEY_URL, "https://api.leadscan.example/");
        } else {
            return settings.getString(KEY_URL, "https://api.leadscan.example/");
        }
	}

    public void setShowSnackbar(boolean showSnackbar) {
        saveValue(KEY_SHOW_SNACKBAR, showSnackbar);
    }
    public boolean getShowSnackbar() {
        return settings.getBoolean(KEY_SHOW_SNACKBAR, false);
    }

    public void setLiveMode(boolean liveMode) { saveValue(KEY_LIVE_MODE, liveMode); }
    public boolean getLiveMode() { return settings.getBoolean(KEY_LIVE_MODE, true); }

    public boolean getDeleteRecordAfterSync() { return settings.getBoolean(KEY_DELETE_RECORD_AFTER_SYNC, false); }
    public void setDeleteRecordAfterSync(boolean deleteRecordAfterSync) { saveValue(KEY_DELETE_RECORD_AFTER_SYNC, deleteRecordAfterSync); }

    public boolean getUpdateOnBottombarSync() { return settings.getBoolean(KEY_UPDATE_ON_BOTTOMBAR_SYNC, false); }
    public void setUpdateOnBottombarSync(boolean updateOnBottombarSync) { saveValue(KEY_UPDATE_ON_BOTTOMBAR_SYNC, updateOnBottombarSync); }

    public boolean getAutoLogout() { return settings.getBoolean(KEY_AUTOLOGOUT, false); }
    public void setAutoLogout(boolean autoLogout) { saveValue(KEY_AUTOLOGOUT, autoLogout); }

	// Authentication
	public void setExhibitorId(int id) { saveValue(KEY_EXHIBITOR_ID, id); }
	/**
	 * Both ids default to 0 when unset, which is also the value setConfigured(false) writes for
	 * the event id.
	 */
	public int getExhibitorId() { return settings.getInt(KEY_EXHIBITOR_ID, 0); }
	public void setExhibitorName(String name) { saveValue(KEY_EXHIBITOR_NAME, name); }
	public String getExhibitorName() { return settings.getString(KEY_EXHIBITOR_NAME, ""); }
	public void setEventId(int id) { saveValue(KEY_EVENT_ID, id); }
	public int getEventId() { return settings.getInt(KEY_EVENT_ID, 0); }
	public void setEventTitle(String title) { saveValue(KEY_EVENT_TITLE, title); }
	/**
	 * Unlike the exhibitor name, which defaults to an empty string, the title defaults to null, so
	 * callers must handle null.
	 */
	public String getEventTitle() { return settings.getString(KEY_EVENT_TITLE, null); }
	/**
	 * The default is the current time, so before resetTime is ever called the elapsed time is
	 * about 0 and isTimedout returns false.
	 */
	private long getTime() { return settings.getLong(KEY_TIME, System.currentTimeMillis()); }
	/**
	 * Stores now in milliseconds; each call restarts the inactivity window checked by isTimedout.
	 */
	public void resetTime() { saveValue(KEY_TIME, System.currentTimeMillis()); }
	/**
	 * 1000 * 60 * 15 = 900000 ms, which fits in an int. If resetTime stored t, the result is true
	 * from t + 900001 on, because the test is strictly greater.
	 */
	public boolean isTimedout() { return System.currentTimeMillis() - getTime() > 1000 * 60 * 15; } // 15 Minutes

	/**
	 * Defaults to true, so the disclaimer check is off until the key is written as false.
	 */
	public boolean getDisableDisclaimerCheck() { return settings.getBoolean(KEY_DISABLE_DISCLAIMER_CHECK, true); }
	public void setDisableDisclaimerCheck(boolean disableDisclaimerCheck) { saveValue(KEY_DISABLE_DISCLAIMER_CHECK, disableDisclaimerCheck); }

	// RFID OPTIONS
    public boolean getExhibitorModeRfid() { return settings.getBoolean(KEY_EXHIBITOR_MODE_RFID, false); }
    public void setExhibitorModeRfid(boolean exhibitorModeRfid) { saveValue(KEY_EXHIBITOR_MODE_RFID, exhibitorModeRfid); }
    public boolean getGuestModeRfid() { return settings.getBoolean(KEY_GUEST_MODE_RFID, false); }
    public void setGuestModeRfid(boolean guestModeRfid) { saveValue(KEY_GUEST_MODE_RFID, guestModeRfid); }
    /**
     * This pair reads and writes the "saveUnknownPersons" key, with a default of true.
     */
    public boolean getScanUnknownPersons() { return settings.getBoolean(KEY_SAVE_UNKNOWN_PERSONS, true); }
    public void setScanUnknownPersons(boolean saveUnknownPersons) { saveValue(KEY_SAVE_UNKNOWN_PERSONS, saveUnknownPersons); }
    public boolean getAutosaveComment() { return settings.getBoolean(KEY_AUTOSAVE_COMMENT, true); }
    public void setAutosaveComment(boolean autosaveComment) { saveValue(KEY_AUTOSAVE_COMMENT, autosaveComment); }
    public boolean getAutosaveSurvey() { return settings.getBoolean(KEY_AUTOSAVE_SURVEY, true); }
    public void setAutosaveSurvey(boolean autosaveSurvey) { saveValue(KEY_AUTOSAVE_SURVEY, autosaveSurvey); }
    public boolean getRemoveEmojis() { return settings.getBoolean(KEY_REMOVE_EMOJIS, false); }
    public void setRemoveEmojis(boolean removeEmojis) { saveValue(KEY_REMOVE_EMOJIS, removeEmojis); }

	// Email
	public void saveSettings(String email,
							 String emailCC,
							 String server,
							 String port,
							 boolean starttls,
							 boolean ssltls,
							 String username,
							 String password) {
		// Writes each field through its own editor, then sets the configured flag last. apply
		// calls are queued in order, so the flag lands after the fields.
		setEmail(email);
		setEmailCC(emailCC);
		setServer(server);
		setPort(port);
		setStartTls(starttls);
		setSslTls(ssltls);
		setUsername(username);
		setPassword(password);
		// The flag is set to true whatever values were passed, including null ones.
		setMailConfigured(true);
 	}
	public void setMailConfigured(boolean configured) {
		saveValue(KEY_MAIL_CONFIGURED, configured);
	}
	public boolean isMailConfigured() {
		return settings.getBoolean(KEY_MAIL_CONFIGURED, false);
	}
	/**
	 * A null string passed to putString removes the key, so the getter then returns its default
	 * (for example, getPort gives "587").
	 */
	private void setEmail(String email) { saveValue(KEY_EMAIL, email); }
	public String getEmail() { return settings.getString(KEY_EMAIL, null); }
	private void setEmailCC(String emailCC) { saveValue(KEY_EMAIL_CC, emailCC); }
	public String getEmailCC() { return settings.getString(KEY_EMAIL_CC, null); }
	private void setServer(String server) { saveValue(KEY_SERVER, server); }
	public String getServer() { return settings.getString(KEY_SERVER, null); }
	private void setPort(String port) { saveValue(KEY_PORT, port); }
	public String getPort() {
		// The port is stored and returned as a String; callers that need a number must parse it.
		return settings.getString(KEY_PORT, "587");
	}
	private void setStartTls(boolean on) { saveValue(KEY_STARTTLS, on); }
	/**
	 * With nothing saved, StartTLS reads as on and SSL/TLS as off.
	 */
	public boolean getStartTls() { return settings.getBoolean(KEY_STARTTLS, true); }
	private void setSslTls(boolean on) { saveValue(KEY_SSLTLS, on); }
	public boolean getSslTls() { return settings.getBoolean(KEY_SSLTLS, false); }
	private void setUsername(String username) { saveValue(KEY_USERNAME, username); }
	public String getUsername() { return settings.getString(KEY_USERNAME, null); }
	private void setPassword(String password) { saveValue(KEY_PASSWORD, password); }
	public String getPassword() { return settings.getString(KEY_PASSWORD, null); }

    public void setShowScannerStatus(boolean showScannerStatus) { saveValue(KEY_SHOW_SCANNER_STATUS, showScannerStatus); }
    public boolean getShowScannerStatus() { return settings.getBoolean(KEY_SHOW_SCANNER_STATUS, true); }
    public void setHideLogo(boolean hideLogo){ saveValue(KEY_HIDE_LOGO, hideLogo); }
    public boolean getHideLogo(){ return settings.getBoolean(KEY_HIDE_LOGO, false); }

	public boolean getDebug() { return settings.getBoolean(KEY_DEBUG, false); }
	public void setDebug(boolean debug) { saveValue(KEY_DEBUG, debug); }
	/**
	 * Returns true if either the stored flag is set or the build is a debug build; setDebug(false)
	 * cannot make this false on a debug build.
	 */
	public boolean isDebug() { return getDebug() || Debug.isDebugBuild(context); }

	public void setConfigured(boolean configured) {
		// Unconfiguring first writes event id 0, so getEventId reads the same as on a fresh
		// install.
		if (!configured) setEventId(0);
		saveValue(KEY_CONFIGURED, configured);
	}
	/**
	 * Inverted read: with the key absent the default false makes this true, so a fresh or cleared
	 * store counts as not configured.
	 */
	public boolean isNotConfigured() { return !settings.getBoolean(KEY_CONFIGURED, false); }

	/**
	 * Removes every key, including mail credentials, the configured flags and the stored time.
	 * Afterwards each getter returns its default.
	 */
	public void clear() {
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.apply();
	}

	/**
	 * apply updates the in-memory values at once and writes to disk in the background. Any
	 * exception is discarded, so setters never throw to callers.
	 */
	private void saveValue(final String key, final boolean value) {
		try {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, value);
			editor.apply();
		} catch (Exception ignored) { }
	}

	/**
	 * String overload. A null value removes the key rather than storing null.
	 */
	private void saveValue(final String key, final String value) {
		try {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			editor.apply();
		} catch (Exception ignored) { }
	}

	/**
	 * Int overload, used for the event and exhibitor ids.
	 */
	private void saveValue(final String key, final int value) {
		try {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key, value);
			editor.apply();
		} catch (Exception ignored) { }
	}

	/**
	 * Long overload, used only by resetTime for the millisecond timestamp.
	 */
	private void saveValue(final String key, final long value) {
		try {
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(key, value);
			editor.apply();
		} catch (Exception ignored) { }
	}

    /**
     * Has the same effect as clear, but any exception while editing is discarded.
     */
    public void resetSettings() {
        try {
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.apply();
        } catch (Exception ignored) { }
    }

}
