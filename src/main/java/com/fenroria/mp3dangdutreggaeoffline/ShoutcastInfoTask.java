package com.fenroria.mp3dangdutreggaeoffline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast status page /7.html of a live stream (its uri is the one parameter) and
 * reads its seven comma-separated fields: current listeners, status, peak, max, unique listeners,
 * bitrate and song title. The callback gets the result and whether the page was read; a failed
 * request or a page of another form gives PlaylistResult.empty() and not good.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, PlaylistResult> {
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
                                                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private final Callback callback;

    ShoutcastInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistResult doInBackground(String... uris) {
        try {
            // Only the stream's scheme, host and port are kept: "http://host:8000/;stream.mp3"
            // gives "http://host:8000/7.html".
            URL url = new URL(new URL(uris[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // SHOUTcast v1 serves 7.html only to browsers; other agents get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            StringBuilder page = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return parse(page.toString());
        } catch (IOException e) {
            return PlaylistResult.empty();
        }
    }

    /**
     * Example: "<html><body>3,1,10,32,2,128,Artist - Song, live</body></html>". The title is the
     * rest of the line, commas included.
     */
    private static PlaylistResult parse(String page) {
        Matcher matcher = BODY.matcher(page);
        if (! matcher.find()) {
            return PlaylistResult.empty();
        }
        String[] fields = matcher.group(1).split(",", 7);
        if (fields.length < 7) {
            return PlaylistResult.empty();
        }
        try {
            return new PlaylistResult(Integer.parseInt(fields[0].trim()),
                                      Integer.parseInt(fields[1].trim()),
                                      Integer.parseInt(fields[2].trim()),
                                      Integer.parseInt(fields[3].trim()),
                                      Integer.parseInt(fields[4].trim()),
                                      Integer.parseInt(fields[5].trim()),
                                      fields[6].trim());
        } catch (NumberFormatException e) {
            return PlaylistResult.empty();
        }
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        callback.onFetch(result, result != PlaylistResult.empty());
    }
}
