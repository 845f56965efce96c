/*
 * Supplies media data sources that read through a disk cache: each source serves bytes already
 * held in a SimpleCache under the app's external cache folder and fetches the rest from the
 * upstream source, which handles HTTP among other URIs, writing what it fetches into the cache.
 * The constructor builds the cache and the upstream factory once, every createDataSource call
 * shares them, and release frees the cache when the factory is no longer needed.
 */
package org.norvanex.lib;

import android.content.Context;

import androidx.media3.common.util.Util;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

public class EasyuiCacheDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final DefaultDataSource.Factory defaultDatasourceFactory;
    private final long maxFileSize, maxCacheSize;
    private final SimpleCache simpleCache;

    public EasyuiCacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize) {
        super();
        this.context = context;
        this.maxCacheSize = maxCacheSize;
        this.maxFileSize = maxFileSize;
        String userAgent = Util.getUserAgent(context, context.getApplicationInfo().name);
        LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheSize); // Number of bytes
        defaultDatasourceFactory = new DefaultDataSource.Factory(context,
                new DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent));
        DatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // SimpleCache allows only one instance per folder at a time, so another factory can be
        // built only after release on this one; the least-recently-used evictor deletes old
        // entries once the total size passes maxCacheSize bytes.
        simpleCache = new SimpleCache(new File(context.getExternalCacheDir(), "mediacache"), evictor, databaseProvider);
    }

    @Override
    public DataSource createDataSource() {
        // The sink splits written data into cache files of at most maxFileSize bytes each, and no
        // event listener is attached.
        return new CacheDataSource(
            simpleCache,
            defaultDatasourceFactory.createDataSource(),
            new FileDataSource(),
            new CacheDataSink(simpleCache, maxFileSize),
            CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null
        );
    }

    public void release() {
        simpleCache.release();
    }
}
