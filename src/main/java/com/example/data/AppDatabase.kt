/*
 * Builds one shared Room database for the notes and folders tables on first request and hands out
 * its single DAO.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.data.dao.NoteDao
import com.example.data.entity.FolderEntity
import com.example.data.entity.NoteEntity

@Database(entities = [NoteEntity::class, FolderEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun noteDao(): NoteDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Checked again under the lock so two racing first callers cannot each build a
                // database. The application context keeps the singleton from holding a short-lived
                // one.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "notes_database")
                    .build().also { INSTANCE = it }
            }
    }
}
