package app.db;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.nio.ByteBuffer;

public final class MatchManyLogInsertAdapter extends EntityInsertionAdapter<MatchManyLog> {
    public MatchManyLogInsertAdapter(RoomDatabase db) {
        super(db);
    }

    /**
     * Bind indexes must follow the column order in createQuery: faceID, tag, group, embedding,
     * updateTime.
     */
    @Override
    public void bind(SupportSQLiteStatement stmt, MatchManyLog entity) {
        if ((entity.faceID == null)) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, entity.faceID);
        }
        if ((entity.tag == null)) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, entity.tag);
        }
        if ((entity.group == null)) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, entity.group);
        }
        // The embedding is stored as a fixed 768-byte blob of big-endian floats.
        final byte[] __tmp;
        if (entity.embedding == null) {
            __tmp = null;
        } else {
            // More than 192 floats overflows this buffer and throws. Fewer leave trailing zero
            // bytes, and the loader reads those back as extra 0.0 values.
            ByteBuffer buffer = ByteBuffer.allocate(768);
            buffer.asFloatBuffer().put(entity.embedding);
            __tmp = buffer.array();
        }
        if (__tmp == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindBlob(4, __tmp);
        }
        // updateTime is a primitive, so it is never bound as NULL.
        stmt.bindLong(5, entity.updateTime);
    }

    /**
     * OR REPLACE overwrites a row that conflicts on a key instead of failing.
     */
    @Override
    public String createQuery() {
        return "INSERT OR REPLACE INTO `match_many_log` (`faceID`,`tag`,`group`,`embedding`,`updateTime`) VALUES (?,?,?,?,?)";
    }
}
