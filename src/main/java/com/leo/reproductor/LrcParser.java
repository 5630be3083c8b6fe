/*
 * Turns LRC lyric text into a time-sorted list of lines and finds the line to show at a playback
 * position. parse builds the list that lineAt then scans, so lineAt expects sorted input.
 */
package com.leo.reproductor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LrcParser {
    private static final Pattern TIMESTAMP =
            Pattern.compile("\\[(\\d{1,2}):(\\d{2})(?:\\.(\\d{1,3}))?]");

    private LrcParser() {
    }

    static List<Line> parse(String raw) {
        ArrayList<Line> lines = new ArrayList<>();
        if (raw == null || raw.trim().isEmpty()) return lines;
        for (String source : raw.replace("\r", "").split("\n")) {
            Matcher matcher = TIMESTAMP.matcher(source);
            ArrayList<Long> times = new ArrayList<>();
            int textStart = 0;
            while (matcher.find()) {
                long minutes = Long.parseLong(matcher.group(1));
                long seconds = Long.parseLong(matcher.group(2));
                String fraction = matcher.group(3);
                long millis = fraction == null ? 0
                        : Long.parseLong(String.format(Locale.US, "%-3s", fraction)
                        .replace(' ', '0').substring(0, 3));
                times.add(minutes * 60_000L + seconds * 1_000L + millis);
                textStart = matcher.end();
            }
            // Text is whatever follows the last tag, so a line with several tags yields one entry
            // per time with the same text, and lines that hold only tags are dropped.
            String text = source.substring(Math.min(textStart, source.length())).trim();
            if (text.isEmpty()) continue;
            for (long time : times) lines.add(new Line(time, text));
        }
        lines.sort(Comparator.comparingLong(line -> line.timeMs));
        return lines;
    }

    /**
     * Returns the text of the last line whose time is at or before position, or an empty string
     * before the first line or for an empty list.
     */
    static String lineAt(List<Line> lines, long position) {
        String current = "";
        for (Line line : lines) {
            if (line.timeMs > position) break;
            current = line.text;
        }
        return current;
    }

    static final class Line {
        final long timeMs;
        final String text;

        Line(long timeMs, String text) {
            this.timeMs = timeMs;
            this.text = text;
        }
    }
}
