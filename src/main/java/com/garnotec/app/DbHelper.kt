package com.garnotec.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's local database. TransferRepository opens a new helper per call and closes it after.
 * UNIQUE(request_id, sequence_no) lets its insert-or-replace turn an attempt's RUNNING row into
 * its outcome instead of adding a second row; no PIN column exists.
 */
class DbHelper(context: Context) : SQLiteOpenHelper(context, "garnotec.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE transfer_attempts (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                request_id TEXT NOT NULL,
                sequence_no INTEGER NOT NULL,
                network TEXT NOT NULL,
                subscription_id INTEGER NOT NULL,
                recipient TEXT NOT NULL,
                amount INTEGER NOT NULL,
                status TEXT NOT NULL,
                provider_reference TEXT,
                error_text TEXT,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                UNIQUE (request_id, sequence_no)
            )"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
