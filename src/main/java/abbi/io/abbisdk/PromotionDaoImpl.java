/*
 * Reads and writes NamedValue records in the Promotion table through a RoomDatabase. The mapping
 * is version to uid, name to promotion_id, identifier to revision_id and extra to content. The two
 * entity adapters are built once in the constructor and reused. insertItem and updateItem run them
 * inside a transaction that commits only if the adapter call returns without throwing. loadItems
 * fetches by promotion_id, and removeIds prunes rows whose promotion_id is not in a given list.
 * Every public operation first asserts that it is not inside a suspending transaction.
 */
package abbi.io.abbisdk;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * basic database operations for the Promotion table
 */
public final class PromotionDaoImpl implements CampaignStore {
    public final RoomDatabase database;

    /**
     * Builds and binds the INSERT statement. The bind order must match the placeholder order in
     * createQuery.
     */
    public final EntityInsertionAdapter<NamedValue> insertionAdapter;

    /**
     * Updates the row whose uid equals the item's version. A version with no matching row updates
     * nothing and raises no error.
     */
    public final EntityDeletionOrUpdateAdapter<NamedValue> updateAdapter;

    public PromotionDaoImpl(final RoomDatabase db) {
        this.database = db;
        this.insertionAdapter = new EntityInsertionAdapter<NamedValue>(db) {
            public String createQuery() {
                // nullif(?, 0) stores NULL instead of 0 for uid when version is 0. OR ABORT makes
                // a constraint conflict throw and back out this statement.
                return "INSERT OR ABORT INTO `Promotion` (`uid`,`promotion_id`,`revision_id`,`content`) VALUES (nullif(?, 0),?,?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, NamedValue value) {
                // Each nullable string is bound as NULL when absent, because bindString does not
                // accept null.
                stmt.bindLong(1, ((long)value.version));
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getIdentifier() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getIdentifier());
                }
                if (value.getExtra() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getExtra());
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<NamedValue>(db) {
            public String createQuery() {
                return "UPDATE OR ABORT `Promotion` SET `uid` = ?,`promotion_id` = ?,`revision_id` = ?,`content` = ? WHERE `uid` = ?";
            }

            public void bind(SupportSQLiteStatement stmt, NamedValue value) {
                stmt.bindLong(1, ((long)value.version));
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getIdentifier() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getIdentifier());
                }
                if (value.getExtra() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getExtra());
                }
                // Parameter 5 feeds the WHERE clause, so uid is both matched on and rewritten with
                // the same value.
                stmt.bindLong(5, ((long)value.version));
            }
        };
    }

    /**
     * No type converters are needed, because every column is a string or an integer.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public List<NamedValue> loadItems(final String promotionId) {
        // LIMIT 1 means the list holds at most one item, and it is empty when no row matches.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM promotion WHERE promotion_id = ? LIMIT 1", 1);
        // A null id binds NULL, and promotion_id = NULL never matches in SQL, so a null id yields
        // an empty list.
        if (promotionId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, promotionId);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Looking up all four columns up front throws if the result lacks any of them, before
            // any row is read.
            final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "promotion_id");
            final int _cursorIndexOfIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "revision_id");
            final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final List<NamedValue> _result = new ArrayList<NamedValue>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpIdentifier;
                if (_cursor.isNull(_cursorIndexOfIdentifier)) {
                    _tmpIdentifier = null;
                } else {
                    _tmpIdentifier = _cursor.getString(_cursorIndexOfIdentifier);
                }
                final String _tmpExtra;
                if (_cursor.isNull(_cursorIndexOfExtra)) {
                    _tmpExtra = null;
                } else {
                    _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
                }
                final NamedValue _item = new NamedValue(_tmpName, _tmpIdentifier, _tmpExtra);
                // uid is copied into version after construction, because the constructor takes
                // only the three strings.
                _item.version = _cursor.getInt(_cursorIndexOfVersion);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled statement released even when reading throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertItem(final NamedValue item) {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(item);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Keeps only rows whose promotion_id appears in ids. An empty list gives NOT IN (), which
     * SQLite treats as true, so every row is deleted. A null entry in a non-empty list makes the
     * condition never true, so nothing is deleted.
     */
    @Override
    public void removeIds(List<String> ids) {
        this.database.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM promotion WHERE promotion_id NOT IN (");
        // One placeholder is appended per id, and they are bound in list order starting at 1. For
        // example, three ids give NOT IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, ids.size());
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
        int _argIndex = 1;
        for (final String _item : ids) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void updateItem(final NamedValue data) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.updateAdapter.handle(data);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
