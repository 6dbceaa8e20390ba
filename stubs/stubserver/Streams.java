// Stand-in for the app's HAL+JSON server, for local runs and tests: HLS playlists, MPEG-TS segments of silent audio, PNG images.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Streams made in code: every segment is SEGMENT_SECONDS of silent AAC (mono, 44.1 kHz) in MPEG-TS. */
final class Streams {
    static final int SEGMENT_SECONDS = 6;
    private static final int RATE = 44100, SAMPLES_PER_FRAME = 1024, LIVE_WINDOW = 4;
    private static final int PMT_PID = 0x1000, AUDIO_PID = 0x101;
    /** ADTS header (AAC LC, 44.1 kHz, mono, 11-byte frame) followed by one silent raw data block. */
    private static final byte[] SILENT_FRAME = {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x01, 0x7F, (byte) 0xFC, 0x01, 0x40, 0x20, 0x07};

    /** A finished playlist of the whole media. */
    static String vodPlaylist(long lengthMs) {
        long count = Math.max(1, (lengthMs + SEGMENT_SECONDS * 1000L - 1) / (SEGMENT_SECONDS * 1000L));
        StringBuilder sb = header(0).append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (long i = 0; i < count; i++) {
            double secs = i + 1 < count ? SEGMENT_SECONDS : (lengthMs - i * SEGMENT_SECONDS * 1000L) / 1000.0;
            sb.append(String.format(java.util.Locale.ROOT, "#EXTINF:%.3f,\n%d.ts\n", secs > 0 ? secs : SEGMENT_SECONDS, i));
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    /** A live window: the last segments before now, numbered by wall-clock time. */
    static String livePlaylist(long nowMs) {
        long last = nowMs / (SEGMENT_SECONDS * 1000L) - 1;
        StringBuilder sb = header(last - LIVE_WINDOW + 1);
        for (long i = last - LIVE_WINDOW + 1; i <= last; i++) sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".000,\n").append(i).append(".ts\n");
        return sb.toString();
    }

    private static StringBuilder header(long sequence) {
        return new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS)
                .append("\n#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
    }

    /** Segment number n: PAT, PMT and one PES with the silent frames of that time span. */
    static byte[] segment(long n) {
        long firstFrame = frameAt(n * SEGMENT_SECONDS), endFrame = frameAt((n + 1) * SEGMENT_SECONDS);
        long pts = (firstFrame * SAMPLES_PER_FRAME * 90000L / RATE) & 0x1FFFFFFFFL;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        packets(out, 0, section(0x00, new byte[]{0x00, 0x01, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID}, 1), -1);
        packets(out, PMT_PID, section(0x02, new byte[]{(byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0x00,
                0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0x00}, 1), -1);
        ByteArrayOutputStream es = new ByteArrayOutputStream();
        for (long f = firstFrame; f < endFrame; f++) es.write(SILENT_FRAME, 0, SILENT_FRAME.length);
        byte[] payload = es.toByteArray();
        int pesLength = 3 + 5 + payload.length;
        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        pes.write(new byte[]{0, 0, 1, (byte) 0xC0, (byte) (pesLength >> 8), (byte) pesLength, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22), (byte) ((pts >> 14) & 0xFE | 1), (byte) (pts >> 7), (byte) ((pts << 1) & 0xFE | 1)}, 0, 14);
        pes.write(payload, 0, payload.length);
        packets(out, AUDIO_PID, pes.toByteArray(), pts);
        return out.toByteArray();
    }

    private static long frameAt(long seconds) { return (seconds * RATE + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME; }

    /** A PSI section (PAT: table 0, PMT: table 2) with id, the body after last_section_number, and the CRC; after a zero pointer field. */
    private static byte[] section(int tableId, byte[] body, int id) {
        int length = 5 + body.length + 4;
        byte[] s = new byte[4 + length];
        s[1] = (byte) tableId;
        s[2] = (byte) (0xB0 | length >> 8);
        s[3] = (byte) length;
        s[4] = (byte) (id >> 8); s[5] = (byte) id; s[6] = (byte) 0xC1; s[7] = 0; s[8] = 0;
        System.arraycopy(body, 0, s, 9, body.length);
        int i = 9 + body.length;
        int crc = mpegCrc(s, 1, i - 1);
        s[i] = (byte) (crc >> 24); s[i + 1] = (byte) (crc >> 16); s[i + 2] = (byte) (crc >> 8); s[i + 3] = (byte) crc;
        return s;
    }

    /** Splits data into 188-byte packets of one PID; the first starts the unit and carries the PCR when pcr >= 0. */
    private static void packets(ByteArrayOutputStream out, int pid, byte[] data, long pcr) {
        int pos = 0, cc = 0;
        boolean first = true;
        while (pos < data.length || first) {
            byte[] p = new byte[188];
            java.util.Arrays.fill(p, (byte) 0xFF);
            p[0] = 0x47;
            p[1] = (byte) ((first ? 0x40 : 0) | pid >> 8);
            p[2] = (byte) pid;
            int h = 4;
            int room = 184;
            int adaptation = -1; // adaptation field length, -1 for none
            if (first && pcr >= 0) adaptation = 7;
            int afBytes = adaptation >= 0 ? adaptation + 1 : 0;
            int left = data.length - pos;
            if (left < room - afBytes) adaptation = room - left - 1; // stuff the last packet
            afBytes = adaptation >= 0 ? adaptation + 1 : 0;
            p[3] = (byte) ((adaptation >= 0 ? 0x30 : 0x10) | (cc++ & 0x0F));
            if (adaptation >= 0) {
                p[h] = (byte) adaptation;
                if (adaptation > 0) {
                    boolean withPcr = first && pcr >= 0;
                    p[h + 1] = (byte) (withPcr ? 0x50 : 0x00);
                    if (withPcr) {
                        p[h + 2] = (byte) (pcr >> 25); p[h + 3] = (byte) (pcr >> 17); p[h + 4] = (byte) (pcr >> 9);
                        p[h + 5] = (byte) (pcr >> 1); p[h + 6] = (byte) ((pcr & 1) << 7 | 0x7E); p[h + 7] = 0;
                    }
                }
                h += afBytes;
            }
            int n = Math.min(188 - h, data.length - pos);
            System.arraycopy(data, pos, p, h, n);
            pos += n;
            out.write(p, 0, 188);
            first = false;
        }
    }

    private static int mpegCrc(byte[] b, int off, int len) {
        int crc = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }

    /** A small PNG of one colour, the colour taken from the name. */
    static byte[] png(String name) {
        int w = 64, h = 36, rgb = name.hashCode() & 0x7F7F7F | 0x303030;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * (1 + w * 3) + 1 + x * 3;
                raw[i] = (byte) (rgb >> 16); raw[i + 1] = (byte) (rgb >> 8); raw[i + 2] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length}, 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
    }
}
