// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimal #EXTM3U parser. A text with any #EXT-X-STREAM-INF is a master playlist, anything else a
 * media playlist. Unknown tags are skipped; URIs are resolved against the connection URL.
 */
public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private static final Pattern RESOLUTION = Pattern.compile("(\\d+)x(\\d+)");

    public HlsPlaylistParser() {
    }

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        List<String> lines = new ArrayList<>();
        boolean master = false;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (lines.isEmpty() && line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            if (!line.isEmpty()) {
                lines.add(line);
                master |= line.startsWith("#EXT-X-STREAM-INF:");
            }
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist (no #EXTM3U): " + connectionUrl);
        }
        return master ? parseMaster(connectionUrl, lines) : parseMedia(connectionUrl, lines);
    }

    private static HlsMasterPlaylist parseMaster(String baseUri, List<String> lines) {
        List<HlsMasterPlaylist.Variant> variants = new ArrayList<>();
        List<HlsMasterPlaylist.Rendition> audios = new ArrayList<>();
        List<HlsMasterPlaylist.Rendition> subtitles = new ArrayList<>();
        Map<String, String> streamInf = null;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = attributes(line);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> media = attributes(line);
                String uri = media.get("URI");
                if (uri == null) {
                    continue; // carried inside the variant streams; nothing separate to load
                }
                HlsMasterPlaylist.Rendition rendition = new HlsMasterPlaylist.Rendition(
                        resolve(baseUri, uri), media.get("GROUP-ID"), media.get("NAME"),
                        media.get("LANGUAGE"), "YES".equals(media.get("DEFAULT")));
                if ("AUDIO".equals(media.get("TYPE"))) {
                    audios.add(rendition);
                } else if ("SUBTITLES".equals(media.get("TYPE"))) {
                    subtitles.add(rendition);
                }
            } else if (!line.startsWith("#") && streamInf != null) {
                int width = -1;
                int height = -1;
                String resolution = streamInf.get("RESOLUTION");
                Matcher matcher = resolution == null ? null : RESOLUTION.matcher(resolution);
                if (matcher != null && matcher.matches()) {
                    width = Integer.parseInt(matcher.group(1));
                    height = Integer.parseInt(matcher.group(2));
                }
                // A missing or unreadable BANDWIDTH gives -1 here, whereas ExoPlayer's parser
                // throws a ParserException.
                variants.add(new HlsMasterPlaylist.Variant(resolve(baseUri, line),
                        parseInt(streamInf.get("BANDWIDTH")), width, height, streamInf.get("CODECS")));
                streamInf = null;
            }
        }
        return new HlsMasterPlaylist(baseUri, variants, audios, subtitles);
    }

    private static HlsMediaPlaylist parseMedia(String baseUri, List<String> lines) throws IOException {
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        boolean live = true;
        double segmentDuration = 0;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                try {
                    segmentDuration = Double.parseDouble((comma < 0 ? value : value.substring(0, comma)).trim());
                } catch (NumberFormatException e) {
                    throw new IOException("Bad #EXTINF: " + line);
                }
            } else if (line.startsWith("#EXT-X-ENDLIST")
                    || line.equals("#EXT-X-PLAYLIST-TYPE:VOD")) {
                live = false;
            } else if (!line.startsWith("#")) {
                segments.add(new HlsMediaPlaylist.Segment(resolve(baseUri, line), segmentDuration));
                segmentDuration = 0;
            }
        }
        return new HlsMediaPlaylist(baseUri, segments, live);
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(matcher.group(1), value);
        }
        return attributes;
    }

    private static int parseInt(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String resolve(String baseUri, String uri) {
        try {
            // URIs are resolved while parsing, whereas ExoPlayer's playlists keep them as written
            // and resolve them against baseUri when loading.
            return new URL(new URL(baseUri), uri).toString();
        } catch (MalformedURLException e) {
            return uri;
        }
    }
}
