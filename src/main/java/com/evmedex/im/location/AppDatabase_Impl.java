/*
 * Sets up storage for one table, ImCacheLog (an id primary key plus non-null url, path and
 * workCode text columns), and hands out a single shared CacheDao_Impl. h builds an open callback
 * whose methods create or drop the table, react to open events and check the found schema against
 * the expected one; that callback is chained into a configuration passed to config.c.a, whose
 * result is returned. g returns an InvalidationTracker watching only ImCacheLog, and cacheDao
 * creates its DAO at most once per instance.
 */
package com.evmedex.im.location;

import dao.CacheDao;
import dao.CacheDao_Impl;

import e.w_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import v1.t_2;

import y1.g_2;
import y1.h_2;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile so the unlocked read in cacheDao sees a fully built DAO written by another thread.
     */
    public volatile CacheDao _cacheDao;

    @Override
    public h_2 h(v1.h_2 config) {
        // The first string literal is the same one written into room_master_table by the INSERT in
        // a, so changing one without the other makes them differ.
        final t_2 _openCallback = new t_2(config, new t_2.b_2(1) {
            @Override
            public void a(final g_2 db) {
                // IF NOT EXISTS lets this run against a file that already holds the table without
                // failing.
                db.p("CREATE TABLE IF NOT EXISTS `ImCacheLog` (`id` INTEGER, `url` TEXT NOT NULL, `path` TEXT NOT NULL, `workCode` TEXT NOT NULL, PRIMARY KEY(`id`))");
                db.p("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.p("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd31f77a4df9b5712c5591b5794c6a1df')");
            }

            @Override
            public void b(final g_2 db) {
                db.p("DROP TABLE IF EXISTS `ImCacheLog`");
                // Field h is read fresh each time; a null list simply skips the loop.
                final List _callbacks = AppDatabase_Impl.this.h;
                if (_callbacks != null) {
                    final Iterator _iterator = _callbacks.iterator();
                    if (_iterator.hasNext()) {
                        // A registered callback is not supported and ends in a NullPointerException.
                        w_2.a(_iterator.next());
                        throw null;
                    }
                }
            }

            @Override
            public void c(final g_2 db) {
                final List _callbacks = AppDatabase_Impl.this.h;
                if (_callbacks != null) {
                    final Iterator _iterator = _callbacks.iterator();
                    if (_iterator.hasNext()) {
                        w_2.a(_iterator.next());
                        throw null;
                    }
                }
            }

            @Override
            public void d(final g_2 db) {
                // The opened db is stored in field a before w and the callback loop run, so both
                // see it already set.
                AppDatabase_Impl.this.a = db;
                AppDatabase_Impl.this.w(db);
                final List _callbacks = AppDatabase_Impl.this.h;
                if (_callbacks != null) {
                    final Iterator _iterator = _callbacks.iterator();
                    if (_iterator.hasNext()) {
                        w_2.a(_iterator.next());
                        throw null;
                    }
                }
            }

            @Override
            public void e(final g_2 db) {
            }

            @Override
            public void f(final g_2 db) {
                w1.b_2.b(db);
            }

            @Override
            public t_2.c_2 g(final g_2 db) {
                final HashMap<String, w1.e_2.a_2> _columnsImCacheLog = new HashMap<String, w1.e_2.a_2>(4);
                // Only id has a nonzero fifth argument and a false not-null flag, matching the
                // table's PRIMARY KEY(id) with a nullable INTEGER column.
                _columnsImCacheLog.put("id", new w1.e_2.a_2("id", "INTEGER", false, 1, null, 1));
                _columnsImCacheLog.put("url", new w1.e_2.a_2("url", "TEXT", true, 0, null, 1));
                _columnsImCacheLog.put("path", new w1.e_2.a_2("path", "TEXT", true, 0, null, 1));
                _columnsImCacheLog.put("workCode", new w1.e_2.a_2("workCode", "TEXT", true, 0, null, 1));
                final HashSet _foreignKeysImCacheLog = new HashSet<>(0);
                final HashSet _indicesImCacheLog = new HashSet<>(0);
                final w1.e_2 _infoImCacheLog = new w1.e_2("ImCacheLog", _columnsImCacheLog, _foreignKeysImCacheLog, _indicesImCacheLog);
                final w1.e_2 _existingImCacheLog = w1.e_2.a(db, "ImCacheLog");
                // Any mismatch yields a false result whose text prints Expected and Found one
                // after the other, e.g. a missing workCode column shows up only in Expected.
                if (!_infoImCacheLog.equals(_existingImCacheLog)) {
                    return new t_2.c_2(false, "ImCacheLog(com.evmedex.im.location.ImCacheLog).\n"
                            + " Expected:\n" + _infoImCacheLog + "\n"
                            + " Found:\n" + _existingImCacheLog);
                }
                return new t_2.c_2(true, null);
            }
        }, "d31f77a4df9b5712c5591b5794c6a1df", "54e6176cdbbaed12767ced941d34463e");
        final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.a)
                .c(config.b)
                .b(_openCallback)
                .a();
        final h_2 _helper = config.c.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public androidx.room.InvalidationTracker g() {
        // Both maps are empty, so no shadow tables or views are tracked, only the single
        // ImCacheLog name.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "ImCacheLog");
    }

    @Override
    public CacheDao cacheDao() {
        // The first check skips locking once the DAO exists; the second, under the lock, stops two
        // threads that both saw null from each building one.
        if (_cacheDao != null) {
            return _cacheDao;
        } else {
            synchronized(this) {
                if(_cacheDao == null) {
                    _cacheDao = new CacheDao_Impl(this);
                }
                return _cacheDao;
            }
        }
    }

    @Override
    public Map<Class<?>, List<Class<?>>> q() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Keys the converter list by the CacheDao interface, with the list supplied by
        // CacheDao_Impl.
        _typeConvertersMap.put(CacheDao.class, CacheDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set p() {
        // A new empty set is returned on each call; nothing is added.
        final HashSet _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List j(
            final Map autoMigrationSpecs) {
        // The autoMigrationSpecs argument is not read, and an empty list is returned.
        final List _autoMigrations = new ArrayList<>();
        return _autoMigrations;
    }
}
