/*
 * Keeps a server-supplied set of pages as private files in the app's files directory, one file per
 * key. refreshCache sends the stored md5 to the server through a shared Volley queue. When the
 * reply says to update, it wipes the cache, writes each page from newHtml with putCache, and then
 * stores the new md5 under MD5_KEY. getCache and cacheExists read those same files by key, and
 * getOfflineFilenameForKey maps each key to its file name.
 */
package com.caldalia.genericwebapp;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.caldalia.genericwebapp.custom.OfflineFormatter;
import com.caldalia.genericwebapp.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Offline {
    /**
     * Every cache file name is this prefix, then the mapped key, then FILENAME_TYPE; clearCache
     * relies on both parts to pick which files to delete.
     */
    public static final String FILENAME_PREFIX = "offline_";
    public static final String FILENAME_TYPE = ".off";
    /**
     * The md5 of the cached set is stored under this key, in a file like any page.
     */
    public static final String MD5_KEY = "__md5";
    /**
     * One queue shared by all instances, created on first use by getQueue.
     */
    private static RequestQueue queue;

    public void refreshCache(final Context context, String url) {
        // An empty url means no refresh is attempted at all.
        if (url.length() == 0) {
            return;
        }
        // On first run no md5 file exists, so getCache returns null and the query ends in
        // md5=null.
        final String currentMd5 = getCache(context, MD5_KEY);
        // Picks the separator, so /c becomes /c?md5=abc while /c?a=1 becomes /c?a=1&md5=abc.
        if (!url.contains("?")) {
            url = url + "?";
        } else {
            url = url + "&";
        }
        String cacheUrl = url + "md5=" + currentMd5;
        Logger.d("OFFLINECACHE: Cache URL: " + cacheUrl);
        getQueue(context).add(new JsonObjectRequest(Request.Method.GET, cacheUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject offlineJson = OfflineFormatter.offlineJson(response);
                try {
                    // getBoolean throws when update is missing; the catch then leaves the cache
                    // untouched.
                    if (offlineJson.getBoolean("update")) {
                        String newMd5 = offlineJson.getString("md5");
                        Logger.d("OFFLINECACHE: Updating, new MD5: " + newMd5 + ", was: " + currentMd5);
                        JSONObject newHtml = offlineJson.getJSONObject("newHtml");
                        // The whole cache, md5 file included, is wiped before the pages are written,
                        // so keys absent from newHtml do not survive an update. The new md5 is kept
                        // only once every page is written, so a failed write is fetched again.
                        clearCache(context);
                        boolean complete = true;
                        Iterator<String> keys = newHtml.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (newHtml.getString(key) != null) {
                                Logger.d("OFFLINECACHE: ... cache " + key);
                                // The &= keeps complete false once any write fails, while later
                                // pages are still written.
                                complete &= putCache(context, key, newHtml.getString(key));
                            }
                        }
                        if (complete) putCache(context, MD5_KEY, newMd5);
                        return;
                    }
                    Logger.d("OFFLINECACHE: Still valid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.e("Failed to get cache update " + volleyError.getMessage(), volleyError);
            }
        }));
    }

    /**
     * Only files matching both prefix and suffix are deleted, so other files in the directory
     * stay.
     */
    public void clearCache(Context context) {
        for (File file : context.getFilesDir().listFiles()) {
            if (file.getName().startsWith(FILENAME_PREFIX) && file.getName().endsWith(FILENAME_TYPE)) {
                file.delete();
            }
        }
    }

    /**
     * Returns false instead of throwing when the file cannot be opened or written.
     */
    public boolean putCache(Context context, String key, String value) {
        String offlineFilenameForKey = getOfflineFilenameForKey(key);
        // MODE_PRIVATE replaces any existing file for the key.
        try (FileOutputStream outputStream = context.openFileOutput(offlineFilenameForKey, Context.MODE_PRIVATE)) {
            outputStream.write(value.getBytes());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private String getOfflineFilenameForKey(String key) {
        // Turns each _/_ in the key into ___, so key a_/_b maps to offline_a___b.off.
        return FILENAME_PREFIX + key.replaceAll("_/_", "___") + FILENAME_TYPE;
    }

    public String getCache(Context context, String key) {
        String offlineFilenameForKey = getOfflineFilenameForKey(key);
        try (FileInputStream inputStream = context.openFileInput(offlineFilenameForKey)) {
            // Sizes the buffer from available() and reads once, decoding as UTF-8; any failure,
            // including a missing file, yields null.
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Tests for the file by opening and closing it; any exception counts as absent.
     */
    public boolean cacheExists(Context context, String key) {
        String offlineFilenameForKey = getOfflineFilenameForKey(key);
        try {
            context.openFileInput(offlineFilenameForKey).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The queue is built from whichever context reaches this first.
     */
    private RequestQueue getQueue(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        return queue;
    }
}
