package app.db;

import app.table.RunTimeTable;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class AnalysisAndroidInsertAdapter extends EntityInsertionAdapter<RunTimeTable> {
  public AnalysisAndroidInsertAdapter(RoomDatabase db) {
    super(db);
  }

  @Override
  public String createQuery() {
    return "INSERT OR REPLACE INTO `analysis_android` (`name`,`tag`) VALUES (?,?)";
  }

  /**
   * Each null field is bound as SQL NULL so that its slot is still filled.
   */
  @Override
  public void bind(SupportSQLiteStatement statement, RunTimeTable entity) {
    if (entity.name == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, entity.name);
    }

    if (entity.tag == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, entity.tag);
    }
  }
}
