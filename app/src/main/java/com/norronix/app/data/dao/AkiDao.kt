package com.norronix.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.norronix.app.data.entities.CachedChannelEntity
import com.norronix.app.data.entities.CachedMovieEntity
import com.norronix.app.data.entities.CachedSeriesEntity
import com.norronix.app.data.entities.ChannelGroupEntity
import com.norronix.app.data.entities.EPGProgramEntity
import com.norronix.app.data.entities.FavoriteEntity
import com.norronix.app.data.entities.MovieFavoriteEntity
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.data.entities.SeriesFavoriteEntity
import com.norronix.app.data.entities.SettingsEntity
import kotlinx.coroutines.flow.Flow

@Dao
// dao providing all sql queries for the local sqlite database
interface AkiDao {
    /**
     * Room emits a new list whenever the providers table changes.
     */
    @Query("SELECT * FROM providers")
    // fetch all configured providers
    fun getAllProviders(): Flow<List<ProviderEntity>>

    @Query("SELECT * FROM providers WHERE id = :id")
    // fetch specific provider by identifier
    suspend fun getProviderById(id: String): ProviderEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    // insert or update a provider record
    suspend fun insertProvider(provider: ProviderEntity)

    /**
     * This matches by primary key and does nothing if the row is absent, unlike insertProvider.
     */
    @androidx.room.Update
    // update an existing provider record
    suspend fun updateProvider(provider: ProviderEntity)

    @Query("DELETE FROM providers WHERE id = :id")
    // remove a provider by its id
    suspend fun deleteProvider(id: String)

    @Query("UPDATE providers SET lastRefreshedAt = :timestamp WHERE id = :id")
    // update the last refresh timestamp for a provider
    suspend fun updateProviderRefreshTime(id: String, timestamp: Long)

    @Query("SELECT * FROM cached_channels")
    // fetch all cached channels across providers
    fun getAllCachedChannels(): Flow<List<CachedChannelEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    // bulk insert cached channels
    suspend fun insertChannels(channels: List<CachedChannelEntity>)

    @Query("DELETE FROM cached_channels WHERE providerID = :providerID")
    // remove all cached channels from a specific provider
    suspend fun deleteChannelsByProvider(providerID: String)

    /**
     * AND binds tighter than OR, so this reads as (provider and favorite) or (provider and
     * history). Both branches repeat the provider check, so rows from other providers never match.
     * Favorites and history both match on channelID.
     */
    @Query("SELECT * FROM cached_channels WHERE providerID = :providerID AND id IN (SELECT channelID FROM favorites) OR providerID = :providerID AND id IN (SELECT channelID FROM playback_history)")
    // fetch all cached channels that are favorited or in history for reference tracking
    suspend fun getReferencedChannels(providerID: String): List<CachedChannelEntity>

    /**
     * The comparison is strict, so a program ending exactly at minEndEpoch is excluded. Results
     * come earliest start first.
     */
    @Query("SELECT * FROM epg_programs WHERE channelID = :channelID AND endEpoch > :minEndEpoch ORDER BY startEpoch ASC")
    // retrieve epg programs ending after a cutoff time
    suspend fun getEPGProgramsForChannel(channelID: String, minEndEpoch: Long): List<EPGProgramEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    // bulk insert epg program entries
    suspend fun insertEPGPrograms(programs: List<EPGProgramEntity>)

    /**
     * Strict less-than keeps a program whose end equals timestamp.
     */
    @Query("DELETE FROM epg_programs WHERE endEpoch < :timestamp")
    // cleanup expired epg records older than timestamp
    suspend fun clearExpiredEPG(timestamp: Long)

    /**
     * Unlike the favorites and history renames, this rename only touches rows from one provider.
     */
    @Query("UPDATE epg_programs SET channelID = :newID WHERE channelID = :oldID AND providerID = :providerID")
    // reassociate epg data with a new normalized channel id from a specific provider
    suspend fun renameChannelEPG(providerID: String, oldID: String, newID: String)

    @Query("SELECT channelID FROM favorites")
    // fetch all favorited channel ids
    fun getFavoriteChannelIDs(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    // add a channel to favorites
    suspend fun insertFavorite(favorite: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE channelID = :channelID")
    // remove a channel from favorites
    suspend fun deleteFavorite(channelID: String)

    /**
     * Every favorite row with oldID is renamed, whatever provider it came from.
     */
    @Query("UPDATE favorites SET channelID = :newID WHERE channelID = :oldID")
    // update channel reference in favorites
    suspend fun renameChannelFavorite(oldID: String, newID: String)

    @Query("SELECT * FROM playback_history ORDER BY lastPlayedAt DESC LIMIT :limit")
    // fetch recent playback history
    fun getHistory(limit: Int): Flow<List<PlaybackHistoryEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    // insert or update a playback history record
    suspend fun insertHistory(history: PlaybackHistoryEntity)

    @Query("SELECT * FROM playback_history WHERE channelID = :contentId LIMIT 1")
    // retrieve playback history for specific content item
    suspend fun getHistoryForContent(contentId: String): PlaybackHistoryEntity?

    @Query("DELETE FROM playback_history WHERE channelID = :contentId")
    // remove playback history for a content item
    suspend fun deleteHistory(contentId: String)

    /**
     * Every history row with oldID is renamed, whatever provider it came from.
     */
    @Query("UPDATE playback_history SET channelID = :newID WHERE channelID = :oldID")
    // update content reference in playback history
    suspend fun renamePlaybackReference(oldID: String, newID: String)

    /**
     * A program overlaps when it ends after startTime and starts before endTime. With a window of
     * 100 to 200, programs 150-250 and 50-150 match. Programs 50-100 and 200-300 only touch an
     * edge and are left out.
     */
    @Query("SELECT * FROM epg_programs WHERE endEpoch > :startTime AND startEpoch < :endTime AND providerID = :providerID")
    // fetch programs that overlap with a given time window and provider
    suspend fun getRecentEPGForAllChannels(providerID: String, startTime: Long, endTime: Long): List<EPGProgramEntity>

    /**
     * Settings live in a single row with key "default", and a row saved under any other key is never read
     * here. The flow emits null until that row exists.
     */
    @Query("SELECT * FROM settings WHERE `key` = 'default' LIMIT 1")
    // fetch global application settings
    fun getSettings(): Flow<SettingsEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    // insert or update application settings
    suspend fun insertSettings(settings: SettingsEntity)

    @Query("SELECT * FROM channel_groups")
    // fetch all cached category groups
    fun getAllCachedGroups(): Flow<List<ChannelGroupEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    // bulk insert or update category groups
    suspend fun insertGroups(groups: List<ChannelGroupEntity>)

    @Query("DELETE FROM channel_groups WHERE providerID = :providerID")
    // remove category groups for a specific provider
    suspend fun deleteGroupsByProvider(providerID: String)

    @Query("SELECT * FROM cached_movies")
    // retrieve all cached movies
    fun getAllCachedMovies(): Flow<List<CachedMovieEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    // bulk insert cached movies
    suspend fun insertMovies(movies: List<CachedMovieEntity>)

    @Query("DELETE FROM cached_movies WHERE providerID = :providerID")
    // remove cached movies belonging to a provider
    suspend fun deleteMoviesByProvider(providerID: String)

    /**
     * id is the primary key, so at most one row comes back.
     */
    @Query("SELECT * FROM cached_movies WHERE id = :id LIMIT 1")
    // find a cached movie by its id
    suspend fun getCachedMovieByID(id: String): CachedMovieEntity?

    @Query("SELECT * FROM cached_series")
    // fetch all cached series entries
    fun getAllCachedSeries(): Flow<List<CachedSeriesEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    // bulk cache series records
    suspend fun insertSeries(series: List<CachedSeriesEntity>)

    @Query("DELETE FROM cached_series WHERE providerID = :providerID")
    // remove cached series for a provider
    suspend fun deleteSeriesByProvider(providerID: String)

    /**
     * id is the primary key, so at most one row comes back.
     */
    @Query("SELECT * FROM cached_series WHERE id = :id LIMIT 1")
    // get series details by identifier
    suspend fun getCachedSeriesByID(id: String): CachedSeriesEntity?

    @Query("SELECT movieID FROM movie_favorites")
    // list all favorited movie ids
    fun getFavoriteMovieIDs(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    // save a movie to favorites
    suspend fun insertMovieFavorite(favorite: MovieFavoriteEntity)

    @Query("DELETE FROM movie_favorites WHERE movieID = :movieID")
    // remove movie from favorites
    suspend fun deleteMovieFavorite(movieID: String)

    /**
     * instr = 0 keeps only ids without a colon, so ids that are already scoped are left alone and
     * running this twice adds nothing. For example, provider p1 with movieID 123 becomes p1:123.
     * Ids starting with prefix are skipped too. prefix is matched by LIKE, so % and _ in it act as
     * wildcards.
     */
    @Query("UPDATE movie_favorites SET movieID = :providerID || ':' || movieID WHERE instr(movieID, ':') = 0 AND movieID NOT LIKE :prefix || '%'")
    // scope legacy unscoped movie favorites to a provider
    suspend fun scopeLegacyMovieFavorites(providerID: String, prefix: String)

    /**
     * Same rule as scopeLegacyMovieFavorites, applied to movie_history.
     */
    @Query("UPDATE movie_history SET movieID = :providerID || ':' || movieID WHERE instr(movieID, ':') = 0 AND movieID NOT LIKE :prefix || '%'")
    // scope legacy unscoped movie history to a provider
    suspend fun scopeLegacyMovieHistory(providerID: String, prefix: String)

    @Query("SELECT seriesID FROM series_favorites")
    // list all favorited series ids
    fun getFavoriteSeriesIDs(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    // save a series to favorites
    suspend fun insertSeriesFavorite(favorite: SeriesFavoriteEntity)

    @Query("DELETE FROM series_favorites WHERE seriesID = :seriesID")
    // remove series from favorites
    suspend fun deleteSeriesFavorite(seriesID: String)

    /**
     * Same rule as scopeLegacyMovieFavorites, applied to series_favorites.
     */
    @Query("UPDATE series_favorites SET seriesID = :providerID || ':' || seriesID WHERE instr(seriesID, ':') = 0 AND seriesID NOT LIKE :prefix || '%'")
    // scope legacy unscoped series favorites to a provider
    suspend fun scopeLegacySeriesFavorites(providerID: String, prefix: String)

    /**
     * Same rule as scopeLegacyMovieFavorites, applied to series_history.
     */
    @Query("UPDATE series_history SET seriesID = :providerID || ':' || seriesID WHERE instr(seriesID, ':') = 0 AND seriesID NOT LIKE :prefix || '%'")
    // scope legacy unscoped series history to a provider
    suspend fun scopeLegacySeriesHistory(providerID: String, prefix: String)

    /**
     * query goes to LIKE unchanged, so the caller must add any % wildcards. Programs that started
     * at or before now are excluded.
     */
    @Query("SELECT * FROM epg_programs WHERE title LIKE :query AND startEpoch > :now ORDER BY startEpoch ASC")
    // search upcoming programs by title
    suspend fun searchPrograms(query: String, now: Long): List<EPGProgramEntity>

    /**
     * Room wraps the whole write call in one transaction, so if write throws, every DAO write made
     * inside it rolls back together.
     */
    @androidx.room.Transaction
    // run the given catalog writes inside a single transaction
    suspend fun replaceCatalogAtomically(write: suspend () -> Unit) {
        write()
    }
}
