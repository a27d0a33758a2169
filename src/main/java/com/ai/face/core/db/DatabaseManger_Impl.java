/*
 * Backs DatabaseManger with a SQLite database of three tables, two log tables and one statistics
 * table, opened through Room's open helper. createOpenHelper supplies the schema for version 3:
 * the SQL that creates or drops the tables, the hooks run on create, open and destructive
 * migration, and a check that the tables found on disk match the expected columns. The
 * invalidation tracker observes the same three tables, clearAllTables empties them, and
 * faceFeatureDao lazily creates one shared AnalysisDaoImpl. Table names, column definitions and
 * the identity hash appear in several methods here and must be changed together.
 */
package com.ai.face.core.db;

import app.db.AnalysisDao;
import app.db.AnalysisDaoImpl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DatabaseManger_Impl extends DatabaseManger {
  /**
   * Volatile so that a DAO created under the lock in faceFeatureDao is seen fully built by threads
   * that read the field without the lock.
   */
  public volatile AnalysisDaoImpl faceLogDaoImpl;

  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate's argument 3 is the schema version; RoomOpenHelper compares it with the version
    // stored in the database to decide whether to create, migrate or just open it.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs only for a new database, and IF NOT EXISTS makes a repeat harmless. Each column
        // name, type and NOT NULL here must match what onValidateSchema expects, or the first open
        // fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `verify_once_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `verifyTemplateData` TEXT, `result` INTEGER NOT NULL, `message` TEXT, `score` REAL, `livenessType` TEXT, `image` TEXT, `bestImage` TEXT, `credentialType` TEXT, `idNum` TEXT, `name` TEXT, `photoData` TEXT, `nation` INTEGER, `gender` INTEGER, `age` TEXT, `address` TEXT, `documentStartDate` TEXT, `documentExpireDate` TEXT, `documentSigningOrg` TEXT, `mrzLast` TEXT, `mrzFirst` TEXT, `appID` TEXT, `logTime` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `match_many_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `verifyTemplateData` TEXT, `result` INTEGER NOT NULL, `message` TEXT, `score` REAL, `livenessType` TEXT, `image` TEXT, `bestImage` TEXT, `credentialType` TEXT, `idNum` TEXT, `name` TEXT, `photoData` TEXT, `nation` INTEGER, `gender` INTEGER, `age` TEXT, `address` TEXT, `documentStartDate` TEXT, `documentExpireDate` TEXT, `documentSigningOrg` TEXT, `mrzLast` TEXT, `mrzFirst` TEXT, `appID` TEXT, `logTime` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `analysis_android` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `app` TEXT, `dayTime` TEXT, `activeUser` INTEGER, `matchTimes` INTEGER, `propertyID` TEXT, `singleID` TEXT, `module_flag` INTEGER, `apiVer` TEXT, `createTime` TEXT)");
        // Room keeps its schema identity hash in this table. The value inserted below is the same
        // string passed as the identity hash to RoomOpenHelper further down, and Room compares the
        // two when the database is opened.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a16a4cf21e6f09942bc29127a474ac10')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used for destructive migration: all three tables are dropped, then each registered
        // callback is told through onDestructiveMigration so it can react to the data loss.
        _db.execSQL("DROP TABLE IF EXISTS `verify_once_log`");
        _db.execSQL("DROP TABLE IF EXISTS `match_many_log`");
        _db.execSQL("DROP TABLE IF EXISTS `analysis_android`");
        // mCallbacks is null when no callbacks were registered, so every callback loop in this
        // delegate checks it first.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Called after createAllTables on a brand-new database, letting registered callbacks seed
        // or inspect it.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database handle and invalidation tracker are set up before user callbacks run, so a
        // callback's onOpen can already query and observe through this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Full-text-search sync triggers are removed before migrating; onPostMigrate has nothing
        // to rebuild because the invalidation tracker lists no FTS shadow tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected TableInfo for each table and compares it with TableInfo.read on the
        // live database. The first mismatch returns a failure whose message shows both forms, and
        // Room refuses to open the database with it. Column arguments are name, SQL type, not-null
        // flag, primary key position, default value and origin.
        final HashMap<String, TableInfo.Column> _columnsVerifyOnceLog = new HashMap<String, TableInfo.Column>(23);
        // id is the only primary key column (position 1) and is not marked not-null, matching
        // INTEGER PRIMARY KEY AUTOINCREMENT without NOT NULL in createAllTables.
        _columnsVerifyOnceLog.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("verifyTemplateData", new TableInfo.Column("verifyTemplateData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // result is the only not-null column, matching its NOT NULL in createAllTables; changing
        // one side without the other breaks validation.
        _columnsVerifyOnceLog.put("result", new TableInfo.Column("result", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("score", new TableInfo.Column("score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("livenessType", new TableInfo.Column("livenessType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("bestImage", new TableInfo.Column("bestImage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("credentialType", new TableInfo.Column("credentialType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("idNum", new TableInfo.Column("idNum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("photoData", new TableInfo.Column("photoData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("nation", new TableInfo.Column("nation", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("gender", new TableInfo.Column("gender", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("age", new TableInfo.Column("age", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("documentStartDate", new TableInfo.Column("documentStartDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("documentExpireDate", new TableInfo.Column("documentExpireDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("documentSigningOrg", new TableInfo.Column("documentSigningOrg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("mrzLast", new TableInfo.Column("mrzLast", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("mrzFirst", new TableInfo.Column("mrzFirst", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("appID", new TableInfo.Column("appID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVerifyOnceLog.put("logTime", new TableInfo.Column("logTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys or indices are expected, so an index added in SQL alone would make the
        // live table differ from this description and fail validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysVerifyOnceLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVerifyOnceLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVerifyOnceLog = new TableInfo("verify_once_log", _columnsVerifyOnceLog, _foreignKeysVerifyOnceLog, _indicesVerifyOnceLog);
        final TableInfo _existingVerifyOnceLog = TableInfo.read(_db, "verify_once_log");
        // On a mismatch the remaining tables are not checked; the message names the table and its
        // entity class.
        if (!_infoVerifyOnceLog.equals(_existingVerifyOnceLog)) {
          return new RoomOpenHelper.ValidationResult(false, "verify_once_log(app.db.entity.VerifyOnceLog).\n"
                  + " Expected:\n" + _infoVerifyOnceLog + "\n"
                  + " Found:\n" + _existingVerifyOnceLog);
        }
        // match_many_log is checked against the same 23 columns as verify_once_log, but
        // separately, so each table must match on its own.
        final HashMap<String, TableInfo.Column> _columnsMatchManyLog = new HashMap<String, TableInfo.Column>(23);
        _columnsMatchManyLog.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("verifyTemplateData", new TableInfo.Column("verifyTemplateData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("result", new TableInfo.Column("result", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("score", new TableInfo.Column("score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("livenessType", new TableInfo.Column("livenessType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("bestImage", new TableInfo.Column("bestImage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("credentialType", new TableInfo.Column("credentialType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("idNum", new TableInfo.Column("idNum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("photoData", new TableInfo.Column("photoData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("nation", new TableInfo.Column("nation", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("gender", new TableInfo.Column("gender", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("age", new TableInfo.Column("age", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("documentStartDate", new TableInfo.Column("documentStartDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("documentExpireDate", new TableInfo.Column("documentExpireDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("documentSigningOrg", new TableInfo.Column("documentSigningOrg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("mrzLast", new TableInfo.Column("mrzLast", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("mrzFirst", new TableInfo.Column("mrzFirst", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("appID", new TableInfo.Column("appID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMatchManyLog.put("logTime", new TableInfo.Column("logTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMatchManyLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMatchManyLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMatchManyLog = new TableInfo("match_many_log", _columnsMatchManyLog, _foreignKeysMatchManyLog, _indicesMatchManyLog);
        final TableInfo _existingMatchManyLog = TableInfo.read(_db, "match_many_log");
        if (!_infoMatchManyLog.equals(_existingMatchManyLog)) {
          return new RoomOpenHelper.ValidationResult(false, "match_many_log(app.db.entity.MatchManyLog).\n"
                  + " Expected:\n" + _infoMatchManyLog + "\n"
                  + " Found:\n" + _existingMatchManyLog);
        }
        // analysis_android has 10 columns, which is also the initial map capacity, just as 23 is
        // for the two log tables.
        final HashMap<String, TableInfo.Column> _columnsAnalysisAndroid = new HashMap<String, TableInfo.Column>(10);
        _columnsAnalysisAndroid.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysisAndroid.put("app", new TableInfo.Column("app", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysisAndroid.put("dayTime", new TableInfo.Column("dayTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysisAndroid.put("activeUser", new TableInfo.Column("activeUser", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysisAndroid.put("matchTimes", new TableInfo.Column("matchTimes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysisAndroid.put("propertyID", new TableInfo.Column("propertyID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysisAndroid.put("singleID", new TableInfo.Column("singleID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysisAndroid.put("module_flag", new TableInfo.Column("module_flag", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysisAndroid.put("apiVer", new TableInfo.Column("apiVer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysisAndroid.put("createTime", new TableInfo.Column("createTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAnalysisAndroid = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAnalysisAndroid = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAnalysisAndroid = new TableInfo("analysis_android", _columnsAnalysisAndroid, _foreignKeysAnalysisAndroid, _indicesAnalysisAndroid);
        final TableInfo _existingAnalysisAndroid = TableInfo.read(_db, "analysis_android");
        if (!_infoAnalysisAndroid.equals(_existingAnalysisAndroid)) {
          return new RoomOpenHelper.ValidationResult(false, "analysis_android(app.db.AnalysisAndroid).\n"
                  + " Expected:\n" + _infoAnalysisAndroid + "\n"
                  + " Found:\n" + _existingAnalysisAndroid);
        }
        // Reached only when all three tables match their expected description.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a16a4cf21e6f09942bc29127a474ac10", "e2cd51821cae475604226e4a25b02d9b");
    // The helper opens the database under the configured name with the callback above, using
    // whatever SQLite open helper factory the configuration provides.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public final void clearAllTables() {
    // Throws when called on the main thread unless the database was configured to allow
    // main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three DELETEs run in one transaction, so either every table is emptied or, if one
      // fails, none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `verify_once_log`");
      _db.execSQL("DELETE FROM `match_many_log`");
      _db.execSQL("DELETE FROM `analysis_android`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the deletions into the main
      // database file before it is compacted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
      // started by the caller is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public final InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty and only the three named
    // tables are observed for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "verify_once_log","match_many_log","analysis_android");
  }

  @Override
  public final List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // An empty list: no automatic migrations are declared, and getRequiredAutoMigrationSpecs
    // likewise returns an empty set.
    return Arrays.asList();
  }

  @Override
  public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // AnalysisDao is mapped to an empty list, meaning it requires no type converters.
    _typeConvertersMap.put(AnalysisDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public final AnalysisDao faceFeatureDao() {
    // Double-checked locking: the fast path returns the cached DAO without locking, and the second
    // null check under the lock keeps two threads from each creating one.
    if (faceLogDaoImpl != null) {
      return faceLogDaoImpl;
    } else {
      synchronized(this) {
        if(faceLogDaoImpl == null) {
          faceLogDaoImpl = new AnalysisDaoImpl(this);
        }
        return faceLogDaoImpl;
      }
    }
  }
}
