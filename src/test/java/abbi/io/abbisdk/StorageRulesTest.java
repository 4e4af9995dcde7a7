package abbi.io.abbisdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import abbi.io.example.MainActivity;

import static abbi.io.abbisdk.StorageTest.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the stores rest on: the cipher, the Room store's fingerprints, the preference store. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    @Test
    public void cipherGivesNullForTamperedDataAndUnrevisedContentGivesWay() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        SecureCipher cipher = new SecureCipher(ABBI.getApp());
        String sealed = cipher.encrypt("the secret");
        // The sealed form must not carry the plaintext.
        assertFalse(sealed.contains("the secret"));
        // The key is kept, so a cipher built at the next launch still opens what this one sealed.
        assertEquals("the secret", new SecureCipher(ABBI.getApp()).decrypt(sealed));
        JSONObject json = new JSONObject(sealed);
        String data = json.getString("data");
        // The first character of the sealed data is changed to a different one ('A' becomes 'B',
        // anything else becomes 'A'), so the data is altered for sure.
        json.put("data", (data.charAt(0) == 'A' ? "B" : "A") + data.substring(1));
        // Altered data opens to null, not to garbled text.
        assertNull(cipher.decrypt(json.toString()));
        // Input that is not in the sealed JSON form also gives null instead of throwing.
        assertNull(cipher.decrypt("not sealed"));
        assertNull(SecuredStorage.getInstance().loadJson("NEVER_SAVED"));

        // Content stored without a revision (a linked campaign's: "-1") gives way to any listed revision.
        SecureStorage store = new SecureStorage();
        // The Room store refuses the main thread.
        offMain(() -> {
            store.putValue("202", null, "{}");
            return null;
        });
        assertEquals("{}", offMain(() -> store.getValue("202")));
        // Content stored with a null revision is allowed to be replaced by revision "1".
        assertTrue(offMain(() -> store.isAllowed("202", "1")));
    }

    @Test
    public void preferenceStoreKeepsSharedAndUserValuesApartAndRestoresTimedStates() throws Exception {
        AbbiPreferenceStore store = AbbiPreferenceStore.getInstance();
        store.setSharedValue("S", "k", "shared");
        // The same store and key as the shared value. The assertions check that each side keeps
        // its own value.
        store.setValue("S", "k", "user");
        assertEquals("shared", store.getSharedValue("S", "k"));
        assertEquals("user", store.getUserValue("S", "k"));
        store.clearSharedValue("S", "k");
        assertNull(store.getSharedValue("S", "k"));
        // Two threads writing keys of one store at once (the app definition and the translations do) keep all keys.
        Thread other = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                store.setSharedValue("S", "a" + i, i);
            }
        });
        other.start();
        for (int i = 0; i < 100; i++) {
            store.setSharedValue("S", "b" + i, i);
        }
        other.join();
        // 200 is 100 "a" keys plus 100 "b" keys. A lost write from the two threads would leave
        // fewer. "k" is not counted because its shared value was cleared above and the user value
        // is kept elsewhere.
        assertEquals(200, store.readJsonObject(AbbiPreferenceStore.DEFAULT_PREFS_NAME, "S").length());

        // The goals checked on the power-mode screen, stored as WMPromotionsActivity stores them.
        PowerModeFragment screen = new PowerModeFragment();
        ScreenGoal goal = new ScreenGoal();
        // The title carries the goal's id: "7" becomes key 7L in getGoalNames, and the subtitle
        // becomes its name.
        goal.setTitle("7");
        goal.setSubtitle("Signed up");
        screen.items = Collections.singletonList(goal);
        // Marks goal 7 as checked, so getCheckedNames includes it.
        screen.selection.put(7L, true);
        store.setJsonValue(AbbiPreferenceStore.DEFAULT_PREFS_NAME, AbbiPreferenceStore.SDK_PACKAGE,
                "POWER_MODE_SIMULATE_GOALS_NAMES", new JSONObject(screen.getCheckedNames()));
        assertEquals(Collections.singletonMap(7L, "Signed up"), store.getGoalNames());
        store.clearGoalNames();
        assertTrue(store.getGoalNames().isEmpty());

        long now = System.currentTimeMillis();
        store.updatePromotion("maybe", "abbi://maybe");
        store.recordImpression("seen");
        // The "maybe" state is stamped more than 23 h ahead (see below), so it is not due yet.
        assertFalse(PeriodUtils.isMaybeDue("maybe"));
        assertFalse(PeriodUtils.isPeriodPassed("seen", 1, "days"));
        assertTrue(PeriodUtils.isPeriodPassed("seen", 0, "days"));
        // A period of 0 days has passed right after the impression, but a period of 0 sessions has
        // not within the same session.
        assertFalse(PeriodUtils.isPeriodPassed("seen", 0, "sessions"));
        // A new store (the next launch) reads the states back from the preferences.
        SdkTestSupport.waitFor("saved states", () -> new AbbiPreferenceStore().getSessionCounters().containsKey("seen"));
        TimedState maybe = new AbbiPreferenceStore().getPromotions().get("maybe");
        assertEquals("abbi://maybe", maybe.getState());
        // The stored time lies more than 23 h after the start of this block.
        assertTrue(maybe.getTime() > now + 23 * 3600 * 1000L);
        assertEquals(Integer.valueOf(1), new AbbiPreferenceStore().impressions.get("seen"));
    }
}
