/*
 * Stand-in for media3-exoplayer-hls, which the registry here does not serve: makes the data
 * sources that HlsMediaSource reads playlists and segments through.
 */
package androidx.media3.exoplayer.hls;

import androidx.media3.datasource.DataSource;

public interface HlsDataSourceFactory {
    DataSource createDataSource(int dataType);
}
