/*
 * Declares a Room database over thirteen entity tables at schema version 32 and hands out one
 * shared instance per process. getDatabase uses double-checked locking on a volatile field and
 * builds with destructive fallback migration. It then opens a writable connection at once, so that
 * a schema integrity failure shows up here rather than on the first query. When that failure
 * carries Room's data-integrity message, the database file is deleted and rebuilt; any other
 * failure is rethrown.
 */
package com.norronix.app.data

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.norronix.app.data.dao.AkiDao
import com.norronix.app.data.entities.*
import java.io.IOException

@Database(
    entities = [
        ProviderEntity::class,
        CachedChannelEntity::class,
        EPGProgramEntity::class,
        CachedMovieEntity::class,
        PlaybackHistoryEntity::class,
        FavoriteEntity::class,
        CachedSeriesEntity::class,
        ChannelGroupEntity::class,
        MovieFavoriteEntity::class,
        SeriesFavoriteEntity::class,
        SettingsEntity::class,
        MovieHistoryEntity::class,
        SeriesHistoryEntity::class
    ],
    version = 32,
    exportSchema = false
)
abstract class AkiDatabase : RoomDatabase() {
    abstract fun akiDao(): AkiDao

    companion object {
        /**
         * Volatile makes an instance written under the lock visible to threads that read it on the
         * lock-free fast path.
         */
        @Volatile
        private var INSTANCE: AkiDatabase? = null

        @Throws(IOException::class)
        fun getDatabase(context: Context): AkiDatabase {
            return INSTANCE ?: synchronized(this) {
                // A caller that waited on the lock takes the instance built meanwhile.
                INSTANCE?.let { return it }
                // The application context is passed so the cached singleton never holds on to an
                // Activity or other short-lived context.
                val database = Room.databaseBuilder(
                    context.applicationContext,
                    AkiDatabase::class.java,
                    "aki_database"
                )
                .fallbackToDestructiveMigration()
                .build()

                // Verify database integrity and handle versioning self-healing
                try {
                    // Force check the database by opening a connection
                    database.openHelper.writableDatabase
                } catch (e: IllegalStateException) {
                    // Check if it's a version/hash mismatch
                    if (e.message?.contains("Room cannot verify the data integrity") == true) {
                        // Deleting the file discards all locally stored rows. The rebuilt instance
                        // is not opened here, so its first real use creates the fresh schema.
                        Log.e("AkiDatabase", "Schema mismatch detected without version bump. Self-healing by wiping database.")
                        
                        // Close current instance
                        database.close()
                        
                        // Physically delete the mismatched database
                        context.deleteDatabase("aki_database")
                        
                        // Rebuild and return
                        val newDatabase = Room.databaseBuilder(
                            context.applicationContext,
                            AkiDatabase::class.java,
                            "aki_database"
                        )
                        .fallbackToDestructiveMigration()
                        .build()
                        
                        // This return exits getDatabase directly from inside the synchronized
                        // lambda, so the code below that stores the first instance does not run.
                        INSTANCE = newDatabase
                        return newDatabase
                    } else {
                        // INSTANCE stays null on this path, so a later call tries the whole build
                        // again.
                        throw e
                    }
                }

                INSTANCE = database
                database
            }
        }
    }
}
