/*
 * Room database with one Promotion entity at version 1, exposing its CampaignStore accessor.
 */
package abbi.io.abbisdk.db;

import abbi.io.abbisdk.CampaignStore;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {Promotion.class}, version = 1)
public abstract class WMDatabase extends RoomDatabase {
	public abstract CampaignStore promotionDao();
}
