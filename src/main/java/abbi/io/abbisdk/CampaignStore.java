/*
 * Storage contract for named values: load a named set, insert an item, update an item, and delete
 * items by a list of ids.
 */
package abbi.io.abbisdk;

import java.util.List;

public interface CampaignStore {
    List<NamedValue> loadItems(String setName);

    void insertItem(NamedValue item);

    void updateItem(NamedValue item);

    void removeIds(List<String> removed);
}
