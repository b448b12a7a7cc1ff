/*
 * Static helpers for an Android app: turning calendar numbers into labels, building dial, email,
 * SMS and tweet intents, reading JSON fields with fallbacks, cleaning and padding text,
 * substituting tokens in stream URLs, parsing PLS and M3U playlists, deleting files, hashing,
 * running view animations and choosing colors from an image palette. The helpers are largely
 * independent. The email and SMS overloads each funnel into one builder, and the three color
 * helpers share one swatch search. Animations report their end through the two nested callback
 * interfaces, and most methods report through the nested Log class. The SMS, installed-app and
 * URL-token helpers rely on LocalModel for the context and for shared preferences.
 */
package com.miravo.library.utility;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.support.v7.graphics.Palette;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.miravo.library.LocalModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so callers use them without an instance.
 */
public class General {

    /**
     * Numbering follows java.util.Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday; any other
     * value, such as 0, returns an empty string.
     */
    public static String DayNumberToDayOfWeekString(int dayNumber) {
        Log.v();
        String day = new String();
        switch (dayNumber) {
            case 1:
                day = "Sun";
                break;
            case 2:
                day = "Mon";
                break;
            case 3:
                day = "Tue";
                break;
            case 4:
                day = "Wed";
                break;
            case 5:
                day = "Thu";
                break;
            case 6:
                day = "Fri";
                break;
            case 7:
                day = "Sat";
                break;
        }
        return day;
    }

    /**
     * Months are zero-based as in java.util.Calendar.MONTH, so 0 gives "Jan" and 11 gives "Dec";
     * values outside 0 to 11 return an empty string.
     */
    public static String MonthNumberToMonthString(int monthNumber) {
        Log.v();
        String month = new String();
        switch (monthNumber) {
            case 0:
                month = "Jan";
                break;
            case 1:
                month = "Feb";
                break;
            case 2:
                month = "Mar";
                break;
            case 3:
                month = "Apr";
                break;
            case 4:
                month = "May";
                break;
            case 5:
                month = "Jun";
                break;
            case 6:
                month = "Jul";
                break;
            case 7:
                month = "Aug";
                break;
            case 8:
                month = "Sep";
                break;
            case 9:
                month = "Oct";
                break;
            case 10:
                month = "Nov";
                break;
            case 11:
                month = "Dec";
                break;
        }
        return month;
    }

    /**
     * 0 and 1 follow java.util.Calendar.AM_PM; anything else yields an empty string.
     */
    public static String PeriodNumberToPeriodString(int periodNumber) {
        Log.v();
        String period = new String();
        switch (periodNumber) {
            case 0:
                period = "AM";
                break;
            case 1:
                period = "PM";
                break;
        }
        return period;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call; the
     * argument must already be a full URI such as tel:123.
     */
    public static Intent getDialIntent(String phoneNumberUri) {
        Log.v();
        return new Intent(Intent.ACTION_DIAL).setData(Uri.parse(phoneNumberUri));
    }

    /**
     * MailTo.parse reads recipient, subject and body out of a mailto URI and throws for other
     * schemes; subject and body go through the general builder, and the recipient is added
     * afterwards as a one-element EXTRA_EMAIL array.
     */
    public static Intent getMailToEmailIntent(String emailUri) {
        Log.v();
        MailTo mailToEmail = MailTo.parse(emailUri);
        Intent emailIntent = getEmailIntent(mailToEmail.getSubject(), mailToEmail.getBody());
        String[] mailToEmailTo = {mailToEmail.getTo()};
        if (mailToEmailTo != null && mailToEmailTo.length > 0)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, mailToEmailTo);
        return emailIntent;
    }

    /**
     * The shorter overloads pass null for the missing parts, which the three-argument builder then
     * skips.
     */
    public static Intent getEmailIntent(String subject) {
        Log.v();
        return getEmailIntent(subject, null, null);
    }

    public static Intent getEmailIntent(String subject, String body) {
        Log.v();
        return getEmailIntent(subject, body, null);
    }

    /**
     * Each part is added only when non-null and non-empty, so an empty body leaves EXTRA_TEXT
     * unset rather than blank.
     */
    public static Intent getEmailIntent(String subject, String body, String to) {
        Log.v();
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        if (subject != null && subject.length() > 0)
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null && body.length() > 0)
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        if (to != null && to.length() > 0)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        // The message/rfc822 type narrows the share targets to apps that handle email messages.
        emailIntent.setType("message/rfc822");
        return emailIntent;
    }

    /**
     * Passing an empty number makes the builder leave out the address extra.
     */
    public static Intent getSMSIntent(String message) {
        Log.v();
        return getSMSIntent("", message);
    }

    public static Intent getSMSIntent(String phoneNumber, String message) {
        Log.v();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Messaging apps read the address and sms_body extras as the recipient and the prefilled
        // text.
        intent.setType("vnd.android-dir/mms-sms");
        if (phoneNumber != null && phoneNumber.length() > 0) {
            intent.putExtra("address", phoneNumber);
        }
        if (message != null && message.length() > 0) {
            intent.putExtra("sms_body", message);
        }
        // If no activity handles the MIME type, the intent falls back to an sms: URI;
        // Intent.setData clears the type set above, so the fallback resolves by URI alone and
        // keeps the extras.
        if (intent.resolveActivity(LocalModel.getContext().getPackageManager()) == null) {
            intent.setData(Uri.parse("sms:"));
        }
        return intent;
    }

    public static Intent getTwitterIntent(String message) {
        Log.v();
        // Without text, the same tweet-intent page opens with an empty text parameter.
        if (message != null && message.length() > 0) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://twitter.com/intent/tweet?source=webclient&text=%s", message)));
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?source=webclient&text="));
    }

    /**
     * A missing key yields an empty string instead of an exception.
     */
    public static String getText(JSONObject jsonObject, String name) {
        return getText(jsonObject, name, "");
    }

    /**
     * Any failure, including a missing key or a null jsonObject, falls back to defaultValue.
     * Android's getString coerces non-string values, so 42 comes back as "42" and a JSON null
     * comes back as the text null, which the check below maps to the default, as it does a real
     * string "null".
     */
    public static String getText(JSONObject jsonObject, String name, String defaultValue) {
        String value;
        try {
            value = jsonObject.getString(name);
            if (value.equals("null")) {
                throw new Exception();
            }
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Defaults to stripping non-ASCII characters.
     */
    public static String cleanText(String text) {
        Log.v();
        return cleanText(text, true);
    }

    public static String cleanText(String text, boolean removeNonAscii) {
        Log.v();
        // HTML is decoded first, so entities such as &amp; become characters before any filtering.
        String cleanedText = Html.fromHtml(text).toString();
        if (removeNonAscii) {
            // Characters outside 0x00 to 0x7F are dropped, so an entity like &nbsp;, which decodes
            // to a non-breaking space, disappears: "a&nbsp;b" becomes "ab", not "a b".
            cleanedText = cleanedText.replaceAll("[^\\x00-\\x7F]", "");
        }
        // Control and other invisible characters are removed, then each run of whitespace becomes
        // one space, so "a   b" becomes "a b"; single spaces at either end are kept, not trimmed.
        return cleanedText
                .replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "")
                .replaceAll("\\p{C}", "")
                .replaceAll("\\s+", " ");
    }

    /**
     * padTo is the number of pad characters added, not a target width: padLeft("7", 2, '0') builds
     * two spaces with %2s, turns them into "00" and returns "007". Zero or a negative count adds
     * nothing.
     */
    public static String padLeft(String input, Integer padTo, char padWith) {
        Log.v();
        if (padTo > 0) {
            String padding = String.format("%" + padTo + "s", "");
            padding = padding.replace(" ", String.valueOf(padWith));
            input = padding + input;
        }

        return input;
    }

    /**
     * Counts the same way as padLeft but appends: padRight("ab", 3, '.') gives "ab...".
     */
    public static String padRight(String input, Integer padTo, char padWith) {
        Log.v();
        if (padTo > 0) {
            String padding = String.format("%" + padTo + "s", "");
            padding = padding.replace(" ", String.valueOf(padWith));
            input += padding;
        }

        return input;
    }

    /**
     * Splits on single spaces and skips empty pieces, so leading, trailing and repeated spaces
     * collapse: "  hELLO   wORLD " becomes "Hello World". Letters after the first in each word are
     * lowercased. Null returns null, and whitespace-only input returns the empty trimmed string.
     */
    public static String getTitleCaseText(String text) {
        Log.v();
        String titleCaseText = text;
        if (titleCaseText != null) {
            titleCaseText = titleCaseText.trim();
            if (!titleCaseText.isEmpty()) {
                // The untrimmed text is split; the per-word trim and empty check below absorb the
                // outer spaces.
                titleCaseText = text;
                StringBuffer sb = new StringBuffer();
                for (String item : titleCaseText.split(" ")) {
                    item = item.trim().toLowerCase();
                    if (!item.isEmpty()) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(item.substring(0, 1).toUpperCase());
                        if (item.length() > 1) {
                            sb.append(item.substring(1, item.length()));
                        }
                    }
                }

                titleCaseText = sb.toString();
            }
        }
        return titleCaseText;
    }

    /**
     * Returns null when the key is missing or its value is not an array; only JSONException is
     * absorbed, so jsonObject itself must be non-null.
     */
    public static JSONArray getJSONArray(String name, JSONObject jsonObject) {
        Log.v();
        JSONArray jsonArray = null;
        try {
            jsonArray = jsonObject.getJSONArray(name);
        } catch (JSONException e) {
            Log.v(e.getMessage());
        }
        return jsonArray;
    }

    /**
     * Scans every installed package and keeps, in package-manager order, those whose name begins
     * with the com.radio.station. prefix; the context comes from LocalModel.
     */
    public static ArrayList<String> getInstalledClipStreamingApps() {
        Log.v();
        ArrayList<String> clipStreamingApps = new ArrayList<>();
        List<PackageInfo> packages = LocalModel.getContext().getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            if (packageInfo.packageName.startsWith("com.radio.station.")) {
                clipStreamingApps.add(packageInfo.packageName);
            }
        }
        return clipStreamingApps;
    }

    public static String SubstituteURLParameters(String url) {
        Log.v();
        String parsedUrl = "";
        if (!TextUtils.isEmpty(url)) {
            for (String urlPart : url.split("(?=(<\\$))|(?<=(\\$>))")) {
                urlPart = urlPart.trim();
                if (urlPart.startsWith("<$") && urlPart.contains(":") && urlPart.endsWith("$>")) {
                    // Stripping the two-character markers from "<$:TS$>" leaves ":TS", whose split
                    // gives an empty name and the type TS.
                    String[] parameters = urlPart.substring(2, urlPart.length() - 2).trim().split(":");
                    urlPart = ResolveURLParameterValue(parameters[0], parameters[1]);
                }
                parsedUrl += urlPart;
            }
        }
        return parsedUrl;
    }

    /**
     * Only two pairs are recognised: an empty name with TS gives the current Unix time in seconds,
     * and listenerid with ID gives a stable identifier; anything else becomes an empty string.
     */
    private static String ResolveURLParameterValue(String name, String dataType) {
        Log.v();
        String value = "";
        if (name.equals("")) {
            if (dataType.equals("TS")) {
                value = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            }
        } else if (name.equals("listenerid") && dataType.equals("ID")) {
            // The identifier is read from shared preferences under the name itself and is created
            // once as a random UUID, so later URLs reuse the same value across launches.
            value = LocalModel.getSharedPreference(name, null);
            if (value == null) {
                value = UUID.randomUUID().toString();
                LocalModel.setSharedPreference(name, value);
            }
        }
        return value;
    }

    /**
     * application/octet-stream counts as a playlist here, and ParsePlaylist reads it as PLS. The
     * check uses contains, so a type with a suffix such as a charset still matches; a null
     * contentType throws.
     */
    public static boolean IsPlaylist(String contentType) {
        Log.v();
        return contentType.contains("audio/x-scpls")
                || contentType.contains("application/pls+xml")
                || contentType.contains("application/octet-stream")
                || contentType.contains("audio/x-mpegurl");
    }

    /**
     * Reads the response body line by line and returns stream URLs in first-seen order, with
     * duplicates dropped. The content type picks the branch and does not change between lines, so
     * one format applies to the whole body; a type that matches neither format yields an empty
     * array. The reader is closed in the finally block even when reading fails, and I/O errors
     * pass to the caller.
     */
    public static String[] ParsePlaylist(HttpURLConnection httpURLConnection, String contentType) throws Exception {
        Log.v();
        ArrayList<String> fileList = new ArrayList<>();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

        String line;
        try {
        while ((line = bufferedReader.readLine()) != null) {
            // pls
            if (contentType.contains("audio/x-scpls")
                    || contentType.contains("application/pls+xml")
                    || contentType.contains("application/octet-stream")) {
                if (!line.trim().equals("[playlist]") && !line.trim().equals("")) {
                    if (line.split("=", 2).length == 2) {
                        if (line.split("=", 2)[0].trim().toLowerCase().startsWith("file")) {
                            String file = line.split("=", 2)[1].trim();
                            if (!fileList.contains(file)) {
                                Log.v(String.format("file: %s", file));
                                fileList.add(file);
                            }
                        }
                    }
                }
            }
            // m3u
            else if (contentType.contains("audio/x-mpegurl")) {
                // Lines starting with # are M3U directives or comments and are skipped. The kept
                // line is stored as read, untrimmed, while the skip tests use the trimmed form.
                if (!line.trim().startsWith("#") && !line.trim().equals("")) {
                    if (!fileList.contains(line)) {
                        Log.v(String.format("file: %s", line));
                        fileList.add(line);
                    }
                }
            }
        }
        } finally {
            bufferedReader.close();
        }

        return fileList.toArray(new String[fileList.size()]);
    }

    /**
     * Works depth-first: children are removed before the directory itself, because File.delete
     * fails on a non-empty directory. The first failure stops the walk and returns false, leaving
     * the rest in place. A plain file is simply deleted, and null returns false.
     */
    public static boolean deleteDirectory(File directory) {
        Log.v();
        boolean success = false;
        if (directory != null) {
            if (directory.isDirectory()) {
                String[] children = directory.list();
                for (String item : children) {
                    success = deleteDirectory(new File(directory, item));
                    if (!success) {
                        return success;
                    }
                }
            }
            success = directory.delete();
        }
        return success;
    }

    /** Deletes everything in the directory, keeping the directory (the cache trims). */
    public static void emptyDirectory(File directory) {
        // Child results are ignored, so one failed entry does not stop the others; a null
        // directory or a failed listing does nothing.
        Log.v(String.valueOf(directory));
        String[] children = directory != null ? directory.list() : null;
        if (children != null) {
            for (String child : children) {
                deleteDirectory(new File(directory, child));
            }
        }
    }

    /**
     * Returns null for null input or when the digest fails. The bytes come from the platform
     * default charset, and the hex text has no leading zeros, so it can be shorter than 32
     * characters when the digest begins with zero bits.
     */
    public static String md5(String input) {
        Log.v(input);
        String md5 = null;

        if (input != null) {
            try {
                //Create MessageDigest object for MD5
                MessageDigest digest = MessageDigest.getInstance("MD5");

                //Update input string in message digest
                digest.update(input.getBytes());

                //Converts message digest value in base 16 (hex)
                md5 = new BigInteger(1, digest.digest()).toString(16);

            } catch (Exception e) {

            }
        }

        return md5;
    }

    /**
     * Both bounds are inclusive: random(3, 5) gets range 3, nextInt gives 0 to 2, and adding 3
     * gives 3 to 5. A max below min makes the range non-positive, and nextInt then throws.
     */
    public static int random(int min, int max) {
        Log.v();
        Random rn = new Random();
        int range = max - min + 1;
        int randomNum = rn.nextInt(range) + min;
        return randomNum;
    }

    /**
     * Testing the low bit also works for negatives: -3 & 1 is 1, whereas -3 % 2 is -1.
     */
    public static boolean isOdd(int value) {
        Log.v();
        return ((value & 1) != 0);
    }

    /**
     * Animates opacity from 0 to 1 over duration milliseconds, and fillAfter keeps the final state
     * once it ends. A given listener receives onFadeViewInEnd with the same view; a null view does
     * nothing.
     */
    public static void fadeViewIn(final IFadeViewCallback listener, final View view, long duration, boolean fillAfter) {
        Log.v();
        if (view != null) {
            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(duration);
            fadeInAnimation.setFillAfter(fillAfter);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null) {
                        listener.onFadeViewInEnd(view);
                    }
                }
            });
            view.startAnimation(fadeInAnimation);
        }
    }

    /**
     * Dims the view by fading it to 20% opacity instead of hiding it; no callback is passed.
     */
    public static void DimView(View view, long duration, boolean fillAfter) {
        Log.v();
        fadeViewOut(null, view, 0.2f, duration, fillAfter);
    }

    /**
     * Fades fully to transparent, with no callback.
     */
    public static void fadeViewOut(View view, long duration, boolean fillAfter) {
        Log.v();
        fadeViewOut(null, view, 0.0f, duration, fillAfter);
    }

    /**
     * Animates opacity from 1 to the given alpha. AlphaAnimation changes only the drawing, so
     * without fillAfter the view returns to full opacity at the end, and it stays clickable either
     * way.
     */
    public static void fadeViewOut(final IFadeViewCallback listener,
                                   final View view,
                                   float alpha,
                                   long duration,
                                   boolean fillAfter) {
        Log.v();
        if (view != null) {
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, alpha);
            fadeOutAnimation.setDuration(duration);
            fadeOutAnimation.setFillAfter(fillAfter);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Log.v();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    Log.v();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null) {
                        listener.onFadeViewOutEnd(view);
                    }
                }
            });
            view.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Starts from the view's own position and moves it up by height.
     */
    public static void slideViewUp(final ISlideViewCallback listener, final View view, long duration, float height, boolean fillAfter) {
        Log.v();
        slideViewUp(listener, view, duration, 0, height, fillAfter);
    }

    public static void slideViewUp(final ISlideViewCallback listener, final View view, long duration, float fromHeight, float toHeight, boolean fillAfter) {
        Log.v();
        if (view != null) {
            // Negative Y in TranslateAnimation is upward, hence -toHeight: fromHeight 0 and
            // toHeight 100 move the drawn view 100 pixels up. Only the drawing moves; the layout
            // position and touch area stay put.
            TranslateAnimation upperAnimation = new TranslateAnimation(0, 0, fromHeight, -toHeight);
            upperAnimation.setDuration(duration);
            upperAnimation.setFillAfter(fillAfter);
            upperAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null) {
                        listener.onSlideViewUpEnd(view);
                    }
                }
            });
            view.startAnimation(upperAnimation);
        }
    }

    /**
     * Moves the drawing down by height from its current position, with the same fill and callback
     * rules as slideViewUp.
     */
    public static void slideViewDown(final ISlideViewCallback listener, final View view, long duration, float height, boolean fillAfter) {
        Log.v();
        if (view != null) {
            TranslateAnimation lowerAnimation = new TranslateAnimation(0, 0, 0, height);
            lowerAnimation.setDuration(duration);
            lowerAnimation.setFillAfter(fillAfter);
            lowerAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null) {
                        listener.onSlideViewDownEnd(view);
                    }
                }
            });
            view.startAnimation(lowerAnimation);
        }
    }

    /**
     * Weights red, green and blue by 0.299, 0.587 and 0.114 and inverts the result, so darkness
     * runs from 0 for white to 1 for black, and 0.5 or more counts as dark. #808080 gives 1 -
     * 128/255 = 0.498, which is light, while #7F7F7F gives 0.502, which is dark. Color.parseColor
     * throws on text it cannot parse.
     */
    public static boolean IsHexColorDark(String hexSearchColor) {
        Log.v();
        int searchColor = Color.parseColor(hexSearchColor);
        double darkness = (1 - (0.299 * Color.red(searchColor) + 0.587 * Color.green(searchColor) + 0.114 * Color.blue(searchColor)) / 255);
        return !(darkness < 0.5);
    }

    /**
     * A darkness of -1 asks for a dark swatch, 0 for the most common one and 1 for a light one.
     */
    public static String GetDominantDarkHexColor(Bitmap bitmap, String defaultColor) {
        Log.v();
        return GetDominantHexColor(bitmap, -1, defaultColor);
    }

    public static String GetDominantHexColor(Bitmap bitmap, String defaultColor) {
        Log.v();
        return GetDominantHexColor(bitmap, 0, defaultColor);
    }

    public static String GetDominantLightHexColor(Bitmap bitmap, String defaultColor) {
        Log.v();
        return GetDominantHexColor(bitmap, 1, defaultColor);
    }

    /**
     * Swatches are copied into a new list and sorted by population, most common first. For 0 the
     * top swatch is used. For -1 or 1 the search starts at index 1, so the most common swatch is
     * never chosen, and the first later swatch of the wanted shade wins. No match, no swatches or
     * any exception, such as a null bitmap, returns defaultColor. Colors are formatted from the
     * ARGB int, so an opaque swatch gives eight digits like #ff336699.
     */
    private static String GetDominantHexColor(Bitmap bitmap, int darkness, String defaultColor) {
        Log.v();
        String color = defaultColor;
        try {
            List<Palette.Swatch> swatchesTemp = Palette.from(bitmap).generate().getSwatches();
            List<Palette.Swatch> swatches = new ArrayList<Palette.Swatch>(swatchesTemp);
            Collections.sort(swatches, new Comparator<Palette.Swatch>() {
                @Override
                public int compare(Palette.Swatch swatch1, Palette.Swatch swatch2) {
                    return swatch2.getPopulation() - swatch1.getPopulation();
                }
            });

            if (swatches.size() > 0) {
                if (darkness == 0) {
                    color = String.format("#%s", Integer.toHexString(swatches.get(0).getRgb()));
                } else {
                    for (int i = 1; i < swatches.size(); i++) {
                        String value = String.format("#%s", Integer.toHexString(swatches.get(i).getRgb()));
                        if ((darkness == -1 && IsHexColorDark(value))
                                || (darkness == 1 && !IsHexColorDark(value))) {
                            color = value;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
        return color;
    }

    /**
     * Completion hooks for fadeViewIn and for the listener form of fadeViewOut; each receives the
     * animated view.
     */
    public interface IFadeViewCallback {
        void onFadeViewInEnd(View view);

        void onFadeViewOutEnd(View view);
    }

    /**
     * Completion hooks for slideViewUp and slideViewDown, each receiving the moved view.
     */
    public interface ISlideViewCallback {
        void onSlideViewUpEnd(View view);

        void onSlideViewDownEnd(View view);
    }

    /**
     * Each level funnels through LogPri or LogMsg into LogMethod, the single sink, and each layer
     * swallows exceptions so a logging call cannot throw into the helpers above. The no-argument
     * forms pass a null message.
     */
    public static class Log {

        private static void LogMethod(int priority, String message) {
        }

        public static void v() {
            try {
                LogPri(android.util.Log.VERBOSE);
            } catch (Exception ex) {

            }
        }
        public static void v(String message) {
            try {
                LogMsg(android.util.Log.VERBOSE, message);
            } catch (Exception ex) {

            }
        }

        public static void d() {
            try {
                LogPri(android.util.Log.DEBUG);
            } catch (Exception ex) {

            }
        }
        public static void d(String message) {
            try {
                LogMsg(android.util.Log.DEBUG, message);
            } catch (Exception ex) {

            }
        }

        public static void i() {
            try {
                LogPri(android.util.Log.INFO);
            } catch (Exception ex) {

            }
        }
        public static void i(String message) {
            try {
                LogMsg(android.util.Log.INFO, message);
            } catch (Exception ex) {

            }
        }

        public static void w() {
            try {
                LogPri(android.util.Log.WARN);
            } catch (Exception ex) {

            }
        }
        public static void w(String message) {
            try {
                LogMsg(android.util.Log.WARN, message);
            } catch (Exception ex) {

            }
        }

        public static void e() {
            try {
                LogPri(android.util.Log.ERROR);
            } catch (Exception ex) {

            }
        }
        public static void e(String message) {
            try {
                LogMsg(android.util.Log.ERROR, message);
            } catch (Exception ex) {

            }
        }

        private static void LogPri(int priority) {
            try {
                LogMethod(priority, null);
            } catch (Exception ex) {

            }
        }
        private static void LogMsg(int priority, String message) {
            try {
                LogMethod(priority, message);
            } catch (Exception ex) {

            }
        }
    }
}
