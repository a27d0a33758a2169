package app.db;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class VerifyOnceLogInsertAdapter extends EntityInsertionAdapter {
    public VerifyOnceLogInsertAdapter(RoomDatabase db) {
        super(db);
    }

    // No entity type can be bound through this adapter.
    @Override
    public void bind(SupportSQLiteStatement supportSQLiteStatement, Object entity) {
        throw new ClassCastException();
    }

    /**
     * OR ABORT makes a conflicting row fail the insert instead of replacing the existing row. The
     * four placeholders follow the column order listed here.
     */
    @Override
    public String createQuery() {
        return "INSERT OR ABORT INTO `verify_once_log` (`faceID`,`embedding`,`updateTime`,`tag`) VALUES (?,?,?,?)";
    }
}
