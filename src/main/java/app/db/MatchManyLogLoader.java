package app.db;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reads every match_many_log row the query returns into a list of MatchManyLog.
 */
public final class MatchManyLogLoader implements Callable {

    public final AnalysisDaoImpl dao;
    public final RoomSQLiteQuery query;

    public MatchManyLogLoader(AnalysisDaoImpl dao, RoomSQLiteQuery query) {
        this.dao = dao;
        this.query = query;
    }

    /**
     * The query is released here, not in call(), so call() can run more than once on the same
     * query.
     */
    @Override
    public void finalize() {
        query.release();
    }

    @Override
    public Object call() {
        final Cursor cursor = DBUtil.query(dao.database, query, false, null);
        try {
            final int faceIDIndex = CursorUtil.getColumnIndexOrThrow(cursor, "faceID");
            final int tagIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tag");
            final int groupIndex = CursorUtil.getColumnIndexOrThrow(cursor, "group");
            final int embeddingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "embedding");
            final int updateTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updateTime");
            // The list is presized to the row count, so adding rows never grows it.
            final List<MatchManyLog> _result = new ArrayList<MatchManyLog>(cursor.getCount());
            while (cursor.moveToNext()) {
                final float[] _tmpEmbedding;
                final String _tmpFaceID;
                if (cursor.isNull(faceIDIndex)) {
                    _tmpFaceID = null;
                } else {
                    _tmpFaceID = cursor.getString(faceIDIndex);
                }
                final String _tmpTag;
                if (cursor.isNull(tagIndex)) {
                    _tmpTag = null;
                } else {
                    _tmpTag = cursor.getString(tagIndex);
                }
                final String _tmpGroup;
                if (cursor.isNull(groupIndex)) {
                    _tmpGroup = null;
                } else {
                    _tmpGroup = cursor.getString(groupIndex);
                }
                final byte[] _tmp;
                if (cursor.isNull(embeddingIndex)) {
                    _tmp = null;
                } else {
                    _tmp = cursor.getBlob(embeddingIndex);
                }
                if (_tmp == null) {
                    _tmpEmbedding = null;
                } else {
                    // Uses the default big-endian order, matching the insert adapter. The float
                    // count is the blob length / 4: 768 bytes give 192 floats, and leftover bytes
                    // are dropped.
                    final FloatBuffer buffer = ByteBuffer.wrap(_tmp).asFloatBuffer();
                    _tmpEmbedding = new float[buffer.limit()];
                    buffer.get(_tmpEmbedding);
                }
                final long _tmpUpdateTime;
                _tmpUpdateTime = cursor.getLong(updateTimeIndex);
                // The constructor order (faceID, embedding, updateTime, tag, group) differs from
                // the column order.
                final MatchManyLog _item =
                        new MatchManyLog(_tmpFaceID, _tmpEmbedding, _tmpUpdateTime, _tmpTag, _tmpGroup);
                _result.add(_item);
            }
            return _result;
        } finally {
            cursor.close();
        }
    }

}
