/*
 * Static helpers for the ad system. They cover JSON parsing, copying and merging (JSONExtend fills
 * missing keys from a defaults object, as Request.Data does), numeric lookups that accept strings,
 * and reading a stream as UTF-8 text. They also run work on the UI thread, round a bitmap's
 * corners, prune collections of weak references, extract a number and currency from a store price,
 * and load a properties file from the app's own package. The only shared state is PriceParser's
 * compiled pattern. Failures are mostly reported as null, false or a fallback value, while the
 * price parser throws InvalidParameterException.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;

@Keep
public class Utils
{

    /**
     * Writes each byte as two lowercase hex digits in order, padding values under 0x10 with a
     * zero: bytes {10, -1} give "0aff", since -1 & 0xFF is 255.
     */
    public static String AsHex(final byte[] bytes)
    {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (final byte value: bytes)
        {
            final int i = value & 0xFF;
            if (i < 0x10) builder.append("0");
            builder.append(Long.toString(i, 0x10));
        }
        return builder.toString();
    }

    public static void RunOnUiThreadSync(final Activity activity, final Runnable runnable)
    {
        // On the main thread the runnable runs inline, since posting it and then waiting would
        // block the thread that has to run it.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            runnable.run();
            return;
        }
        final AtomicBoolean state = new AtomicBoolean(false);
        final Runnable wrapped = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                state.set(true);
                // this is the wrapper itself, the same monitor the caller waits on.
                synchronized (this) { notify(); }
            }
        };
        // The caller holds the monitor from before posting until wait releases it, so the notify
        // can't happen before the caller starts waiting. The loop on state also covers spurious
        // wakeups.
        synchronized (wrapped)
        {
            activity.runOnUiThread(wrapped);
            // An interrupt ends the wait and returns while the runnable may still be queued or
            // running.
            try {
                while (!state.get()) wrapped.wait();
            } catch (final InterruptedException e) { e.printStackTrace(); }
        }
    }

    public static void RunOnUiThreadAsync(final Activity activity, final Runnable runnable)
    {
        // Runs inline on the main thread, so the runnable has finished when this returns there;
        // from any other thread it is only queued.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            runnable.run();
            return;
        }
        activity.runOnUiThread(runnable);
    }

    public static Bitmap GetRoundedCornerBitmap(final Bitmap source, int width, int height)
    {
        // The source is scaled to the exact target size first, so the corner radius of 12 pixels
        // applies to the output, not the source.
        final Bitmap scaleBitmap = Bitmap.createScaledBitmap(source, width, height, true);
        final float roundPx = 12;

        final Bitmap targetBitmap = Bitmap.createBitmap(scaleBitmap.getWidth(),
                scaleBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(targetBitmap);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, scaleBitmap.getWidth(), scaleBitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // Only the coverage of this opaque fill matters: it marks the rounded area that SRC_IN
        // keeps below.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN draws the bitmap only where the rounded rectangle left coverage, so the corners
        // stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaleBitmap, rect, rect, paint);

        return targetBitmap;
    }

    public static boolean IsInternetAvailable(final Activity activity)
    {
        final ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True whenever some network is active; it doesn't check that a server can actually be
        // reached.
        return connectivityManager.getActiveNetworkInfo() != null;
    }


    /**
     * getInt already accepts numeric strings. A missing key, a null or a non-numeric value returns
     * other.
     */
    public static int OptIntFormJson(final JSONObject data, final String key, final int other)
    {
        try
        {
            return data.getInt(key);
        }
        catch (final JSONException e)
        {
            final String result = data.optString(key, null);
            try {
                return result != null ? Integer.valueOf(result) : other;
            } catch (final NumberFormatException ex) {
                return other;
            }
        }
    }

    /**
     * Same lookup as OptIntFormJson for long values. getLong is tried first, then the value's
     * string form through Long.valueOf, falling back to other for a missing, null or non-numeric
     * value.
     */
    public static long OptLongFormJson(final JSONObject data, final String key, final long other)
    {
        try
        {
            return data.getLong(key);
        }
        catch (final JSONException ex)
        {
            final String result = data.optString(key, null);
            try {
                return result != null ? Long.valueOf(result) : other;
            } catch (final NumberFormatException e) {
                return other;
            }
        }
    }



    public static JSONObject JSONParse(@NonNull final String data)
    {
        try
        {
            return new JSONObject(data);
        }
        catch (final JSONException e)
        {
            // Malformed text returns null instead of throwing, so callers must check the result.
            return null;
        }
    }
    public static JSONObject JSONParse(@NonNull final Bundle extras)
    {
        // Collections and arrays in the bundle become JSON arrays, maps become JSON objects, and
        // other values are put as they are.
        final JSONObject result = new JSONObject();

        for (final String key: extras.keySet())
        {
            try
            {
                final Object object = extras.get(key);
                if (object instanceof Collection<?>) result.put(key, new JSONArray((Collection) object));
                else if (object != null && object.getClass().isArray()) result.put(key, new JSONArray(object));
                else if (object instanceof Map<?, ?>) result.put(key, new JSONObject((Map<?, ?>) object));
                else result.put(key, object);
            }
            catch (final JSONException e)
            {
                // A single value that put rejects makes the whole result null, rather than
                // skipping that key.
                return null;
            }
        }
        return result;
    }

    public static JSONArray JSONParseArray(@NonNull final String data)
    {
        try
        {
            return new JSONArray(data);
        }
        catch (final JSONException e)
        {
            // Same null-on-malformed rule as JSONParse.
            return null;
        }
    }

    /**
     * Wraps put so that a rejected value reports false instead of throwing.
     */
    public static boolean JSONPut(final JSONObject data, final String key, final Object value)
    {
        try
        {
            data.put(key, value);
            return true;
        }
        catch (final JSONException ex)
        {
            return false;
        }
    }


    public static JSONObject JSONEmptyIfNull(final JSONObject data)
    {
        return data == null ? new JSONObject() : data;
    }
    public static <Type> boolean JSONExtendParams(final JSONObject data, final Type[] providers)
    {
        // Existing per-provider entries are kept and passed to each provider. The loop starts from
        // an empty object when there is no providers object yet.
        final JSONObject temp = JSONEmptyIfNull(data.optJSONObject("providers"));
        for (final Type provider: providers)
        {
            // Each element is cast to Provider. The first provider that fails stops the loop and
            // returns false, with the earlier providers' entries already placed in temp.
            if (!JSONExtendProviderParams(temp, (Provider) provider)) return false;
        }
        return JSONPut(data, "providers", temp);
    }
    public static boolean JSONExtendProviderParams(final JSONObject data, final Provider provider)
    {
        try
        {
            // GetParameters receives the provider's current entry, or null when there is none or
            // it isn't an object. Its result replaces that entry under the provider's name.
            data.put(provider.GetName(), provider.GetParameters(data.optJSONObject(provider.GetName())));
            return true;
        }
        catch (final JSONException e)
        {
            return false;
        }
    }

    public static String[] GetJSONNames(final JSONObject object)
    {
        final JSONArray names = object.names();
        // An object with no keys gives an empty array rather than null.
        if (names == null) return new String[]{};
        final String[] result = new String[names.length()];
        for (int i = 0; i < result.length; ++i)
        {
            result[i] = names.opt(i).toString();
        }
        return result;
    }
    public static JSONObject JSONCopy(final JSONObject data)
    {
        try
        {
            // Copies the top-level entries by name; nested objects and arrays are shared with the
            // source, not copied.
            return new JSONObject(data, GetJSONNames(data));
        }
        catch (final JSONException e)
        {
            return null;
        }
    }
    /**
     * Fills params with every key of data that params lacks, and returns it; keys already in
     * params keep their values. With modifyParams false, params is copied first and left as it is,
     * and the assert fails if the copy can't be made.
     */
    public static JSONObject JSONExtend(final JSONObject data, final JSONObject params, final boolean modifyParams)
    {
        final JSONObject result = modifyParams ? params : JSONCopy(params);
        Assert.assertNotNull(result);

        final Iterator<String> iterator = data.keys();
        while (iterator.hasNext())
        {
            final String key = iterator.next();
            // has is true even for a key holding JSON null, so such a key is not filled from data.
            if (result.has(key)) continue;
            JSONPut(result, key, data.opt(key));
        }
        return result;
    }
    public static JSONObject JSONExtend(final JSONObject data, final JSONObject params)
    {
        return JSONExtend(data, params, false);
    }



    public static String InputStreamToString(final InputStream is) throws IOException
    {
        // Reads the whole stream as UTF-8 in 512-character chunks until end of stream; the stream
        // is left open for the caller.
        final InputStreamReader reader = new InputStreamReader(is, "UTF8");
        final StringWriter writer = new StringWriter();

        int read;
        final char[] buffer = new char[512];
        while ((read = reader.read(buffer)) != -1) writer.write(buffer, 0, read);

        return writer.toString();
    }


    /**
     * Returning true tells ForEach to remove the item.
     */
    public interface Action<T> { boolean perform(T item); }
    /**
     * An action that never asks for removal: perform always returns false after calling
     * simplePerform.
     */
    public static abstract class SimpleAction<T> implements Action<T>
    {
        @Override
        public final boolean perform(T item)
        {
            simplePerform(item);
            return false;
        }

        protected abstract void simplePerform(T item);
    }
    /**
     * Runs the action on each live item, then removes and returns the references whose target is
     * gone or whose action returned true. The action isn't called for cleared references, so with
     * three references of which one is cleared and one gets true, two come back and one stays.
     */
    public static <T> Set<WeakReference<T>> ForEach(final Collection<WeakReference<T>> items, Action<T> action)
    {
        final Set<WeakReference<T>> result = new HashSet<>();
        // Locked on the collection, so adding or removing an item on another thread waits.
        synchronized (items)
        {
            final Iterator<WeakReference<T>> iterator = items.iterator();
            while (iterator.hasNext())
            {
                final WeakReference<T> item = iterator.next();
                final T value = item.get();
                if ((value == null) || action.perform(value))
                {
                    iterator.remove();
                    result.add(item);
                }
            }
        }
        return result;
    }


    public static class PriceParser
    {

        private static final String COMMA = ",";
        private static final String DOT = ".";
        private static Pattern pricePattern = Pattern.compile("(\\d+[[\\.,\\s]\\d+]*)");


        public static class Price
        {
            private double value = 0.00D;
            private String currency = "";

            public Price()
            {

            }

            public Price(final double value, final String currency)
            {
                this.value = value;
                // A null currency is stored as an empty string, so GetCurrency never returns null.
                this.currency = currency == null ? "" : currency;
            }

            public double GetValue()
            {
                return this.value;
            }

            public String GetCurrency()
            {
                return this.currency;
            }
        }


        public static Price Parse(@NonNull final String priceString, @NonNull final String storeCountryCode)
                throws InvalidParameterException
        {
            if (storeCountryCode == null || storeCountryCode.isEmpty())
            {
                throw new InvalidParameterException("Received empty or null store country code");
            }

            // Only the country part decides the currency; "en" just supplies a language so the
            // locale can be built. For "US" the currency code comes out as "USD".
            final Locale storeCountryLocale = new Locale("en", storeCountryCode);

            // Codes the platform has no three-letter form for are rejected here.
            if (!ValidateLocale(storeCountryLocale))
            {
                throw new InvalidParameterException("Received incorrect store country code: " + storeCountryCode);
            }

            final NumberFormat format = NumberFormat.getCurrencyInstance(storeCountryLocale);
            // The numeric value is parsed from the string alone; the store country only supplies
            // the currency code, which is empty when the locale has no currency.
            final String currencyCode = format.getCurrency() == null ? "" : format.getCurrency().getCurrencyCode();
            final double value = ExtractNumericalPrice(priceString);

            return new Price(value, currencyCode);
        }


        public static double ExtractNumericalPrice(@NonNull final String priceString)
                throws InvalidParameterException
        {
            if (priceString == null)
            {
                throw new InvalidParameterException("Received null instead of a price string.");
            }

            final Matcher priceMatcher = pricePattern.matcher(priceString);

            if (!priceMatcher.find())
            {
                throw new InvalidParameterException("Received incorrect price string: " + priceString);
            }

            // The match starts at the first digit, so a currency sign or text before the number is
            // skipped.
            String extractedPrice = priceMatcher.group();

            if (extractedPrice.contains(" "))
            {
                // Only plain spaces are removed, as in a grouped "1 234", before the separators
                // are counted.
                extractedPrice = extractedPrice.replace(" ", "");
            }

            final int dotCount = CountMatchesInString(extractedPrice, DOT);
            final int commaCount = CountMatchesInString(extractedPrice, COMMA);

            String decimalSeparator = "";
            String separatorToDelete = "";

            if (dotCount == 0 && commaCount == 0) // No separators at all
            {
                decimalSeparator = "";
                separatorToDelete = "";
            }
            else if (dotCount == 0 || commaCount == 0)  // Of ex. "...", ",,,"
            {
                String alwaysDotOrComma = DOT;  // Checked symbol for finding it's last index

                if (dotCount == 0)
                {
                    alwaysDotOrComma = COMMA;
                }

                final int symbolIndex = extractedPrice.lastIndexOf(alwaysDotOrComma);

                // One kind of separator only. A single separator is decimal after a lone 0, or
                // when followed by at most two digits or more than three digits. It is grouping
                // when followed by exactly three: "12,5" gives 12.5, "1,234" gives 1234, and
                // "1.2345" gives 1.2345. Several of the same kind are all grouping, so "1.234.567"
                // gives 1234567.
                if (dotCount <= 1 && commaCount <= 1)
                {
                    final String beforeDotOrComma = extractedPrice.substring(0, symbolIndex);
                    final String afterDotOrComma = extractedPrice.substring(symbolIndex + 1);

                    if (beforeDotOrComma.equals("0"))
                    {
                        // A leading zero means the symbol is the decimal separator, as in 0,12 or 0.000
                        decimalSeparator = alwaysDotOrComma;
                        separatorToDelete = GetAnotherSeparator(alwaysDotOrComma);
                    }
                    else if (afterDotOrComma.length() <= 2)
                    {
                        decimalSeparator = alwaysDotOrComma;
                        separatorToDelete = GetAnotherSeparator(alwaysDotOrComma);
                    }
                    else if (afterDotOrComma.length() == 3)
                    {
                        decimalSeparator = GetAnotherSeparator(alwaysDotOrComma);
                        separatorToDelete = alwaysDotOrComma;
                    }
                    else
                    {
                        decimalSeparator = alwaysDotOrComma;
                        separatorToDelete = GetAnotherSeparator(alwaysDotOrComma);
                    }
                }
                else
                {
                    decimalSeparator = GetAnotherSeparator(alwaysDotOrComma);
                    separatorToDelete = alwaysDotOrComma;
                }
            }
            else
            {
                // Both kinds present: the kind that appears more often is grouping, as in
                // "1,234,567.89", which gives 1234567.89. With equal counts, the one that comes
                // last is decimal, so "1.234,56" gives 1234.56.
                if (dotCount != commaCount)
                {
                    if (commaCount > dotCount)
                    {
                        decimalSeparator = DOT;
                    }
                    else
                    {
                        decimalSeparator = COMMA;
                    }

                    separatorToDelete = GetAnotherSeparator(decimalSeparator);
                }
                else
                {
                    if (extractedPrice.lastIndexOf(DOT) > extractedPrice.lastIndexOf(COMMA))
                    {
                        decimalSeparator = DOT;
                    }
                    else
                    {
                        decimalSeparator = COMMA;
                    }

                    separatorToDelete = GetAnotherSeparator(decimalSeparator);
                }
            }

            String numbersString = extractedPrice.replace(separatorToDelete, "");

            // A comma decimal separator becomes a dot, because parseDouble only accepts dots.
            if (decimalSeparator.equals(COMMA))
            {
                numbersString = numbersString.replace(decimalSeparator, DOT);
            }

            try
            {
                final double result = Double.parseDouble(numbersString);
                return result;
            }
            catch (NumberFormatException e)
            {
                // Anything parseDouble rejects is rethrown as InvalidParameterException, the same
                // type used for the other rejections above.
                throw new InvalidParameterException("Couldn't parse given price string: " + priceString);
            }
        }


        private static int CountMatchesInString(@NonNull final String str, @NonNull final String key)
        {

            // Counts occurrences of a one-character key by how much the string shrinks when they
            // are removed: "1.234.5" loses 2.
            return str.length() - str.replace(key, "").length();
        }


        /**
         * Maps a dot to a comma and back; only those two are ever passed in by
         * ExtractNumericalPrice.
         */
        private static String GetAnotherSeparator(final String alwaysDotOrComma)
                throws InvalidParameterException
        {
            if (alwaysDotOrComma.equals(DOT))
            {
                return COMMA;
            }
            else if (alwaysDotOrComma.equals(COMMA))
            {
                return DOT;
            }
            else
            {
                throw new InvalidParameterException("Received unknown separator while parsing price string. Separator: " + alwaysDotOrComma);
            }
        }


        private static boolean ValidateLocale(Locale locale)
        {
            try
            {
                // getISO3Language and getISO3Country throw MissingResourceException when there is
                // no three-letter form, which counts as invalid.
                final String threeLetterCode = locale.getISO3Language();
                final String threeLetterCountryCode = locale.getISO3Country();

                return threeLetterCode != null &&
                        !threeLetterCode.isEmpty() &&
                        threeLetterCountryCode != null &&
                        !threeLetterCountryCode.isEmpty();
            }
            catch (MissingResourceException ex)
            {
                return false;
            }
        }
    }


    /**
     * Loads a properties file stored at path inside the app's own package file, read as a zip
     * archive. A missing entry, a missing activity or any other failure returns an empty
     * Properties rather than throwing.
     */
    public static Properties ReadPropertiesFile(final String path)
    {
        final Properties result = new Properties();
        try
        {
            final Activity activity = AdSystem.GetInstance().GetActivity();
            final String sourceDir = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0).sourceDir;
            final ZipFile file = new ZipFile(sourceDir);
            final ZipEntry entry = file.getEntry(path);
            if (entry != null) result.load(file.getInputStream(entry));
            file.close();
        }
        catch (final Exception ignore) {}
        return result;
    }

}
