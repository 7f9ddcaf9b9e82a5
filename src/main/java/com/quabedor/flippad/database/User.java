package com.quabedor.flippad.database;

/**
 * Holds one user row. Nothing is checked, so the names, id, email and codes may be null, and both
 * dates are kept exactly as passed.
 */
public class User {

    /** Autoincrement number */
    int _autoincrement;
    /** Name of the user */
    String _first_name_user;
    /** Last name of the user */
    String _last_name_user;
    /** Id of the user */
    String _id_user;
    /** Email of the user */
    String _email_user;
    /** Start date of the user */
    long _start_date_user;
    /** End date of the user */
    long _end_date_user;
    /** Device code of the user */
    String _device_code;
    /** App code of the user */
    String _app_code;

    /**
     * Empty Constructor
     */
    public User() {
        // default constructor
    }

    /**
     *
     * @param autoincrement
     * @param first_name_user
     * @param last_name_user
     * @param id_user
     * @param email_user
     * @param start_date_user
     * @param end_date_user
     * @param device_code
     * @param app_code
     */
    public User(int autoincrement, String first_name_user,
            String last_name_user, String id_user, String email_user,
            long start_date_user, long end_date_user, String device_code,
            String app_code) {
        // The four name, id and email parameters are adjacent Strings, as are device_code and
        // app_code, so swapped arguments compile and land in the wrong fields. Keep the order of
        // the signature.
        this._autoincrement = autoincrement;
        this._first_name_user = first_name_user;
        this._last_name_user = last_name_user;
        this._id_user = id_user;
        this._email_user = email_user;
        // Nothing keeps the start date at or before the end date. A caller that relies on that
        // order must check it itself.
        this._start_date_user = start_date_user;
        this._end_date_user = end_date_user;
        this._device_code = device_code;
        this._app_code = app_code;
    }

    /**
     *
     * @param first_name_user
     * @param last_name_user
     * @param id_user
     * @param email_user
     * @param start_date_user
     * @param end_date_user
     * @param device_code
     * @param app_code
     */
    public User(String first_name_user, String last_name_user, String id_user,
                String email_user, long start_date_user, long end_date_user,
                String device_code, String app_code) {
        // _autoincrement is not set here, so getAutoincrementUser returns 0 until
        // setAutoincrementUser is called.
        this._first_name_user = first_name_user;
        this._last_name_user = last_name_user;
        this._id_user = id_user;
        this._email_user = email_user;
        this._start_date_user = start_date_user;
        this._end_date_user = end_date_user;
        this._device_code = device_code;
        this._app_code = app_code;
    }

    /**
     * Get Autoincrement
     * @return
     */
    public int getAutoincrementUser() {
        return this._autoincrement;
    }

    /**
     * Set Autoincrement
     * @param autoincrement
     */
    public void setAutoincrementUser(int autoincrement) {
        this._autoincrement = autoincrement;
    }

    /**
     * Get first name of the user
     * @return
     */
    public String getFirstNameUser() {
        return this._first_name_user;
    }

    /**
     * Set first name of the user
     * @param first_name_user
     */
    public void setFirstNameUser(String first_name_user) {
        this._first_name_user = first_name_user;
    }

    /**
     * Get last name of the user
     * @return
     */
    public String getLastNameUser() {
        return this._last_name_user;
    }

    /**
     * Set last name of the user
     * @param last_name_user
     */
    public void setLastNameUser(String last_name_user) {
        this._last_name_user = last_name_user;
    }

    /**
     * Get Id of the user
     * @return
     */
    public String getIdUser() {
        return this._id_user;
    }

    /**
     * Set Id of the user
     * @param id_user
     */
    public void setIdUser(String id_user) {
        this._id_user = id_user;
    }

    /**
     * Get email of the user
     * @return
     */
    public String getEmailUser() {
        return this._email_user;
    }

    /**
     * Set email of the user
     * @param email_user
     */
    public void setEmailUser(String email_user) {
        this._email_user = email_user;
    }

    /**
     * Get start date of the user
     * @return
     */
    public long getStartDate() {
        return this._start_date_user;
    }

    /**
     * Set start date of the user
     * @param start_date_user
     */
    public void setStartDate(long start_date_user) {
        this._start_date_user = start_date_user;
    }

    /**
     * Get end date of the user
     * @return
     */
    public long getEndDate() {
        return this._end_date_user;
    }

    /**
     * Set end date of the user
     * @param end_date_user
     */
    public void setEndDate(long end_date_user) {
        this._end_date_user = end_date_user;
    }

    /**
     * Get device code of the user
     * @return
     */
    public String getDeviceCode() {
        return this._device_code;
    }

    /**
     * Set device code of the user
     * @param device_code
     */
    public void setDeviceCode(String device_code) {
        this._device_code = device_code;
    }

    /**
     * Get app code of the user
     * @return
     */
    public String getAppCode(){
        return this._app_code;
    }

    /**
     * Set app code of the user
     * @param app_code
     */
    public void setAppCode(String app_code){
        this._app_code = app_code;
    }

}
