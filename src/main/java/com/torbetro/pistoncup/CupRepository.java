/*
 * Loads NASCAR JSON feeds over HTTP and caches each one as a file in the app's "cup-data" folder.
 * get is the single entry point. It checks that the path is allowed and returns the saved copy
 * while it is within its time-to-live. Otherwise it downloads the feed, checks it and stores it
 * atomically under a "data" key. If the download fails it falls back to the saved copy. season,
 * calendar, results and latestTiming each call get with their own time-to-live and pass the "data"
 * payload to the CupData parsers. cached builds a season from disk alone. Because get is
 * synchronized, calls on one instance run one at a time.
 */
package com.torbetro.pistoncup;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CupRepository {
    /**
     * stale marks a copy read from disk that was not fresh enough. savedAt is the file's modified
     * time, or the download time for a new fetch.
     */
    static final class Response { final JSONObject json; final boolean stale; final long savedAt; Response(JSONObject json, boolean stale, long savedAt) { this.json = json; this.stale = stale; this.savedAt = savedAt; } }

    private final File directory;
    CupRepository(Context context) { directory = new File(context.getFilesDir(), "cup-data"); directory.mkdirs(); }

    /**
     * Every character outside letters, digits, "_", "." and "-" becomes "_", and ".json" is
     * appended. For example, "live/feeds/live-feed.json" is stored as
     * "live_feeds_live-feed.json.json".
     */
    private File file(String path) { return new File(directory, path.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json"); }
    /**
     * Any failure to read or parse the file returns null, which callers treat as no cache. A copy
     * that does load is marked stale at first.
     */
    private Response saved(String path) { File value = file(path); try { return new Response(new JSONObject(new String(Files.readAllBytes(value.toPath()), StandardCharsets.UTF_8)), true, value.lastModified()); } catch (Exception ignored) { return null; } }
    /**
     * A copy newer than ttl is returned as fresh. With refresh set, the window is 30 s instead.
     * Redirects are not followed and any status other than 200 fails. Bodies over 8,000,000 bytes
     * are rejected. Wrapping the body under "data" lets both arrays and objects be stored, while
     * any other value is rejected. A failed disk write is ignored and the download is still
     * returned. After any error the stale copy is returned if one exists; otherwise the error is
     * thrown.
     */
    synchronized Response get(String path, long ttl, boolean refresh) throws Exception { if (!path.matches("(?:cacher/[0-9]{4}/1/[A-Za-z0-9_./-]+|live/feeds/live-feed.json)") || path.contains("..")) throw new IOException("Unsupported NASCAR data path"); Response cached = saved(path); long now = System.currentTimeMillis(); if (cached != null && now - cached.savedAt < (refresh ? 30_000 : ttl)) return new Response(cached.json, false, cached.savedAt); HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("pistoncup.nascar", "https://cf.nascar.com/") + path).openConnection(); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("User-Agent", "Piston-Cup/0.1.1"); try { int code = connection.getResponseCode(); if (code != 200) throw new IOException("NASCAR data is unavailable (HTTP " + code + "). Pull down to retry."); ByteArrayOutputStream bytes = new ByteArrayOutputStream(); try (InputStream input = connection.getInputStream()) { byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) { bytes.write(buffer, 0, count); if (bytes.size() > 8_000_000) throw new IOException("NASCAR response is too large"); } } JSONObject wrapped = new JSONObject().put("data", new JSONTokener(bytes.toString("UTF-8")).nextValue()); Object data = wrapped.get("data"); if (!(data instanceof JSONObject) && !(data instanceof JSONArray)) throw new IOException("Invalid NASCAR feed"); AtomicFile atomicFile = new AtomicFile(file(path)); FileOutputStream output = null; try { output = atomicFile.startWrite(); output.write(wrapped.toString().getBytes(StandardCharsets.UTF_8)); atomicFile.finishWrite(output); } catch (Exception ignored) { if (output != null) atomicFile.failWrite(output); } return new Response(wrapped, false, now); } catch (Exception e) { if (cached == null) throw e; return cached; } finally { connection.disconnect(); } }

    private String schedule(int season) { return "cacher/" + season + "/1/race_list_basic.json"; }
    private String points(int season) { return "cacher/" + season + "/1/racinginsights-points-feed.json"; }
    private String manufacturers(int season) { return "cacher/" + season + "/1/final/1-manufacturer-points.json"; }
    /**
     * Builds a season from disk only, with no network. It returns null when the schedule file is
     * missing or unreadable. Missing points or manufacturer files reach assemble as null.
     */
    CupData.Season cached(int season) { try { Response races = saved(schedule(season)); return races == null ? null : assemble(season, races, saved(points(season)), saved(manufacturers(season))); } catch (Exception ignored) { return null; } }
    /**
     * Only a schedule failure is thrown. Failures for driver or manufacturer points are swallowed,
     * so the season still loads and assemble sets the notice. The schedule lives for six hours and
     * the points feeds for ten minutes.
     */
    CupData.Season season(int season, boolean refresh) throws Exception { Response races = get(schedule(season), 6 * 60 * 60_000L, refresh); Response drivers = null, manufacturers = null; try { drivers = get(points(season), 10 * 60_000L, refresh); } catch (Exception ignored) {} try { manufacturers = get(manufacturers(season), 10 * 60_000L, refresh); } catch (Exception ignored) {} return assemble(season, races, drivers, manufacturers); }
    /**
     * Races from another season are dropped. The result is stale if any part is stale, and savedAt
     * is the oldest part's time. getJSONArray throws if a feed's "data" is an object rather than
     * an array.
     */
    private CupData.Season assemble(int season, Response races, Response drivers, Response manufacturers) throws Exception { CupData.Season value = new CupData.Season(); value.year = season; value.races = CupData.races(races.json.getJSONArray("data")); value.races.removeIf(race -> race.season != season); value.savedAt = races.savedAt; value.stale = races.stale; if (drivers != null) { value.drivers = CupData.drivers(drivers.json.getJSONArray("data")); value.stale |= drivers.stale; value.savedAt = Math.min(value.savedAt, drivers.savedAt); } if (manufacturers != null) { value.teams = CupData.manufacturers(manufacturers.json.getJSONArray("data")); value.stale |= manufacturers.stale; value.savedAt = Math.min(value.savedAt, manufacturers.savedAt); } value.notice = drivers == null || manufacturers == null ? "Some official championship data is currently unavailable." : ""; return value; }
    /**
     * This call never forces a refresh, so it reuses the cached schedule for up to six hours.
     */
    List<CupData.Race> calendar(int season) throws Exception { List<CupData.Race> races = CupData.races(get(schedule(season), 6 * 60 * 60_000L, false).json.getJSONArray("data")); races.removeIf(item -> item.season != season); return races; }
    /**
     * Each race's weekend feed is cached separately by season and race id for ten minutes, and its
     * "data" must be an object.
     */
    JSONArray results(CupData.Race race, String kind, boolean refresh) throws Exception { return CupData.results(get("cacher/" + race.season + "/1/" + race.id + "/weekend-feed.json", 10 * 60_000L, refresh).json.getJSONObject("data"), race, kind); }
    /**
     * The data object is copied by re-parsing its text, so adding "_cached" and "_retrieved" does
     * not alter the JSON held in the returned Response.
     */
    JSONObject latestTiming(boolean refresh) throws Exception { Response response = get("live/feeds/live-feed.json", 15_000L, refresh); JSONObject value = new JSONObject(response.json.getJSONObject("data").toString()); return value.put("_cached", response.stale).put("_retrieved", response.savedAt); }
}
