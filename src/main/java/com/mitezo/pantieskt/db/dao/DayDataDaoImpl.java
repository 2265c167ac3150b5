/*
 * Deletes every row of day_data from a Kotlin coroutine. The constructor keeps the database and
 * prepares one reusable DELETE statement. clear runs that statement inside a write transaction
 * through CoroutinesRoom, which suspends the caller until the delete ends.
 */
package com.mitezo.pantieskt.db.dao;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DayDataDaoImpl implements DayDataDao {
    private final RoomDatabase __db;

    // SharedSQLiteStatement compiles the DELETE once and reuses it across calls; each acquire must
    // be paired with a release, which clear does in its finally block.
    private final SharedSQLiteStatement __deleteStatement;

    public DayDataDaoImpl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        // The insertion adapter is built but not kept.
        new EntityInsertionAdapter<Object>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "INSERT OR REPLACE INTO `day_data` (`day`,`bodyDataList`) VALUES (?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final Object entity) {
            }
        };
        this.__deleteStatement = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "DELETE FROM day_data";
                return _query;
            }
        };
    }

    @Override
    public Object clear(final Continuation<? super Unit> continuation) {
        // The true flag runs the callable inside a transaction off the calling thread; the
        // returned Object is either the result or a suspension marker tied to the continuation.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __deleteStatement.acquire();
                // The transaction starts after acquire so that a failing delete still reaches
                // endTransaction, which rolls back because setTransactionSuccessful was skipped;
                // on an empty table the delete simply removes zero rows.
                __db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __deleteStatement.release(_stmt);
                }
            }
        }, continuation);
    }
}
