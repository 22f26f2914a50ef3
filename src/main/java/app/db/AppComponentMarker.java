package app.db;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The date and time formats the app's components share. Stored dates are "2024-05-31" and stored
 * times "09:00 AM"; in 24-hour mode times are shown as "21:00".
 */
public interface AppComponentMarker {

    SimpleDateFormat storageDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE, d MMM yyyy", Locale.ENGLISH);
    SimpleDateFormat shortDateFormat = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
    SimpleDateFormat displayTimeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    SimpleDateFormat storageTimeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
}
