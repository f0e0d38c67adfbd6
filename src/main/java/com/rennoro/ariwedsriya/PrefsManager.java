/*
 * Stores login sessions and a pickup flag in the private "Weds" SharedPreferences file. The
 * constructor opens one Editor that every setter reuses. Each setter calls commit, which writes to
 * disk before it returns, and getters read through prefs.
 */
package com.rennoro.ariwedsriya;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    //pvt
    int mode = Context.MODE_PRIVATE;

    public PrefsManager(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("Weds",mode);
        editor = prefs.edit();
    }

    public void enablePickup() {
        editor.putBoolean("pickup", true);
        editor.commit();
    }

    /**
     * Saving the user token also marks the user as logged in, so isLoggedIn follows this call.
     */
    public void saveUserToken(String token) {
        editor.putString("token", token);
        editor.putBoolean("IsLoggedIn",true);
        editor.commit();
    }

    public void saveAdminSession(String token,String usertype) {
        editor.putString("admin_token", token);
        editor.putString("user_type",usertype);
        editor.putBoolean("IsLoggedInAdmin",true);
        editor.commit();
    }

    public void disablePickup() {
        editor.putBoolean("pickup", false);
        editor.commit();
    }

    /**
     * Removes every key, which ends both sessions and turns pickup off.
     */
    public void clearAll() {
        editor.clear();
        editor.commit();
    }

    //================ GETTERS
    public boolean isLoggedIn() {
        return prefs.getBoolean("IsLoggedIn",false);
    }
    public String getToken() {
        // Returns the sentinel "NoToken" when no token has been saved.
        return prefs.getString("token","NoToken");
    }
    public String getAdminToken() {
        return prefs.getString("admin_token","NoToken");
    }

    public String getUserType() {
        return prefs.getString("user_type","no");
    }
        public boolean isPickupEnabled() {
        return prefs.getBoolean("pickup",false);
    }
    public boolean isAdminLoggedIn() {
        return prefs.getBoolean("IsLoggedInAdmin",false);
    }
}
