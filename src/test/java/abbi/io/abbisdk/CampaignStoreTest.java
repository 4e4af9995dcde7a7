/*
 * Checks the campaign DAO of an in-memory Room database: a row inserted under an id loads back, an
 * update replaces its extra text, and removeIds keeps only the ids it is given. Each test gets a
 * fresh database from open and loses it in close, so no rows carry over between tests.
 */
package abbi.io.abbisdk;

import androidx.room.Room;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import abbi.io.abbisdk.db.WMDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Room store that keeps fetched campaign content between launches. */
@RunWith(RobolectricTestRunner.class)
public class CampaignStoreTest {

    private WMDatabase db;

    @Before
    public void open() {
        // Room refuses queries on the main thread unless this is allowed, and the DAO calls below
        // run directly on the test's thread.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), WMDatabase.class)
                .allowMainThreadQueries().build();
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void insertedContentIsLoadedUpdatedAndPruned() {
        CampaignStore store = db.promotionDao();
        // loadItems finds rows by the first constructor argument, here "42"; the third is the JSON
        // extra text read back below.
        store.insertItem(new NamedValue("42", "1", "{\"v\":1}"));

        List<NamedValue> loaded = store.loadItems("42");
        assertEquals(1, loaded.size());
        assertEquals("{\"v\":1}", loaded.get(0).getExtra());

        // The loaded object is edited and written back with updateItem, and reloading "42" must
        // then show the new extra text.
        NamedValue item = loaded.get(0);
        item.setExtra("{\"v\":2}");
        store.updateItem(item);
        assertEquals("{\"v\":2}", store.loadItems("42").get(0).getExtra());

        // Pruning keeps the listed campaigns and deletes every other one.
        store.insertItem(new NamedValue("43", "1", "{}"));
        store.removeIds(Collections.singletonList("43"));
        assertTrue(store.loadItems("42").isEmpty());
        assertEquals(1, store.loadItems("43").size());
    }
}
