/*
 * Stand-in for media3-exoplayer-hls, which the registry here does not serve. A plain HLS reader:
 * the Factory fetches the .m3u8 playlist through the data source (a master playlist's first
 * variant is followed), and plays its media segments in order as progressive sources joined in a
 * ConcatenatingMediaSource2. No adaptive switching, encryption or live refresh.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike media3, where HlsMediaSource is itself a MediaSource, this class is never instantiated
 * and only holds the Factory.
 */
public final class HlsMediaSource {
    private HlsMediaSource() {
    }

    public static final class Factory {
        private final HlsDataSourceFactory dataSourceFactory;
        private final ProgressiveMediaSource.Factory segmentFactory;

        public Factory(HlsDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
            this.segmentFactory = new ProgressiveMediaSource.Factory(
                    () -> dataSourceFactory.createDataSource(C.DATA_TYPE_MEDIA));
        }

        /**
         * Unlike media3, which loads the playlist later while the player prepares, this stub reads
         * it here on the calling thread. It returns a ConcatenatingMediaSource2 or a progressive
         * source, never an HlsMediaSource.
         */
        public MediaSource createMediaSource(MediaItem mediaItem) {
            String playlist = mediaItem.localConfiguration.uri.toString();
            List<String> segments = new ArrayList<>();
            List<Long> durations = new ArrayList<>();
            try {
                for (int depth = 0; depth < 4 && segments.isEmpty(); depth++) {
                    String variant = readPlaylist(playlist, segments, durations);
                    if (variant == null) {
                        break;
                    }
                    playlist = variant;
                }
            } catch (IOException ex) {
                // An unreadable playlist is played as is, so that the player reports the error.
                return segmentFactory.createMediaSource(mediaItem);
            }
            if (segments.isEmpty()) {
                return segmentFactory.createMediaSource(mediaItem);
            }
            ConcatenatingMediaSource2.Builder builder = new ConcatenatingMediaSource2.Builder()
                    .setMediaItem(mediaItem);
            for (int i = 0; i < segments.size(); i++) {
                builder.add(segmentFactory.createMediaSource(MediaItem.fromUri(segments.get(i))),
                        durations.get(i));
            }
            return builder.build();
        }

        /** Adds the media segments to the lists, or returns the first variant playlist's URL. */
        private String readPlaylist(String url, List<String> segments, List<Long> durations)
                throws IOException {
            DataSource source = dataSourceFactory.createDataSource(C.DATA_TYPE_MANIFEST);
            long duration = C.TIME_UNSET;
            boolean variant = false;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new DataSourceInputStream(source, new DataSpec(Uri.parse(url))),
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        String seconds = line.substring(8).split(",")[0];
                        duration = (long) (Double.parseDouble(seconds) * 1000);
                    } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                        variant = true;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String resolved = UriUtil.resolve(url, line);
                        if (variant) {
                            return resolved;
                        }
                        segments.add(resolved);
                        durations.add(duration);
                        duration = C.TIME_UNSET;
                    }
                }
            }
            return null;
        }
    }
}
