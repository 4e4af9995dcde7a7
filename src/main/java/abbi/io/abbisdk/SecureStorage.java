/*
 * The database is built lazily from the current activity and cached. While no activity is
 * available, reads return null, writes are dropped and isAllowed answers true. Each key maps to
 * the first row that loadItems returns for it.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.db.WMDatabase;

import android.app.Activity;

import androidx.room.Room;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Key-value store whose values are encrypted with SecureCipher and kept in the Room database
 * "walkme". Each key can carry a fingerprint (a revision) that tells whether its value is current.
 */
public class SecureStorage {
    public WMDatabase database;
    /**
     * Built once, from whichever activity is current when the storage is constructed.
     */
    public final SecureCipher cipher;

    public SecureStorage() {
        Activity currActivity = SdkController.getInstance().getCurrentActivity();
        cipher = new SecureCipher(currActivity);
    }

    public final WMDatabase getDatabase(){
        try {
            // A null field is retried on every call, so the database appears once an activity
            // exists; a failed build is logged and yields null.
            if (database == null) {
                Activity activity = SdkController.getInstance().getCurrentActivity();
                if(activity != null) {
                    database = Room.databaseBuilder(activity,
                            WMDatabase.class, "walkme").build();

                }
            }
        }catch (Exception ex){
            WalkMeLog.error(ex.getMessage());
        }
        return  database;
    }

    /**
     * Returns the decrypted value of the key's first row, or null when there is no database, no
     * row, or any error.
     */
    public String getValue(String cookie) {
        String value = null;
        WMDatabase db = getDatabase();
        if (db == null) {
            return value;
        }
        try {
            NamedValue nValue = null;
            List<NamedValue> values = db.promotionDao().loadItems(cookie);
            if(values.size() > 0){
                nValue = values.get(0);
            }
            if(nValue != null){
                value = cipher.decrypt(nValue.getExtra());
            }
        }catch (Exception exception){
            WalkMeLog.error(exception.getMessage());
        }
        return value;
    }

    /**
     * Synchronized on this instance, so the load-then-insert-or-update sequence for a new key
     * cannot run twice at once through the same object.
     */
    public synchronized void putValue(String key, String fingerprint, String value){
        try {
            WMDatabase db = getDatabase();
            String cipherValue = cipher.encrypt(value);
            // If encryption yields null, nothing is written and the old value stays.
            if(cipherValue == null || db == null) return;
            NamedValue nValue = null;
            List<NamedValue> values = db.promotionDao().loadItems(key);
            if(values.size() > 0){
                nValue = values.get(0);
            }
            if(nValue == null) {
                // A null fingerprint is stored as "-1", which isAllowed treats as always
                // replaceable.
                nValue = new NamedValue(key, fingerprint == null ? "-1" : fingerprint, cipherValue);
                db.promotionDao().insertItem(nValue);
            }
            else {
                nValue.setIdentifier(fingerprint == null ? "-1" : fingerprint);
                nValue.setExtra(cipherValue);
                db.promotionDao().updateItem(nValue);
            }
        }catch (Exception exception) {
            WalkMeLog.error(exception.getMessage());
        }
    }

    public void removeKeys(Set<String> keys) {
        WMDatabase db = getDatabase();
        if (db != null) {
            // Copies the set into a list for the DAO call.
            db.promotionDao().removeIds(new ArrayList<>(keys));
        }
    }

    // Whether the value may be replaced: a stored fingerprint of "-1" lets any caller replace it;
    // otherwise only a caller with another fingerprint (a new revision) may.
    public boolean isAllowed(String key, String fingerprint) {
        WMDatabase db = getDatabase();
        if (db == null) {
            return true;
        }

        NamedValue entity = null;
        List<NamedValue> values = db.promotionDao().loadItems(key);
        if(values.size() > 0){
            entity = values.get(0);
        }
        String fp = entity == null ? null : entity.getIdentifier();
        // Example: with "v2" stored, a caller passing "v2" gets false and one passing "v3" gets
        // true; a key with no row gives true.
        return fp == null || fp.equals("-1") || !fp.equals(fingerprint);
    }
}
