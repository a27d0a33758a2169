package app.db;

import app.table.RunTimeTable;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ai.face.core.db.DatabaseManger;

/**
 * Room-style DAO that runs each write in its own transaction and releases every acquired
 * statement.
 */
public final class AnalysisDaoImpl implements AnalysisDao {
    public final RoomDatabase database;

    public final MatchManyLogInsertAdapter matchManyInsert;

    public final AnalysisAndroidInsertAdapter analysisInsert;

    public final MatchManyLogDeleteByFaceStatement deleteByFaceStatement;

    public final MatchManyLogDeleteAllStatement deleteAllStatement;

    public AnalysisDaoImpl(DatabaseManger __db) {
        this.database = __db;
        this.matchManyInsert = new MatchManyLogInsertAdapter(__db);
        new VerifyOnceLogInsertAdapter(__db);
        this.analysisInsert = new AnalysisAndroidInsertAdapter(__db);
        this.deleteByFaceStatement = new MatchManyLogDeleteByFaceStatement(__db);
        this.deleteAllStatement = new MatchManyLogDeleteAllStatement(__db);
    }

    /**
     * If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
     * back.
     */
    public void insertAnalysis(RunTimeTable analysis) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            analysisInsert.insert(analysis);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Only the first matching row is returned; with no match the result is null. A null name never
     * matches, because "name = NULL" is never true in SQL.
     */
    public RunTimeTable findAnalysisByName(String name) {
        final String _sql = "SELECT * FROM analysis_android WHERE name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            final RunTimeTable _result;
            if (_cursor.moveToFirst()) {
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpTag;
                if (_cursor.isNull(_cursorIndexOfTag)) {
                    _tmpTag = null;
                } else {
                    _tmpTag = _cursor.getString(_cursorIndexOfTag);
                }
                _result = new RunTimeTable(_tmpName, _tmpTag);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Inserts or replaces every row in one transaction.
     */
    public void insertOrUpdateFeatures(java.util.List<MatchManyLog> features) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            matchManyInsert.insert(features);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * A null faceId binds NULL and deletes nothing.
     */
    public void deleteByFaceId(String faceId) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteByFaceStatement.acquire();
        int _argIndex = 1;
        if (faceId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, faceId);
        }
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // The statement is released only after the transaction ends, so it can be reused by
            // the next call.
            deleteByFaceStatement.release(_stmt);
        }
    }

    /**
     * Clears match_many_log in a single transaction.
     */
    public void deleteAll() {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }
}
