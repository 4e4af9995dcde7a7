/*
 * Finds font files in the app's assets, keeps them as a JSON map from base name to an entry with
 * name, path and type, saves that map in preferences, and turns a name back into a Typeface. The
 * shared instance holds both the map and the preference key. initFontsCache fills the map from the
 * stored string or, when none is stored, from a recursive asset scan, and storeFonts sets and
 * saves it. getFontNames rekeys by app version before the first load, then adds field names from
 * the app's generated R$font class.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Helper class to load the fonts, locate & store in cache.
public class FontCache {

    public static volatile FontCache instance = null;
    public final static Object lock = new Object();

    /**
     * Double-checked locking: the volatile read skips the lock once the instance is set, and the
     * inner check stops two threads from each creating one.
     */
    public static FontCache getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new FontCache();
                }
            }
        }
        return instance;
    }

    /**
     * Preference key for the cached font map; updateCacheKey appends "_" plus the app version.
     */
    public String cacheKey = AbbiPreferenceStore.APP_PACKAGE + ".fonts.cache";
    public JSONObject fontsMap = null;

    /**
     * Tries the mapped path as a file, then as an asset, then a font resource of that name. Every
     * failure is swallowed, so null means all tries failed.
     */
    public Typeface loadTypeface(final Context context, String name) {
        Typeface t = null;
        try {
            if (fontsMap == null || fontsMap.opt(name) == null) {
                WalkMeLog.debug("mFontsMap not in cache ");
            } else {
                String path = ((JSONObject) fontsMap.opt(name)).optString("path");
                try {
                    t = Typeface.createFromFile(path);
                } catch (Exception e) {
                }
                if (t == null) {
                    t = Typeface.createFromAsset(context.getAssets(), path);
                }
            }
        } catch (Exception e) {
            WalkMeLog.debug("Err getFontTypeFace :" + e.toString());
        }

        try {
            // Fall back to a font resource of that name.
            if (t == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                // An unknown name gives identifier 0, whose lookup throws and is caught, leaving t
                // null; this branch runs only above API level 26.
                int id = context.getResources().getIdentifier(name, "font", context.getPackageName());
                t = context.getResources().getFont(id);
            }
        } catch (Exception err) {
        }
        return t;
    }

    public synchronized JSONArray getFontNames(Application appContext) {
        JSONArray names = new JSONArray();
        try {
            if (fontsMap == null) {
                WalkMeLog.debug("mFontsMap not in cache");
                // Only a call with no map rekeys and loads; if loading throws before storeFonts,
                // fontsMap is still null below.
                updateCacheKey();
            }

            if (fontsMap != null) {
                Iterator<String> itr = fontsMap.keys();
                while (itr.hasNext()) {
                    names.put(itr.next());
                }

                try {
                    String packageName = appContext.getPackageName();
                    String[] namespaces = packageName.split("\\.");
                    // Tries the full package and then each shorter prefix of two or more segments:
                    // for "com.example.app" it looks up com.example.app.R$font, then
                    // com.example.R$font. A missing class throws and that prefix is skipped.
                    for (int i = namespaces.length - 1; i > 0; i--) {
                        try {
                            Class<?> clazz = Class
                                    .forName(packageName + ".R$font");
                            Field[] fields = clazz.getDeclaredFields();
                            for (Field field : fields) {
                                boolean add = true;
                                for (int j = 0; j < names.length(); j++) {
                                    if (names.getString(j).equals(field.getName())) {
                                        add = false;
                                        break;
                                    }
                                }
                                if (add) {
                                    names.put(field.getName());
                                }
                            }
                        } catch (Throwable e) {

                        }
                        packageName = packageName.replace("." + namespaces[i], "");
                    }
                } catch (Throwable e) {
                    WalkMeLog.error("getting fonts from resources: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            WalkMeLog.debug("===ERR Failed getFontsNames :" + e.toString());
        }
        return names;
    }

    /**
     * A null map throws on toString, which is logged and leaves fontsMap null.
     */
    public final void storeFonts(JSONObject map) {
        try {
            fontsMap = map;
            AbbiPreferenceStore.getInstance().setValue(cacheKey, "fonts.key", (Object) map.toString());
        } catch (Exception err) {
            WalkMeLog.error("===ERR Failed storeFonts :" + err.toString());
        }
    }

    /**
     * Depth-first walk from path that adds files with a listed extension to m. Each entry is
     * recursed into, and a file lists as empty and returns true. stack holds visited paths. A
     * revisited path, an empty path below the root or an exception returns false, which stops the
     * parent's loop and passes false up, keeping entries already added.
     */
    public final boolean scanAssets(Context mContext, JSONObject m, String path, Set<String> extensions, Set<String> stack, int depth) {
        try {
            if (stack.contains(path) || ("".equals(path) && depth > 0)) {
                WalkMeLog.debug("stackoverflow validation failed " + path, Log.DEBUG);
                return false;
            }
            stack.add(path);
            String[] list = mContext.getAssets().list(path);
            if ((list != null && list.length > 0)) {
                String parentPath = "";
                if (!"".equals(path)) {
                    parentPath = path + "/";
                }
                for (String name : list) {
                    String fullPath = parentPath + name;
                    if ("".equals(fullPath) || !scanAssets(mContext, m, fullPath, extensions, stack, depth + 1)) {
                        return false;
                    }
                    // Only the segment after the first dot is tested: "Lato.ttf" gives name "Lato"
                    // and extension "ttf", while "Lato.Bold.ttf" tests "Bold" and is skipped.
                    // Entries with the same base name overwrite each other in m.
                    String[] info = name.split("\\.");
                    if (info.length > 1) {
                        if (extensions.contains(info[1])) {
                            JSONObject o = new JSONObject();
                            o.put("name", info[0]);
                            // Uses the same full path that was scanned, so root-level files have no leading "/".
                            o.put("path", fullPath);
                            o.put("type", "resource");
                            m.put(o.optString("name"), o);
                        } else {
                            WalkMeLog.debug("not ttf file", Log.DEBUG);
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
        }
        return false;

    }

    /**
     * A stored string for the current cacheKey wins. Otherwise the assets are scanned and the
     * result is stored even when empty, as "{}", so later calls with that key read it back instead
     * of rescanning.
     */
    public final void initFontsCache() {
        if (fontsMap != null && fontsMap.length() > 0) {
            WalkMeLog.debug("initFontsCache already done");
            return;
        }

        try {
            WalkMeLog.debug("initFontsCache");

            Set<String> extensions = new HashSet<>();
            extensions.add("otf");
            extensions.add("ttf");
            String jsonStr = AbbiPreferenceStore.getInstance().getUserString(cacheKey, "fonts.key");
            if (jsonStr == null || "".equals(jsonStr)) {
                try {
                    JSONObject m = new JSONObject();
                    HashSet<String> stack = new HashSet<String>();

                    // Without an application the scan is skipped and an empty map is stored.
                    Application app = ABBI.getApp();
                    if (app != null) {
                        Context mContext = app.getApplicationContext();
                        scanAssets(mContext, m, "", extensions, stack, 0);
                    }
                    WalkMeLog.debug(m.toString());
                    storeFonts(m);
                } catch (Exception e) {
                    WalkMeLog.printException(e);
                }
            } else {
                storeFonts(new JSONObject(jsonStr));
                WalkMeLog.debug("Fonts cache was Found");
            }
        } catch (Exception e){
            WalkMeLog.debug("===== ERR initFontsCache  , err " + e.toString());
        }
    }

    public void updateCacheKey(){
        cacheKey = AbbiPreferenceStore.APP_PACKAGE + ".fonts.cache_" + SessionData.getInstance().getAppVersion();
        initFontsCache();
    }
}
