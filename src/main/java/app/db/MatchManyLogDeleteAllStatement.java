package app.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class MatchManyLogDeleteAllStatement extends SharedSQLiteStatement {
  public MatchManyLogDeleteAllStatement(RoomDatabase db) {
    super(db);
  }

  /**
   * Deletes every row with no condition.
   */
  @Override
  public String createQuery() {
    return "delete from match_many_log";
  }
}
