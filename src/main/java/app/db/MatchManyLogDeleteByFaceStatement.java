package app.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class MatchManyLogDeleteByFaceStatement extends SharedSQLiteStatement {
  public MatchManyLogDeleteByFaceStatement(RoomDatabase db) {
    super(db);
  }

  /**
   * A NULL faceID never matches "=", so no rows are deleted.
   */
  @Override
  public String createQuery() {
    return "DELETE FROM match_many_log WHERE faceID = ?";
  }
}
