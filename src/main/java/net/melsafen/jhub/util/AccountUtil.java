/*
 * Stores, clears and reads the signed-in account's username and auth ticket through UserPrefs;
 * after removeAccount, getAccountTicket returns null.
 */
package net.melsafen.jhub.util;

public class AccountUtil {

    public static void saveAccountLogin(String username, String ticket) {
        UserPrefs.put(UserPrefs.PREFS_LATEST_USERNAME, username);
        UserPrefs.put(UserPrefs.PREFS_AUTH_TOKEN, ticket);
    }

    public static void removeAccount() {
        UserPrefs.remove(UserPrefs.PREFS_LATEST_USERNAME);
        UserPrefs.remove(UserPrefs.PREFS_AUTH_TOKEN);
    }

    public static String getAccountTicket() {
        return UserPrefs.get(UserPrefs.PREFS_AUTH_TOKEN);
    }

}
