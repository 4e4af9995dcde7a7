package abbi.io.abbisdk.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A row of the Promotion table that WMDatabase_Impl creates; PromotionDaoImpl reads and writes it
 * as NamedValue (uid = version, promotion_id = name, revision_id = identifier, content = extra).
 */
@Entity
public class Promotion {
    /**
     * Room assigns uid when a row with uid 0 is inserted; PromotionDaoImpl uses it as the version.
     */
    @PrimaryKey(autoGenerate = true)
    public int uid;

    /**
     * The three columns are NOT NULL, so inserting a null id, revision or content fails.
     */
    @NonNull
    @ColumnInfo(name = "promotion_id")
    public String promotionId;

    @NonNull
    @ColumnInfo(name = "revision_id")
    public String revisionId;

    @NonNull
    @ColumnInfo(name = "content")
    public String content;
}
