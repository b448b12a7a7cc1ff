/*
 * Keeps a local cache of captured live-stream segments, called topic updates here, and decides
 * which to capture and which to play next. CanDownload gates new captures by disk use, network
 * quality and per-genre share. Each instance then stages one audio ID, receives its audio JSON
 * through onAudioIDResult, schedules a timed capture thread, and on completion converts the file
 * to WAV, measures its volume, stores the entry and reports through IDownloaderCallback. The
 * current, archived and user playlist lists are kept as JSON strings in LocalModel and are
 * rewritten whole on each change. Static state (the staged IDs, the running threads keyed by audio
 * ID, the genres and their load shares) is shared by every instance and helper, and Initialize
 * chooses the cache directory that every path uses.
 */
package com.miravo.library.utility;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.miravo.library.Iadapter.IAudioIDModelCallback;
import com.miravo.library.LocalModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance follows one topic update from staging to capture, while the static members hold
 * the cache-wide state that CanDownload, GetNext and Housekeeping consult.
 */
public class StreamTopicDownloader implements IAudioIDModelCallback {

    /**
     * Returns true only when the audio ID is not on disk, not staged and not capturing, and the
     * slot count still allows another capture; any exception yields false. When the capture is
     * refused but the file already exists and the ID is a favorite, the favorite's JSON is
     * re-cached as an available entry instead.
     */
    public static boolean CanDownload(TopicUpdate topicUpdate, boolean streamingMusic) {

        boolean result = false;

        try {

            long totalBytes = 0;
            double concurrentMax = 0.0;
            int finalConcurrentMax = 0;

            {

                // availability
                //
                result = !GetFile(topicUpdate.mAudioId).exists() && !StagedAudioIds.contains(topicUpdate.mAudioId) && !Threads.containsKey(topicUpdate.mAudioId);
                // The slot fraction starts from the disk use of non-archived, non-favorite files
                // against MAX_DOWNLOAD_BYTES. Under 60% (120 MB) gives 1.0, under 90% (180 MB)
                // gives 0.75, under 100% gives 0.5, and anything above gives 0.
                if (result) {
                    totalBytes = GetTotalBytesUsed();
                    if (totalBytes < MAX_DOWNLOAD_BYTES) {
                        if (totalBytes < MAX_DOWNLOAD_BYTES * 0.6)
                            concurrentMax = 1.0;
                        else if (totalBytes < MAX_DOWNLOAD_BYTES * 0.9)
                            concurrentMax = 0.75;
                        else
                            concurrentMax = 0.5;
                    } else
                        concurrentMax = 0.0;
                    // Network quality then lowers the fraction, by more when live music is
                    // streaming, and a status not matched here leaves it as it is. valueOf throws
                    // for an unknown name, and the outer catch turns that into false.
                    switch (NetworkStatus.valueOf(LocalModel.getNetworkStatus())) {
                        case POOR:
                            concurrentMax = 0.0;
                            break;
                        case AVERAGE:
                            concurrentMax = Math.max(0.0, concurrentMax - (streamingMusic ? 0.75 : 0.5));
                            break;
                        case GOOD:
                            concurrentMax = Math.max(0.0, concurrentMax - (streamingMusic ? 0.5 : 0.25));
                            break;
                    }
                    // Worked example: 50 MB used on a GOOD network while not streaming gives 1.0 -
                    // 0.25 = 0.75, so (int)(4 * 0.75) = 3 slots; while streaming it gives 0.5 and
                    // 2 slots. Because of truncation, any fraction below 0.25 yields zero slots.
                    finalConcurrentMax = (int) (MAX_CONCURRENT_DOWNLOADS * concurrentMax);
                    // Staged and capturing IDs both count against the slots, so a capture that is
                    // scheduled but not yet started already reserves a slot.
                    result = StagedAudioIds.size() + Threads.size() < finalConcurrentMax;
                }

                // throttle by genre load
                //
                try {
                    // Genre throttling applies only when exactly one slot remains and
                    // CacheDistribution has published a distribution; a genre that is absent from
                    // the map is never throttled.
                    if (result && finalConcurrentMax - (StagedAudioIds.size() + Threads.size()) == 1 && GenreLoadDistribution != null) {
                        Integer percent = GenreLoadDistribution.get(topicUpdate.mValue);
                        if (percent != null) {
                            // The first other genre with a smaller share triggers the test and
                            // ends the loop, and the topic is refused if its own genre's share
                            // exceeds the even share of 100 / genre count. Example: with three
                            // genres the even share is 33, so a genre at 50% is refused when
                            // another sits at 20%, while a genre at 30% passes.
                            for (String value : GenreLoadDistribution.keySet()) {
                                if (!value.equals(topicUpdate.mValue) && percent > GenreLoadDistribution.get(value)) {
                                    int avgPercent = (int)(100F / GenreLoadDistribution.size());
                                    result = percent <= avgPercent;
                                    if (!result)
                                        Log(String.format(Locale.US, "THROTTLED   [%s] (%s)%s, %d%% > %d%%", topicUpdate.mAudioId, LocalModel.GetGenreLabel(topicUpdate.mValue), topicUpdate.mCommercialFree ? "*" : "", percent, avgPercent));
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            // The size text divides by 1E6, 1E5 or 1E4 depending on magnitude, and it only feeds
            // the log message.
            if (result)
                Log(String.format(Locale.US, "DOWNLOAD    (%s of %s) Max %d (%d%%), Live Streaming: %s",
                        String.format(Locale.US, "%d %s", totalBytes > 999999L ? totalBytes / (long)1E6 : totalBytes > 99999L ? totalBytes / (long)1E5 : totalBytes / (long)1E4, totalBytes > 999999L ? "MB" : totalBytes > 99999L ? "KB" : "K"),
                        String.format(Locale.US, "%d %s", MAX_DOWNLOAD_BYTES > 999999 ? MAX_DOWNLOAD_BYTES / (int)1E6 : MAX_DOWNLOAD_BYTES / (int)1E5, MAX_DOWNLOAD_BYTES > 999999 ? "MB" : "KB"),
                        finalConcurrentMax, (int)(concurrentMax * 100.0), General.getTitleCaseText(String.valueOf(streamingMusic))));
            else if (GetFile(topicUpdate.mAudioId).exists()) {
                // A refused topic whose file already exists is recorded as available only if it is
                // a favorite; it then uses the favorite's stored audio JSON and no power levels.
                JSONObject audio = Favorite(topicUpdate.mAudioId);
                if (audio != null) {
                    topicUpdate.mAudio = audio;
                    topicUpdate.mDownloaded = true;
                    Cache(topicUpdate, null);
                }
            }
        } catch (Exception e) {}

        return result;
    }

    /**
     * Cancels a capture at either stage. Removing the ID from the staged list makes the delayed
     * start in download skip it, and interrupting a running thread makes its read loop stop unless
     * the loop is already in the trailing padding. The entry in Threads is removed by the thread's
     * own exit path, not here.
     */
    public static void Stop(String audioId) {
        try {
            StagedAudioIds.remove(audioId);
            Thread thread = Threads.get(audioId);
            if (thread != null)
                thread.interrupt();
        } catch (Exception e) {}
    }

    /**
     * Stop does not remove anything from Threads, so iterating its key set while calling Stop
     * leaves the iterated set unchanged.
     */
    public static void StopAll() {
        try {
            StagedAudioIds.clear();
            if (Threads != null) {
                Set<String> keys = Threads.keySet();
                for (String audioId : keys)
                    Stop(audioId);
            }
        } catch (Exception e) {}
    }

    private static boolean Delete(String audioId) {
        return Delete(audioId, null, false);
    }

    private static boolean Delete(String audioId, String format) {
        return Delete(audioId, format, false);
    }

    private static boolean Delete(String audioId, boolean archived) {
        return Delete(audioId, null, archived);
    }

    /**
     * When no format is given and the entry is not archived, any capture of it is stopped before
     * the whole-audio file is deleted. With a format, only the file audioId.format is removed (as
     * done for the temporary WAV) and the stored lists are left alone. Without a format, the entry
     * is removed from the current or archived list even when the file deletion fails.
     */
    private static boolean Delete(String audioId, String format, boolean archived) {

        boolean result = false;

        try {
            if (format == null && !archived)
                Stop(audioId);
            // Example: audio ID "x" with format "wav" gives the file name "x.wav"; with no format,
            // the file is named by the audio ID alone.
            String filename = String.format(Locale.US, "%s%s", audioId, format != null ? String.format(Locale.US, ".%s", format) : "");
            result = GetFile(filename).delete();
            if (result)
                Log(String.format(Locale.US, "DELETED     [%s]:%s Archived: %s", audioId, format != null ? String.format(" %s,", format) : "", General.getTitleCaseText(String.valueOf(archived))));
            if (format == null)
                Clear(audioId, archived);
        } catch (Exception e) {}

        return result;
    }

    /**
     * Stops all captures, then one second later removes the whole cache directory and resets the
     * current, archived and user lists. The delay gives interrupted threads time to reach their
     * exit path; new Handler() needs a Looper on the calling thread.
     */
    public static void DeleteAll() {
        try {
            StopAll();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    File cacheDir = GetAudioCacheDirectory();
                    if (cacheDir != null && cacheDir.isDirectory()) {
                        General.deleteDirectory(cacheDir);
                        ClearAll();
                    }
                    Log("EMPTY");
                }
            }, 1000);
        } catch (Exception e) {}
    }

    /**
     * All cached audio is named by its audio ID and sits directly under the cache directory that
     * UsePrivateCache selects.
     */
    public static File GetFile(String filename) {
        return new File(GetAudioCacheDirectory(), filename);
    }

    private static long GetTotalBytesUsed() {
        return GetTotalBytesUsed(false);
    }

    private static long GetTotalArchivedBytesUsed() {
        return GetTotalBytesUsed(true);
    }

    /**
     * Sums file sizes in the cache directory, skipping directories and names that end in the WAV
     * format string. With archivedOnly it counts archived non-favorite files; otherwise it counts
     * files that are neither archived nor favorites, which covers current entries and any
     * untracked files. Favorites therefore never count against either limit. A parse error or
     * failure returns the sum reached so far.
     */
    private static long GetTotalBytesUsed(boolean archivedOnly) {

        long result = 0;

        try {

            File cacheDir = GetAudioCacheDirectory();
            if (cacheDir != null && cacheDir.isDirectory()) {

                List<String> favoriteIndex = FavoriteIndex();
                List<String> archiveIndex = ArchiveIndex(true);

                String[] files = cacheDir.list();

                for (String path : files) {
                    File file = new File(cacheDir, path);
                    if (file.isFile() && !file.getAbsolutePath().endsWith(AudioFormat.WAV.getFormat())) {
                        if (archivedOnly) {
                            if (archiveIndex.contains(path))
                                result += file.length();
                        } else {
                            if (!archiveIndex.contains(path) && !favoriteIndex.contains(path))
                                result += file.length();
                        }
                    }
                }
            }
        } catch (Exception e) {}

        return result;
    }

    /**
     * The directory depends on UsePrivateCache, which Initialize sets; calls made before
     * Initialize use the shared directory.
     */
    private static File GetAudioCacheDirectory() {
        return UsePrivateCache ? LocalModel.getPrivateAudioCacheDirectory(LocalModel.getContext()) : LocalModel.getSharedAudioCacheDirectory(LocalModel.getContext());
    }

    /**
     * Returns the user playlist as a JSON array, or an empty array when none is stored or the
     * stored value fails to parse.
     */
    private static JSONArray GetUserUpdates() {
        JSONArray topicUserUpdatesArray = new JSONArray();
        try {
            String topicUserUpdates = LocalModel.getUserPlaylist();
            if (topicUserUpdates != null)
                topicUserUpdatesArray = new JSONArray(topicUserUpdates);
        } catch (Exception e) {}
        return topicUserUpdatesArray;
    }

    /**
     * Collects the audio_id of each user playlist entry. An entry without audio_id throws, which
     * ends the collection and keeps the IDs gathered so far.
     */
    private static List<String> UserUpdatesIndex() {

        List<String> userUpdateIndex = new ArrayList<>();

        try {
            JSONArray topicUserUpdatesArray = GetUserUpdates();
            for (int ndx = 0; ndx < topicUserUpdatesArray.length(); ndx++) {
                JSONObject topicUpdateJSON = topicUserUpdatesArray.getJSONObject(ndx);
                if (topicUpdateJSON != null)
                    userUpdateIndex.add(topicUpdateJSON.getString("audio_id"));
            }
        } catch (Exception e) {}

        return userUpdateIndex;
    }

    private static JSONArray GetUpdates() {
        return GetUpdates(false);
    }

    private static JSONArray GetArchivedUpdates() {
        return GetUpdates(true);
    }

    /**
     * Reads the archived or current topic update list from LocalModel. A missing or unparsable
     * value gives an empty array, so callers can iterate and append without null checks.
     */
    private static JSONArray GetUpdates(boolean archived) {
        JSONArray topicUpdatesArray = new JSONArray();
        try {
            String topicUpdates = null;
            if (archived)
                topicUpdates = LocalModel.getArchivedStreamTopicUpdates();
            else
                topicUpdates = LocalModel.getStreamTopicUpdates();
            if (topicUpdates != null)
                topicUpdatesArray = new JSONArray(topicUpdates);
        } catch (Exception e) {}
        return topicUpdatesArray;
    }

    /**
     * Moves a topic update into the archive. Any current or archived entry for the ID is removed
     * first so the update appears only once, then it is appended to the end of the archived list
     * and pruning is scheduled. The audio file itself stays where it is.
     */
    public static void Archive(TopicUpdate topicUpdate) {
        try {
            Clear(topicUpdate.mAudioId);
            ClearArchived(topicUpdate.mAudioId);
            LocalModel.setArchivedStreamTopicUpdates(GetArchivedUpdates().put(topicUpdate.toJSON()).toString());
            PruneArchive();
        } catch (Exception e) {}
    }

    /**
     * Returns archived audio IDs in stored order, with the oldest appended first. With
     * sansFavorites, favorites are left out, so size accounting and pruning never touch them.
     */
    private static List<String> ArchiveIndex(boolean sansFavorites) {

        List<String> archiveIndex = new ArrayList<>();

        try {
            List<String> favoriteIndex = FavoriteIndex();
            JSONArray topicUpdatesArray = GetArchivedUpdates();
            for (int ndx = 0; ndx < topicUpdatesArray.length(); ndx++) {
                JSONObject topicUpdateJSON = topicUpdatesArray.getJSONObject(ndx);
                if (topicUpdateJSON != null) {
                    String audioId = topicUpdateJSON.getString("audio_id");
                    if (!sansFavorites || !favoriteIndex.contains(audioId))
                        archiveIndex.add(audioId);
                }
            }
        } catch (Exception e) {}

        return archiveIndex;
    }

    /**
     * The prune runs from the calling thread's Looper after the current work finishes, not inline.
     */
    private static void PruneArchive() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                long lastTotalBytes = -1;
                try {
                    long totalBytes = GetTotalArchivedBytesUsed();
                    Log(String.format(Locale.US, "ARCHIVED    (%s of %s)", String.format(Locale.US, "%d %s", totalBytes > 999999L ? totalBytes / (long)1E6 : totalBytes > 99999L ? totalBytes / (long)1E5 : totalBytes / (long)1E4, totalBytes > 999999L ? "MB" : totalBytes > 99999L ? "KB" : "K"),
                            String.format(Locale.US, "%d %s", MAX_ARCHIVE_BYTES > 999999 ? MAX_ARCHIVE_BYTES / (int)1E6 : MAX_ARCHIVE_BYTES / (int)1E5, MAX_ARCHIVE_BYTES > 999999 ? "MB" : "KB")));
                    // delete one archived file per pass until under the limit or nothing more can be freed
                    while (totalBytes > MAX_ARCHIVE_BYTES && lastTotalBytes != totalBytes) {
                        // Recording the last total ends the loop when a pass frees nothing, for
                        // instance when every remaining deletion fails.
                        lastTotalBytes = totalBytes;
                        // Each pass deletes the oldest archived non-favorite whose file can be
                        // removed. Delete with archived set to true also drops that file's
                        // archived entry but does not stop any capture. Example: 320 MB archived
                        // against the 300 MB limit deletes the oldest file, measures again, and
                        // repeats while the total is still above the limit.
                        List<String> archiveIndex = ArchiveIndex(true);
                        for (int ndx = 0; ndx < archiveIndex.size(); ndx++)
                            if (Delete(archiveIndex.get(ndx), true))
                                break;
                        totalBytes = GetTotalArchivedBytesUsed();
                    }
                } catch (Exception e) {}
            }
        });
    }

    public static void Clear(String audioId) {
        Clear(audioId, false);
    }

    private static void ClearArchived(String audioId) {
        Clear(audioId, true);
    }

    /**
     * Rebuilds the chosen list without any entry whose audio_id matches, so duplicates are removed
     * together. An entry without audio_id throws, and the catch then leaves the stored list
     * unchanged.
     */
    private static void Clear(String audioId, boolean archived) {
        try {
            JSONArray newTopicUpdatessArray = new JSONArray();
            JSONArray topicUpdatesArray = GetUpdates(archived);
            for (int ndx = 0; ndx < topicUpdatesArray.length(); ndx++) {
                JSONObject topicUpdateJSON = topicUpdatesArray.getJSONObject(ndx);
                if (topicUpdateJSON != null && !audioId.equals(topicUpdateJSON.getString("audio_id")))
                    newTopicUpdatessArray.put(topicUpdateJSON);
            }
            if (archived)
                LocalModel.setArchivedStreamTopicUpdates(newTopicUpdatessArray.toString());
            else
                LocalModel.setStreamTopicUpdates(newTopicUpdatessArray.toString());
        } catch (Exception e) {}
    }

    /**
     * Applies the same filtering as Clear to the user playlist.
     */
    private static void ClearUser(String audioId) {
        try {
            JSONArray newTopicUserUpdatessArray = new JSONArray();
            JSONArray topicUserUpdatesArray = GetUserUpdates();
            for (int ndx = 0; ndx < topicUserUpdatesArray.length(); ndx++) {
                JSONObject topicUserUpdateJSON = topicUserUpdatesArray.getJSONObject(ndx);
                if (topicUserUpdateJSON != null && !audioId.equals(topicUserUpdateJSON.getString("audio_id")))
                    newTopicUserUpdatessArray.put(topicUserUpdateJSON);
            }
            LocalModel.setUserPlaylist(newTopicUserUpdatessArray.toString());
        } catch (Exception e) {}
    }

    /**
     * Resets all three stored lists to empty arrays; favorites and the next and current pointers
     * are left alone.
     */
    private static void ClearAll() {
        LocalModel.setStreamTopicUpdates(new JSONArray().toString());
        LocalModel.setArchivedStreamTopicUpdates(new JSONArray().toString());
        LocalModel.setUserPlaylist(new JSONArray().toString());
    }

    /**
     * Keeps only archived entries that are favorites or are queued in the user playlist. The
     * others are dropped from the list, and their files are left for Housekeeping to delete.
     */
    private static void ClearAllArchived() {
        try {
            JSONArray newTopicUpdatessArray = new JSONArray();
            List<String> favoriteIndex = FavoriteIndex();
            List<String> userUpdatesIndex = UserUpdatesIndex();
            JSONArray topicUpdatesArray = GetArchivedUpdates();
            for (int ndx = 0; ndx < topicUpdatesArray.length(); ndx++) {
                JSONObject topicUpdateJSON = topicUpdatesArray.getJSONObject(ndx);
                if (topicUpdateJSON != null) {
                    String audioId = topicUpdateJSON.getString("audio_id");
                    if (favoriteIndex.contains(audioId) || userUpdatesIndex.contains(audioId))
                        newTopicUpdatessArray.put(topicUpdateJSON);
                }
            }
            LocalModel.setArchivedStreamTopicUpdates(newTopicUpdatessArray.toString());
        } catch (Exception e) {}
    }

    private static void DumpCachePlaylist() {
    }

    /**
     * Returns the first favorite song JSON whose audio_id equals the given ID, or null when there
     * is none or the stored favorites fail to parse.
     */
    private static JSONObject Favorite(String audioId) {

        JSONObject result = null;

        try {

            String favoriteSongs = LocalModel.getFavoriteSongs();
            if (favoriteSongs != null) {

                JSONArray favoriteSongsArray = new JSONArray(favoriteSongs);
                for (int ndx = 0; ndx < favoriteSongsArray.length(); ndx++) {
                    JSONObject favoriteSong = favoriteSongsArray.getJSONObject(ndx);
                    String favoriteAudioID = General.getText(favoriteSong, "audio_id");
                    if (favoriteAudioID.equals(audioId)) {
                        result = favoriteSong;
                        break;
                    }
                }
            }
        } catch (Exception e) {}

        return result;
    }

    /**
     * Returns the audio IDs of all favorite songs in stored order, or an empty list when none are
     * stored.
     */
    public static List<String> FavoriteIndex() {

        List<String> result = new ArrayList<>();

        try {

            String favoriteSongs = LocalModel.getFavoriteSongs();
            if (favoriteSongs != null) {
                JSONArray favoriteSongsArray = new JSONArray(favoriteSongs);
                for (int ndx = 0; ndx < favoriteSongsArray.length(); ndx++)
                    result.add(General.getText(favoriteSongsArray.getJSONObject(ndx), "audio_id"));
            }
        } catch (Exception e) {}

        return result;
    }

    /**
     * Replaces the genre filter with a comma-separated string. Every call stops all captures and
     * discards the distribution until the next sort computes it again. An empty or null string
     * removes all cached audio and lists. Otherwise, each current entry whose genre is not listed
     * is deleted along with its file and removed from the user playlist; archived entries are not
     * filtered by genre.
     */
    public static void SetGenres(String genres) {
        try {

            StopAll();
            GenreLoadDistribution = null;

            if (TextUtils.isEmpty(genres)) {
                Genres = null;
                DeleteAll();
            } else {

                // Values are split on commas as they are, without trimming, so "a, b" yields " b"
                // as a genre.
                Genres = genres.split(",");

                JSONArray topicUpdatesArray = GetUpdates();
                for (int ndx = 0; ndx < topicUpdatesArray.length(); ndx++) {
                    JSONObject topicUpdateJSON = topicUpdatesArray.getJSONObject(ndx);
                    String audioId = topicUpdateJSON.getString("audio_id");
                    String genre = topicUpdateJSON.getString("value");
                    if (!Arrays.asList(Genres).contains(genre)) {
                        Delete(audioId);
                        ClearUser(audioId);
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Computes each listed genre's share of the stored topics and publishes it one second later on
     * the main thread, replacing GenreLoadDistribution as a whole. The lists are copied first
     * because SortGenres empties the originals right after this call.
     */
    private static void CacheDistribution(final Map<String, List<JSONObject>> genres, final int totalTopics) {

        final Map<String, List<JSONObject>> genresCopy = new HashMap<>();
        for (Map.Entry<String, List<JSONObject>> entry : genres.entrySet())
            genresCopy.put(entry.getKey(), new ArrayList<>(entry.getValue()));

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    StringBuilder temp = new StringBuilder();

                    GenreLoadDistribution = Collections.synchronizedMap(new HashMap<String, Integer>());
                    for (String genre : Genres) {
                        int percent = 0;
                        if (genresCopy.containsKey(genre)) {
                            // totalTopics includes entries of unlisted genres, so the shares can
                            // sum to less than 100. Example: 3 of 8 topics gives (3 / 8) * 100 =
                            // 37.5, which truncates to 37; a listed genre with no topics gets 0.
                            percent = (int)((genresCopy.get(genre).size() / (float) totalTopics) * 100F);
                        }
                        GenreLoadDistribution.put(genre, percent);
                    }
                } catch (Exception e) {}
            }
        }, 1 * 1000);
    }

    /**
     * Records a captured topic as available. It starts an album art download, points feed.file_url
     * at the local file, and fills in peak and average power levels only when the feed lacks them.
     * It then appends the update to the current list, re-sorts it by genre and stores it. Failures
     * are swallowed, and the update is returned in whatever state it reached.
     */
    private static TopicUpdate Cache(TopicUpdate topicUpdate, Audio.PowerLevel powerLevel) {
        try {

            LocalModel.getSharedImageManager().download(General.getText(topicUpdate.mAudio, "album_art_url"), -1, -1, null, null, null);
            topicUpdate.mAudio.put("feed", topicUpdate.mAudio.getJSONObject("feed").put("file_url", String.format("file://%s/%s", GetAudioCacheDirectory(), topicUpdate.mAudioId)));
            if (powerLevel != null) {
                String peakPowerLevel = General.getText(topicUpdate.mAudio.getJSONObject("feed"), "peak_power_level", null);
                if (peakPowerLevel == null && powerLevel.mPeak != null)
                    topicUpdate.mAudio.put("feed", topicUpdate.mAudio.getJSONObject("feed").put("peak_power_level", powerLevel.mPeak));
                String avgPowerLevel = General.getText(topicUpdate.mAudio.getJSONObject("feed"), "average_power_level", null);
                if (avgPowerLevel == null && powerLevel.mAverage != null)
                    topicUpdate.mAudio.put("feed", topicUpdate.mAudio.getJSONObject("feed").put("average_power_level", powerLevel.mAverage));
            }
            LocalModel.setStreamTopicUpdates(SortGenres(GetUpdates().put(topicUpdate.toJSON())).toString());
        } catch (Exception e) {}
        return topicUpdate;
    }

    /**
     * Orders the current list round robin by genre, so consecutive entries alternate genres.
     * Genres are visited in the order of Genres, and entries keep their stored order within a
     * genre. Entries whose genre is not in Genres are left out of the result. On any exception,
     * including Genres being null, the input array is returned unchanged.
     */
    private static JSONArray SortGenres(JSONArray topicUpdatesArray) {
        JSONArray sortedTopicUpdatessArray = new JSONArray();
        try {
            Map<String, List<JSONObject>> genres = new HashMap<>();
            for (int ndx = 0; ndx < topicUpdatesArray.length(); ndx++) {
                JSONObject topicUpdateJSON = topicUpdatesArray.getJSONObject(ndx);
                String genre = topicUpdateJSON.getString("value");
                if (Arrays.asList(Genres).contains(genre)) {
                    List<JSONObject> genreList = genres.get(genre);
                    if (genreList == null)
                        genreList = new ArrayList<>();
                    if (genreList.add(topicUpdateJSON))
                        genres.put(genre, genreList);
                }
            }
            // The distribution is computed from the unsorted input, so it includes entries that
            // the sort then drops.
            CacheDistribution(genres, topicUpdatesArray.length());
            // When no genre was last played, a random listed genre is used as the starting point.
            String lastGenrePlayed = LocalModel.getLastGenrePlayed();
            if (lastGenrePlayed == null)
                lastGenrePlayed = Genres[General.random(0, Genres.length - 1)];
            // Each pass walks Genres in order and takes the head entry of every genre that still
            // has entries. On the first pass, genres are skipped up to and including the last
            // played genre, so the sequence starts with the genre after it. Example: Genres a,b,c,
            // last played b, and two entries each gives c, a, b, c, a, b.
            while (!genres.isEmpty()) {
                for (String genre : Genres) {
                    // A last played genre that is not listed is cleared at the first genre, and
                    // that first genre is then skipped on this pass.
                    if (lastGenrePlayed != null) {
                        if (Arrays.asList(Genres).contains(lastGenrePlayed)) {
                            if (genre.equals(lastGenrePlayed))
                                lastGenrePlayed = null;
                        } else
                            lastGenrePlayed = null;
                    } else if (genres.containsKey(genre)) {
                        List<JSONObject> genreList = genres.get(genre);
                        sortedTopicUpdatessArray.put(genreList.remove(0));
                        if (genreList.isEmpty()) {
                            genres.remove(genre);
                            if (genres.isEmpty())
                                break;
                        } else
                            genres.put(genre, genreList);
                    }
                }
                for (Map.Entry<String, List<JSONObject>> entry : genres.entrySet())
                    if (!Arrays.asList(Genres).contains(entry.getKey()))
                        genres.remove(entry.getKey());
            }
        } catch (Exception e) {
            // Falling back to the unsorted input keeps entries of every genre when sorting fails.
            sortedTopicUpdatessArray = topicUpdatesArray;
        }
        return sortedTopicUpdatessArray;
    }

    /**
     * Finds the first entry with the given audio_id in the archived or current list and returns a
     * new TopicUpdate built from it, or null when there is none.
     */
    public static TopicUpdate Get(String audioId, boolean archive) {
        TopicUpdate result = null;
        try {
            JSONArray topicUpdatesArray = GetUpdates(archive);
            for (int ndx = 0; ndx < topicUpdatesArray.length(); ndx++) {
                JSONObject topicUpdateJSON = topicUpdatesArray.getJSONObject(ndx);
                if (topicUpdateJSON != null && audioId.equals(topicUpdateJSON.getString("audio_id"))) {
                    result = new TopicUpdate(topicUpdateJSON);
                    break;
                }
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Prepares an update for playback now. The native start and end are kept from the first cue,
     * the start is advanced by the song start offset, and the window is moved so that it begins at
     * the current time in seconds.
     */
    private static TopicUpdate CueTopicUpdate(JSONObject topicUpdateJSON) {

        TopicUpdate result = new TopicUpdate(topicUpdateJSON);

        int offset = 0;
        // The setting is a 1-based index in 15-second steps, with "1" as the default, and an index
        // of 1 or lower gives no offset. Example: index 3 skips 30 seconds.
        int index = Integer.valueOf(LocalModel.getSongStartOffset(String.valueOf(1)));
        if (index > 1)
            offset = (index - 1) * 15;

        if (result.mNativeStartTime == null)
            result.mNativeStartTime = result.mStartTime;

        if (result.mNativeEndTime == null)
            result.mNativeEndTime = result.mEndTime;

        // PADDED_SECONDS / 2 is integer division, so it adds 7 seconds. Example: native times 1000
        // to 1200 with a 30-second offset give 200 - 30 + 7 = 177 seconds.
        long duration = Long.valueOf(result.mNativeEndTime) - (Long.valueOf(result.mNativeStartTime) + offset) + PADDED_SECONDS / 2;

        result.mStartTime = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        result.mEndTime = String.valueOf(Long.valueOf(result.mStartTime) + duration);

        return result;
    }

    /**
     * Picks the next playable update in priority order: the primed next update, then the first
     * user playlist entry with a file on disk, then the first current entry with a file on disk. A
     * comfort break skips the first two sources and the logging. Entries found without files are
     * cleared along the way, so this call also prunes stale state.
     */
    public static TopicUpdate GetNext(boolean comfortBreak) {

        TopicUpdate result = null;

        // has been primed
        //
        if (!comfortBreak) {
            try {
                String nextTopicUpdate = LocalModel.getStreamNextTopicUpdate();
                if (nextTopicUpdate != null) {
                    JSONObject topicUpdateJSON = new JSONObject(nextTopicUpdate);
                    String audioId = topicUpdateJSON.getString("audio_id");
                    // A primed update whose file is gone is dropped: its archived entry is removed
                    // and the next-update pointer is cleared.
                    if (GetFile(audioId).exists())
                        result = CueTopicUpdate(topicUpdateJSON);
                    else {
                        ClearArchived(audioId);
                        LocalModel.setStreamNextTopicUpdate(null);
                    }
                }
            } catch (Exception e) {}
        }

        // next user update that is cached
        //
        if (result == null && !comfortBreak) {
            try {
                JSONArray topicUserUpdatesArray = GetUserUpdates();
                for (int ndx = 0; ndx < topicUserUpdatesArray.length(); ndx++) {
                    JSONObject topicUserUpdateJSON = topicUserUpdatesArray.getJSONObject(ndx);
                    String audioId = topicUserUpdateJSON.getString("audio_id");
                    if (GetFile(audioId).exists()) {
                        // User entries are looked up in the archive first and then in the current
                        // list. Each visited user entry is removed from the playlist whether or
                        // not it yields a result.
                        result = Get(audioId, true);
                        if (result == null)
                            result = Get(audioId, false);
                        if (result != null) {
                            result = CueTopicUpdate(result.toJSON());
                            ClearUser(audioId);
                            break;
                        }
                        ClearUser(audioId);
                    } else
                        ClearUser(audioId);
                }
            } catch (Exception e) {}
        }

        // must be cached
        //
        if (result == null) {
            try {
                JSONArray topicUpdatesArray = GetUpdates();
                for (int ndx = 0; ndx < topicUpdatesArray.length(); ndx++) {
                    JSONObject topicUpdateJSON = topicUpdatesArray.getJSONObject(ndx);
                    String audioId = topicUpdateJSON.getString("audio_id");
                    // The current list is in sorted genre order, so the first entry with a file is
                    // returned, and earlier entries without files are removed from the list. The
                    // returned entry itself stays in the list.
                    if (GetFile(audioId).exists()) {
                        result = CueTopicUpdate(topicUpdateJSON);
                        break;
                    } else
                        Clear(audioId);
                }
            } catch (Exception e) {}
        }

        if (!comfortBreak) {
            if (result != null) {
                Log(String.format(Locale.US, "RETURNED    [%s]: %s, (%s)%s, \"%s - %s\"", result.mAudioId, result.mStationCode, LocalModel.GetGenreLabel(result.mValue), result.mCommercialFree ? "*" : "",
                        General.getText(result.mAudio, "song_detail_track_name"), General.getText(result.mAudio, "song_detail_artist_name")));
            } else
                Log("EMPTY");

            DumpCachePlaylist();
        }

        return result;
    }

    /**
     * Archive pruning threshold in bytes (300 MB), compared against the size of archived
     * non-favorite files.
     */
    private static int MAX_ARCHIVE_BYTES = 300000000;

    /**
     * Download budget in bytes (200 MB) for non-archived, non-favorite files; CanDownload scales
     * the slot count by it.
     */
    private static int MAX_DOWNLOAD_BYTES = 200000000;

    /**
     * Upper bound on staged plus capturing IDs, scaled by the fraction that CanDownload computes.
     */
    private static int MAX_CONCURRENT_DOWNLOADS = 4;

    /**
     * Extra seconds recorded past the end time. Half of it is added to the cued duration, and
     * interrupts during its final span are ignored.
     */
    private static int PADDED_SECONDS = 15;
    /**
     * Seconds subtracted from the wait before a capture, so that recording starts slightly before
     * the scheduled start time.
     */
    private static int DELAY_OVERHEAD_SECONDS = 10;

    /**
     * Reports the outcome of one instance's capture on the UI thread: downloaded with optional
     * power levels, or cancelled.
     */
    public interface IDownloaderCallback {
        void onConfirmedTopicDownloaded(TopicUpdate topicUpdate, Audio.PowerLevel powerLevel);
        void onConfirmedTopicDownloadCancelled(TopicUpdate topicUpdate);
    }

    /**
     * Maps each genre to its percentage share of stored topics. It is null until CacheDistribution
     * runs and again after SetGenres resets it.
     */
    private static Map<String, Integer> GenreLoadDistribution;

    private static boolean UsePrivateCache = false;

    /**
     * Listed genres in the order given; null until SetGenres receives a non-empty string.
     */
    private static String[] Genres = null;
    /**
     * Audio IDs whose capture is scheduled but not yet started; removing an ID before its
     * scheduled time cancels the start.
     */
    private static List<String> StagedAudioIds = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Running capture threads keyed by audio ID. An entry that is still present when the thread's
     * completion callback runs marks success.
     */
    private static Map<String, Thread> Threads = Collections.synchronizedMap(new HashMap<String, Thread>());

    private Activity mActivity;
    private TopicUpdate mTopicUpdate;
    private IDownloaderCallback mDownloaderCallback;

    private String mStationCode;
    private String mGenreLabel;
    private boolean mCommercialFree;
    private String mAudioId;

    /**
     * Selects the cache directory, clears the current and next update pointers, and trims the
     * archive to favorites and user playlist entries. It then runs Housekeeping on a new thread,
     * after ten seconds or right away when the activity is finishing. The Handler uses the main
     * Looper, so this can be called from any thread.
     */
    public static void Initialize(boolean usePrivateCache, boolean isFinishing) {
        Log("INITIALIZE");
        UsePrivateCache = usePrivateCache;
        LocalModel.setStreamCurrentTopicUpdate(null);
        LocalModel.setStreamNextTopicUpdate(null);
        ClearAllArchived();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    public void run() {
                        Housekeeping();
                    }
                }).start();
            }
        }, isFinishing ? 0 : 10 * 1000);
    }

    /**
     * The audio ID is staged at construction, so CanDownload counts it from this point on. The
     * capture itself starts only after onAudioIDResult supplies the audio JSON.
     */
    public StreamTopicDownloader(Activity activity, TopicUpdate topicUpdate, IDownloaderCallback downloaderCallback) {

        mActivity = activity;
        mTopicUpdate = topicUpdate;
        mDownloaderCallback = downloaderCallback;

        mStationCode = mTopicUpdate.mStationCode;
        mGenreLabel = LocalModel.GetGenreLabel(mTopicUpdate.mValue);
        mCommercialFree = mTopicUpdate.mCommercialFree;

        StagedAudioIds.add(mAudioId = mTopicUpdate.mAudioId);

        Log(String.format(Locale.US, "INIT        [%s]: %s, (%s)%s", mAudioId, mStationCode, mGenreLabel, mCommercialFree ? "*" : ""));
    }

    /**
     * Resolves the stream URL from feed.stream_url with its parameters substituted. When the
     * content type is a playlist, the first listed stream is used; an empty playlist keeps the
     * playlist URL itself. An empty URL returns null, and so does any final path ending in m3u8.
     */
    private URL getAudioURL() throws Exception {

        URL audioURL = null;

        String rawAudioURL = General.getText(mTopicUpdate.mAudio.getJSONObject("feed"), "stream_url", null);
        String audioURLtring = General.SubstituteURLParameters(rawAudioURL);
        if (!TextUtils.isEmpty(audioURLtring)) {
            audioURL = new URL(audioURLtring);
            // getContentType makes the connection in order to read the response headers. This
            // connection is separate from the one the capture thread opens later.
            HttpURLConnection httpConn = (HttpURLConnection)audioURL.openConnection();
            String type = httpConn.getContentType();

            if (General.IsPlaylist(type)) {

                Log(String.format(Locale.US, "PLAYLIST    [%s] Type: %s URL: %s", mAudioId, type, audioURL.toString()));

                String[] stations = General.ParsePlaylist(httpConn, type);
                if (stations.length > 0) {
                    audioURL = new URL(stations[0]);
                    type = audioURL.openConnection().getContentType();
                    Log(String.format(Locale.US, "STREAM      [%s] Type: %s URL: %s", mAudioId, type, audioURL.toString()));
                } else
                    Log(String.format(Locale.US, "NO PLAYLIST [%s]", mAudioId));
            } else
                Log(String.format(Locale.US, "STREAM      [%s] Type: %s URL: %s", mAudioId, type, audioURL.toString()));
        }

        if (audioURL != null && audioURL.getPath().toLowerCase().endsWith("m3u8")) {
            Log(String.format(Locale.US, "UNSUPPORTED [%s] URL: %s", mAudioId, audioURL.toString()));
            audioURL = null;
        }

        return audioURL;
    }

    /**
     * Schedules the capture on the calling thread's Looper. Example: a start 100 seconds away
     * waits 90 seconds, and a 180-second window records for 195000 ms. A start that has already
     * passed gives a negative delay, which the Handler runs as soon as possible.
     */
    private void download(JSONObject audio) {

        try {

            // The audio JSON and the downloaded flag are set before the URL is resolved, so the
            // update carries them even when no capture is scheduled.
            mTopicUpdate.mAudio = audio;
            mTopicUpdate.mDownloaded = true;

            final URL audioURL = getAudioURL();

            if (audioURL != null) {

                String song_detail_track_name = General.getText(mTopicUpdate.mAudio, "song_detail_track_name");
                String song_detail_artist_name = General.getText(mTopicUpdate.mAudio, "song_detail_artist_name");

                final long delay = Long.valueOf(mTopicUpdate.mStartTime) - (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + DELAY_OVERHEAD_SECONDS);
                final long duration = TimeUnit.SECONDS.toMillis(Long.valueOf(mTopicUpdate.mEndTime) - Long.valueOf(mTopicUpdate.mStartTime) + PADDED_SECONDS);

                if (delay > 0)
                    Log(String.format(Locale.US, "WAITING     [%s] %d seconds: %s, (%s)%s, \"%s - %s\"", mAudioId, delay, mStationCode, mGenreLabel, mCommercialFree ? "*" : "", song_detail_track_name, song_detail_artist_name));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The capture starts only if the ID is still staged (Stop or
                            // NetworkStatusUpdated has not dropped it), the activity is still
                            // alive, and no file exists yet for the ID.
                            if (StagedAudioIds.contains(mAudioId) && !mActivity.isFinishing() && !GetFile(mAudioId).exists()) {
                                Thread thread = DownloadThread(mAudioId, audioURL, duration, downlaodCallback());
                                if (thread != null) {
                                    // The thread is registered before it starts, so its completion
                                    // callback finds the entry unless an error path has removed
                                    // it.
                                    StreamTopicDownloader.Threads.put(mAudioId, thread);
                                    thread.start();
                                    Log(String.format(Locale.US, "CAPTURING   [%s] %d Seconds: %s, (%s)%s, \"%s - %s\"", mAudioId, TimeUnit.MILLISECONDS.toSeconds(duration), mStationCode, mGenreLabel, mCommercialFree ? "*" : "", song_detail_track_name, song_detail_artist_name));
                                }
                            }
                        } catch (Exception e) {
                        } finally {
                            // The ID leaves the staged list whether or not a thread was started,
                            // so a skipped capture also frees its slot.
                            StreamTopicDownloader.StagedAudioIds.remove(mAudioId);
                        }
                    }
                }, TimeUnit.SECONDS.toMillis(delay));
            }

        } catch (Exception e) {
            Log(String.format(Locale.US, "DOWNLOAD    [%s] Error: %s, Stack Trace: %s", mAudioId, e.toString(), Log.getStackTraceString(e)));
        }
    }

    /**
     * Runs on the UI thread after a successful capture. It removes the temporary WAV and stores
     * the update as available. When the archive holds a not-yet-downloaded entry for the same ID,
     * it archives the update again, which moves it out of the current list and into the archive
     * with the downloaded data.
     */
    private void available(final Audio.PowerLevel powerLevel) {

        Delete(mAudioId, AudioFormat.WAV.getFormat());
        Log(String.format(Locale.US, "AVAILABLE   [%s]: %s, (%s)%s, \"%s - %s\"", mAudioId, mStationCode, mGenreLabel, mCommercialFree ? "*" : "", General.getText(mTopicUpdate.mAudio, "song_detail_track_name"), General.getText(mTopicUpdate.mAudio, "song_detail_artist_name")));
        mTopicUpdate = Cache(mTopicUpdate, powerLevel);

        TopicUpdate updateValue = Get(mAudioId, true);
        if (updateValue != null && !updateValue.mDownloaded) {
            Archive(mTopicUpdate);
        }
        mDownloaderCallback.onConfirmedTopicDownloaded(mTopicUpdate, powerLevel);
        DumpCachePlaylist();
    }

    /**
     * Converts the captured file to WAV and then measures its level. Each failure callback still
     * calls available, with null power levels, so the capture is still reported.
     */
    private void detectVolumeLevel() {

        Audio.getInstance().convert(GetFile(mAudioId), AudioFormat.WAV, new Audio.IAudioCallback() {
            @Override
            public void onSuccess(File convertedFile, String message) {

                Log(String.format(Locale.US, "MP3 TO WAV  [%s]", mAudioId));

                Audio.getInstance().detectVolumeLevel(convertedFile, new Audio.IAudioCallback() {
                    @Override
                    public void onSuccess(File file, String message) {

                        Audio.PowerLevel powerLevel = Audio.parseVolumeLevel(message);

                        Log(String.format(Locale.US, "VOLUME      [%s]: AVERAGE %s dB, PEAK %s dB", mAudioId, powerLevel.mAverage != null ? powerLevel.mAverage : "NA", powerLevel.mPeak != null ? powerLevel.mPeak : "NA"));

                        available(powerLevel);
                    }

                    @Override
                    public void onFailure(Exception error) {
                        Log(String.format(Locale.US, "!VOLUME     [%s]", mAudioId));
                        available(null);
                    }
                });
            }

            @Override
            public void onFailure(Exception error) {
                Log(String.format(Locale.US, "!MP3 TO WAV [%s]", mAudioId));
                available(null);
            }
        });
    }

    /**
     * Drops the audio JSON, removes an archive entry that was never downloaded, and then reports
     * the cancellation.
     */
    private void cancelled() {
        Log(String.format(Locale.US, "CANCELLED   [%s]: %s, (%s)%s, \"%s - %s\"", mAudioId, mStationCode, mGenreLabel, mCommercialFree ? "*" : "", General.getText(mTopicUpdate.mAudio, "song_detail_track_name"), General.getText(mTopicUpdate.mAudio, "song_detail_artist_name")));
        mTopicUpdate.mAudio = null;
        TopicUpdate updateValue = Get(mAudioId, true);
        if (updateValue != null && !updateValue.mDownloaded)
            ClearArchived(mAudioId);
        mDownloaderCallback.onConfirmedTopicDownloadCancelled(mTopicUpdate);
    }

    /**
     * Runs on the capture thread when it ends. If the activity is finishing, it only unregisters
     * the ID. Otherwise it moves to the UI thread, where a still-registered ID means the capture
     * succeeded, because the thread's error path removes the ID before this callback runs.
     */
    private Runnable downlaodCallback() {
        return new Runnable() {
            @Override
            public void run() {
                if (mActivity.isFinishing())
                    StreamTopicDownloader.Threads.remove(mAudioId);
                else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (StreamTopicDownloader.Threads.containsKey(mAudioId))
                                    detectVolumeLevel();
                                else
                                    cancelled();
                            } catch (Exception e) {
                            } finally {
                                StreamTopicDownloader.Threads.remove(mAudioId);
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * True while less than durationMS has passed since startMS.
     */
    private static boolean DurationNotExceeded(long startMS, long durationMS) {
        return System.currentTimeMillis() - startMS < durationMS;
    }

    /**
     * True only during the final PADDED_SECONDS of the window, when 0 < remaining <= 15000 ms.
     * Example: with 195000 ms in total, 185000 ms elapsed leaves 10000 ms and returns true.
     */
    private static boolean Padding(long startMS, long durationMS) {
        long remainingMS = durationMS - (System.currentTimeMillis() - startMS);
        return remainingMS > 0 && remainingMS <= TimeUnit.SECONDS.toMillis(PADDED_SECONDS);
    }

    /**
     * Builds, but does not start, a thread that records the stream for durationMS into a file
     * named by the audio ID. Success requires the time to run out while data is still arriving.
     * Reaching EOF first, a non-200 response, an honored interrupt or an I/O error deletes the
     * partial file and unregisters the ID. The callback runs in every case from the finally block.
     */
    private static Thread DownloadThread(final String audioId, final URL audioURL, final long durationMS, final Runnable callback) {

        Thread result = null;

        try {

            final String filename = String.format("%s/%s", GetAudioCacheDirectory(), audioId);

            result = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        boolean durationNotExceeded = false;
                        boolean interrupted = false;
                        int read = 0;

                        try {
                            HttpURLConnection httpConn = (HttpURLConnection) audioURL.openConnection();
                            // The response code comes from a first connection, and the bytes are
                            // then read from a second connection opened by openStream.
                            int responseCode = httpConn.getResponseCode();
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                Log(String.format(Locale.US, "FAILED      [%s] Code: %d URL: %s", audioId, responseCode, audioURL.toString()));
                                throw new InterruptedException();
                            }

                            long startMS = System.currentTimeMillis();
                            InputStream inputStream = new BufferedInputStream(audioURL.openStream());
                            OutputStream outputStream = new FileOutputStream(filename);
                            byte data[] = new byte[1024];
                            // Each pass checks for a stop request first, then the time window,
                            // then reads up to 1024 bytes. Because of this order,
                            // durationNotExceeded stays true when the loop ends at EOF or by
                            // interrupt, and becomes false only when time runs out.
                            while (!interrupted && (durationNotExceeded = DurationNotExceeded(startMS, durationMS)) && (read = inputStream.read(data)) != -1) {
                                outputStream.write(data, 0, read);
                                // Thread.interrupted clears the flag, so an interrupt ignored
                                // during the padding does not come back on the next pass.
                                interrupted = Thread.interrupted();
                                if (interrupted) {
                                    // a stop request during the trailing padding is ignored
                                    if (Padding(startMS, durationMS))
                                        interrupted = false;
                                    else
                                        interrupted = true;
                                }
                            }
                            outputStream.flush();
                            outputStream.close();
                            inputStream.close();

                            // Ending with time still left, whether by EOF or by interrupt, counts
                            // as failure and goes to the cleanup path.
                            if (interrupted || durationNotExceeded)
                                throw new InterruptedException();
                        } catch (Exception e) {
                            // A non-200 response leaves both flags false, so nothing is logged
                            // before the file is deleted.
                            if (interrupted)
                                Log(String.format(Locale.US, "INTERRUPTED [%s]", audioId));
                            else if (durationNotExceeded)
                                Log(String.format(Locale.US, "FAILED      [%s] EOF: %s URL: %s", audioId, General.getTitleCaseText(String.valueOf(read == -1)), audioURL.toString()));
                            if (GetFile(audioId).delete())
                                Log(String.format(Locale.US, "DELETED     [%s]", audioId));
                            // Removing the ID here is what makes the completion callback report a
                            // cancellation instead of a success.
                            StreamTopicDownloader.Threads.remove(audioId);
                            return;
                        }
                    } finally {
                        callback.run();
                    }
                }
            });

        } catch (Exception e) {}

        return result;
    }

    /**
     * Caps staged plus capturing IDs for the new network status. POOR allows none, AVERAGE allows
     * one while music is streaming and two otherwise, and GOOD allows two or three. Other statuses
     * change nothing. Staged IDs are dropped oldest first until the total fits or none remain, and
     * then running captures beyond the cap are stopped in key set order.
     */
    public static void NetworkStatusUpdated(NetworkStatus networkStatus, boolean streamingMusic) {

        Log(String.format(Locale.US, "NETWORK     Status: %s, Live Streaming: %s", General.getTitleCaseText(networkStatus.toString()), General.getTitleCaseText(String.valueOf(streamingMusic))));

        int downloadMax = 0;

        switch (networkStatus) {
            case POOR:
                break;
            case AVERAGE:
                if (streamingMusic)
                    downloadMax = 1;
                else
                    downloadMax = 2;
                break;
            case GOOD:
                if (streamingMusic)
                    downloadMax = 2;
                else
                    downloadMax = 3;
                break;
            default:
                return;
        }

        // Example: GOOD while streaming gives a cap of 2. With 2 staged and 2 capturing, both
        // staged IDs are dropped and the 2 running captures are left untouched.
        while (StagedAudioIds.size() > 0 && StagedAudioIds.size() + Threads.size() > downloadMax)
            StagedAudioIds.remove(0);

        // The keys are copied into a list so they can be removed from the copy without touching
        // the map; the stopped threads unregister themselves when they exit.
        List<String> audioIDs = new ArrayList<>(Threads.keySet());
        while (audioIDs.size() > downloadMax)
            StreamTopicDownloader.Stop(audioIDs.remove(0));
    }

    /**
     * Reports the counts of staged, capturing and available current entries.
     */
    public static String GetState() {
        return String.format(Locale.US, "Waiting: %d Capturing: %d Available: %d", StagedAudioIds.size(), Threads.size(), GetUpdates().length());
    }

    private static void Log(String message) {
    }

    /**
     * Deletes untracked files from the cache directory. A file is kept if its name is a staged or
     * capturing ID, the update currently playing, a favorite, an archived ID or a current entry.
     * Names with a suffix, such as a leftover WAV, match none of these and are deleted.
     */
    private static void Housekeeping() {

        Log("HOUSEKEEPING STARTED");

        try {

            TopicUpdate streamCurrentTU = null;
            String streamCurrentTopicUpdate = LocalModel.getStreamCurrentTopicUpdate();
            if (streamCurrentTopicUpdate != null)
                streamCurrentTU = new TopicUpdate(new JSONObject(streamCurrentTopicUpdate));

            List<String> favoriteIndex = FavoriteIndex();
            List<String> archiveIndex = ArchiveIndex(true);

            File cacheDir = GetAudioCacheDirectory();
            if (cacheDir != null && cacheDir.isDirectory()) {
                String[] items = cacheDir.list();
                for (String item : items) {

                    File file = new File(cacheDir, item);
                    if (file.isFile()) {
                        if (StagedAudioIds.contains(item) || Threads.containsKey(item))
                            file = null;
                        else if (streamCurrentTU != null && item.equals(streamCurrentTU.mAudioId))
                            file = null;
                        else if (favoriteIndex.contains(item))
                            file = null;
                        else if (archiveIndex.contains(item))
                            file = null;
                        else {
                            // The current list is read again for each file, so entries stored
                            // while housekeeping runs are still seen.
                            JSONArray topicUpdatesArray = GetUpdates();
                            for (int ndx = 0; ndx < topicUpdatesArray.length(); ndx++) {
                                String audioId = topicUpdatesArray.getJSONObject(ndx).getString("audio_id");
                                if (item.equals(audioId)) {
                                    file = null;
                                    break;
                                }
                            }
                        }
                        if (file != null && file.delete())
                            Log(String.format(Locale.US, "DELETED     [%s]", item));
                    }
                }
            }
        } catch (Exception e) {}

        Log("HOUSEKEEPING ENDED");
    }

    /**
     * Result from the audio-ID service: a non-null response is parsed as the audio JSON and starts
     * scheduling. A null or unparsable response schedules nothing, and the ID stays staged.
     */
    @Override
    public void onAudioIDResult(String response) {
        if (response != null) {
            try {
                download(new JSONObject(response));
            } catch (Exception e) {}
        }
    }

    @Override
    public void onAudioIDException(Exception error) {
    }
}
