/*
 * Keeps ad units in two places. The static methods read and write the SQLite table of stored
 * units, one row per request_id holding the unit's JSON; the singleton instance holds a
 * lock-guarded in-memory list. The database opens through ClientInfo's context, so ClientInfo.init
 * must run before any static method here. Units come back from the table by parsing ad_json again,
 * so anything outside the JSON is not restored.
 */
package com.sigmob.sdk.base.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sigmob.logger.SigmobLog;
import com.sigmob.sdk.base.models.BaseAdUnit;
import com.sigmob.sdk.common.ClientInfo;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored ad units (SQLite table "ads" in the app's database) and the units cached in memory.
 */
public class AdCacheManager {
    private static AdCacheManager instance;
    private static SQLiteOpenHelper helper;
    private static Context helperContext;
    private final List<BaseAdUnit> cachedAds = new ArrayList<>();

    public static synchronized AdCacheManager getInstance() {
        if (instance == null) {
            instance = new AdCacheManager();
        }
        return instance;
    }

    private static synchronized SQLiteDatabase getDatabase() {
        Context context = ClientInfo.getInstance().getContext();
        // A new helper is made whenever the context from ClientInfo changes, so a re-initialised
        // ClientInfo gets a database on its own context.
        if (helper == null || helperContext != context) {
            helperContext = context;
            helper = new SQLiteOpenHelper(context, "sigmob_ads.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE ads (request_id TEXT PRIMARY KEY, adslot_id TEXT, crid TEXT, create_time INTEGER, ad_json TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    public static void insertAdUnit(BaseAdUnit adUnit) {
        ContentValues values = new ContentValues();
        values.put("request_id", adUnit.getRequest_id());
        values.put("adslot_id", adUnit.getAdslot_id());
        values.put("crid", adUnit.getCrid());
        values.put("create_time", System.currentTimeMillis());
        values.put("ad_json", adUnit.toJson());
        // CONFLICT_REPLACE makes a second insert with the same request_id overwrite the row and
        // refresh create_time, instead of failing.
        getDatabase().insertWithOnConflict("ads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The first row that matches, as an ad unit, or null.
     */
    public static BaseAdUnit query(String table, String selection, String[] selectionArgs, String orderBy) {
        // The limit "1" and the single ad_json column restrict the read to one unit. Any SQL or
        // JSON error is logged and returns null, the same result as no match.
        try (Cursor cursor = getDatabase().query(table, new String[]{"ad_json"}, selection, selectionArgs, null, null, orderBy, "1")) {
            return cursor.moveToFirst() ? new BaseAdUnit(new JSONObject(cursor.getString(0))) : null;
        } catch (Exception e) {
            SigmobLog.e(e.getMessage());
            return null;
        }
    }

    public static void deleteAdUnit(BaseAdUnit adUnit) {
        getDatabase().delete("ads", "request_id=?", new String[]{adUnit.getRequest_id()});
    }

    public synchronized void addAdUnit(BaseAdUnit adUnit) {
        cachedAds.add(adUnit);
    }

    public synchronized void removeAdUnit(BaseAdUnit adUnit) {
        // Walks backwards so that removing an item does not shift the ones still to check. Every
        // entry with the request_id is dropped, duplicates included.
        for (int i = cachedAds.size() - 1; i >= 0; i--) {
            if (cachedAds.get(i).getRequest_id().equals(adUnit.getRequest_id())) {
                cachedAds.remove(i);
            }
        }
    }

    public synchronized List<BaseAdUnit> getCachedAds() {
        // Returns a copy so callers can iterate without holding the lock while others add or
        // remove.
        return new ArrayList<>(cachedAds);
    }

    /**
     * The file's MD5 as 32 hex digits, or null when it can't be read.
     */
    public String getFileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(in.readAllBytes());
            // Signum 1 keeps the digest positive and %032x pads leading zeros. A digest starting
            // with byte 0x0a therefore still gives 32 digits, beginning "0a".
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            SigmobLog.e(e.getMessage());
            return null;
        }
    }
}
