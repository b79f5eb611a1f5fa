/*
 * Static helpers for a floating video player app. They decode marker-wrapped Base64 strings,
 * format view counts and publish times for display, and build share, feedback and permission
 * intents. Several methods show dialogs or send broadcasts with fixed action strings, which carry
 * the result to receivers elsewhere: a clicked video list, a player size change, sign-in or its
 * cancellation, and a trending-keyword reload. The player size and login dialogs use
 * getOverlayWindowType only when canDrawOverlays allows it, so they can also appear over other
 * apps.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.video.floating.play.R;
import com.video.floating.play.object.VideoObject;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class AppUtils {
    /**
     * Unit suffixes indexed by the engineering exponent divided by three: exponent 0 gives "", 3
     * gives "K", 6 gives "M", 9 gives "B".
     */
    private static String[] suffixes = new String[]{"","K", "M", "B", "T"};
    /**
     * Longest string formatCount keeps before it drops decimal digits.
     */
    private static int maxLength = 4;
    /**
     * Each permission request gets its own code so a result callback can tell the three requests
     * apart.
     */
    private static int requestCodeNetworkState = 11;
    private static int requestCodeWriteStorage = 12;
    private static int requestCodeReadStorage = 13;

    /**
     * Removes every marker occurrence first, because the marker is not Base64 and would corrupt
     * the decode. Any failure, such as bad padding or a null key, is printed and yields an empty
     * string, so callers cannot tell a failure from an empty payload.
     */
    public static String decode(String key) {
        try {
            key = AppUtils.stripMarker(key);
            return new String(Base64.decode(key, 0), "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static String stripMarker(String secretKey) {
        return secretKey.replaceAll("Wa8S", "");
    }

    /**
     * Starts the activity without FLAG_ACTIVITY_NEW_TASK, so the context should be an Activity.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Takes a comma-separated list and returns one entry chosen uniformly at random; a string with
     * no comma is returned unchanged.
     */
    public static String pickRandom(String ids) {
        String[] arrayIds = ids.split(",");
        if (arrayIds.length > 1) {
            Random rd = new Random();
            return arrayIds[rd.nextInt(arrayIds.length)];
        }
        return ids;
    }

    public static void showToast(Context mContext, String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the platform's status bar dimension by name; returns 0 when that resource does not
     * exist.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Scales by 720/1280 with integer division, which truncates: 100 gives 72000 / 1280 = 56.
     */
    public static int scaleTo720p(int pValue) {
        return pValue * 720 / 1280;
    }

    public static boolean isTablet(Context context) {
        // True for both large and extra-large screen layouts, since the size bits are compared
        // with >=.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Only the first two characters are checked, so the id needs at least two characters or
     * substring throws; "UUabc" becomes "UCabc", and any other prefix is returned as is.
     */
    public static String convertUuToUc(String playlistId) {
        String playlistPrefix = playlistId.substring(0, 2);
        if (playlistPrefix.equals("UU")) {
            return playlistPrefix.replace("UU", "UC") + playlistId.substring(2);
        }
        return playlistId;
    }

    public static String convertUcToUu(String playlistId) {
        String playlistPrefix = playlistId.substring(0, 2);
        if (playlistPrefix.equals("UC")) {
            return playlistPrefix.replace("UC", "UU") + playlistId.substring(2);
        }
        return playlistId;
    }

    /**
     * Lists over 160 items are cut to 51 items around the clicked position. With the threshold at
     * size - 50, the loops never go out of range.
     */
    public static void broadcastVideoList(Context context, ArrayList<VideoObject> videoLists, int position) {
        final int MAX_SIZE = 160;
        final int SUB_SIZE = 50;
        ArrayList<VideoObject> videoObjectArrayList = new ArrayList<>();
        int videoListSize = videoLists.size();
        if (videoListSize > MAX_SIZE) {
            // Long lists are cut to a window of items around the clicked position
            videoListSize = videoListSize - SUB_SIZE;
            // Near the end the window runs backwards: with 200 items and position 170 it holds
            // indexes 170 down to 120. Otherwise it runs forwards: position 10 gives 10 to 60.
            if (position >= videoListSize) {
                for (int s = position; s >= position - SUB_SIZE; s--) {
                    videoObjectArrayList.add(videoLists.get(s));
                }
                // The clicked item is now at index 0 of the trimmed list, so the position sent
                // must be 0.
                position = 0;
            } else if (position < videoListSize) {
                for (int s = position; s <= position + SUB_SIZE; s++) {
                    videoObjectArrayList.add(videoLists.get(s));
                }
                position = 0;
            }
        } else {
            videoObjectArrayList = videoLists;
        }
        Intent intent = new Intent("action.it.com.item.listview.clicked");
        intent.putParcelableArrayListExtra("videoLists", videoObjectArrayList);
        intent.putExtra("videoPosition", position);
        context.sendBroadcast(intent);
        // Sent after the list broadcast, on every click.
        Intent hidAds = new Intent("action.it.INTENT_HIDDEN_ADS_WHEN_PLAYING");
        context.sendBroadcast(hidAds);
    }

    /**
     * The "##0E0" pattern gives engineering notation, where the exponent is a multiple of three.
     * Its last digit picks the suffix. A formatted "5.821E3" becomes "5.821K", and the loop then
     * drops the digit before the suffix until at most four characters remain and no bare
     * "digits.letter" form is left: "5.82K", then "5.8K".
     */
    public static String formatCount(long count) {
        DecimalFormat format = new DecimalFormat("##0E0");
        String formatted = format.format(count);
        formatted = formatted.replaceAll("E[0-9]", suffixes[Character.getNumericValue(formatted.charAt(formatted.length() - 1)) / 3]);
        while (formatted.length() > maxLength || formatted.matches("[0-9]+\\.[A-Z]")) {
            formatted = formatted.substring(0, formatted.length() - 2) + formatted.substring(formatted.length() - 1);
        }
        return formatted;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatTimeAgo(String publishedAt) {
        if (!TextUtils.isEmpty(publishedAt)) {

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                Date past = format.parse(publishedAt);
                Date now = new Date();
                long seconds = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - past.getTime());
                long minutes = TimeUnit.MILLISECONDS.toMinutes(now.getTime() - past.getTime());
                long hours = TimeUnit.MILLISECONDS.toHours(now.getTime() - past.getTime());
                long days = TimeUnit.MILLISECONDS.toDays(now.getTime() - past.getTime());
                // Weeks, months and years are counted in fixed seconds: a month is 30 days and a
                // year 360 days.
                long week = seconds / 604800;
                long month = seconds / 2592000;
                long year = seconds / 31104000;

                // The first matching unit wins: 34 days gives week 4, "4 weeks ago"; 40 days gives
                // week 5, so it falls through to month 1, "1 month ago".
                if (seconds < 60) {
                    return seconds + " seconds ago";
                } else if (minutes < 60) {
                    return minutes > 1 ? minutes + " minutes ago" : minutes + " minute ago";
                } else if (hours < 24) {
                    return hours > 1 ? hours + " hours ago" : hours + " hour ago";
                } else if (days < 7) {
                    return days > 1 ? days + " days ago" : days + " day ago";
                } else if (week < 5) {
                    return week > 1 ? week + " weeks ago" : week + " week ago";
                } else if (month < 12) {
                    return month > 1 ? month + " months ago" : month + " month ago";
                } else {
                    return year > 1 ? year + " years ago" : year + " year ago";
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Uses ACTION_SENDTO with a mailto address so only mail apps handle it. NEW_TASK lets a
     * non-Activity context start it.
     */
    public static void sendFeedback(Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("text/plain");
        String subject = "Feedback for " + context.getResources().getString(R.string.app_name);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        emailIntent.setData(Uri.parse("mailto:feedback@app.example"));
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(emailIntent);
    }

    /**
     * Builds a watch link from the video id and opens a chooser. NEW_TASK is set on the chooser,
     * not the inner intent, because the chooser is what gets started.
     */
    public static void shareVideo(Context context, VideoObject videoObject) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        String link = "https://www.youtube.com/watch?v=%s";
        share.putExtra(Intent.EXTRA_TEXT, String.format(link, videoObject.getVideoId()));
        share.setType("text/plain");
        String title = "Complete With";
        Intent chooser = Intent.createChooser(share, title);
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Unlike shareVideo, no NEW_TASK flag is set, so the context should be an Activity.
     */
    public static void shareText(Context context, String url) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, url);
        share.setType("text/plain");
        String title = "Share";
        Intent chooser = Intent.createChooser(share, title);
        context.startActivity(chooser);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void requestPermissions(Activity activity) {
        boolean hasPermission1 = (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission1) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.ACCESS_NETWORK_STATE},
                    requestCodeNetworkState);
        }
        boolean writeAccessStorage = (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!writeAccessStorage) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCodeWriteStorage);
        }

        boolean readAccessStorage = (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!readAccessStorage) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    requestCodeReadStorage);
        }
    }

    public static boolean isAutoRotateEnabled(Context context) {
        // The setting is 1 when rotation follows the accelerometer; 0 is used when it is absent.
        int isRotate = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        boolean rotateScreen = false;
        if (isRotate == 1) {
            rotateScreen = true;
        } else {
            rotateScreen = false;
        }
        return rotateScreen;
    }

    /**
     * Item indexes 0 to 3 are what AppPreferences stores as the floating size, so the stored value
     * preselects the matching item.
     */
    public static void showPlayerSizeDialog(Context context) {
        final AppPreferences pref = new AppPreferences(context);
        //array of items
        final String[] items = {"Small", "Normal", "Medium", "Large"};
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog_Custom));
        int checked = pref.getFloatingSize();
        builder.setTitle("Player Size");
        builder.setSingleChoiceItems(items, checked,
                new DialogInterface.OnClickListener() {
                    // Left empty so a choice takes effect only when Ok is pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AlertDialog alert = (AlertDialog) dialog;
                // Reads the choice from the list's checked position at Ok time, saves it, and
                // broadcasts so the player can resize.
                int position = alert.getListView().getCheckedItemPosition();
                pref.setFloatingSize(position);
                Intent intent = new Intent("action.it.com.INTENT_PLAYER_SIZE_CHANGED");
                context.sendBroadcast(intent);
            }
        });
        AlertDialog dialog = builder.create();
        // Without overlay permission, setting an overlay type makes show() fail, so the dialog
        // keeps its default type.
        if (canDrawOverlays(context)) dialog.getWindow().setType(AppUtils.getOverlayWindowType());
        dialog.show();
    }

    /**
     * Replaces every "s28" in the URL with "s100"; null passes through unchanged.
     */
    public static String toHighResThumbnail(String url) {
        String modified = url;
        if (modified != null) {
            modified = (modified.contains("s28")) ? modified.replaceAll("s28", "s100") : modified;
        }
        return modified;
    }

    public static int dpToPx(Activity activity, int dp) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Uses the horizontal physical dpi rather than the density bucket: with xdpi 320, 10 dp
        // gives round(10 * 320 / 160) = 20 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Yes broadcasts a sign-in request. No calls cancel(), and so does a back press since the
     * dialog is cancelable. Both paths reach the cancel listener, which broadcasts the
     * cancellation once.
     */
    public static void showLoginDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog_Custom));
        builder.setTitle("Notification")
                .setMessage(context.getResources().getString(R.string.message_login))
                .setCancelable(true)
                .setPositiveButton(context.getResources().getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent loginAccountIntent = new Intent("action.music.ytfor.signin.account");
                        context.sendBroadcast(loginAccountIntent);
                    }
                }).setNegativeButton(context.getResources().getString(R.string.text_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                context.sendBroadcast(new Intent("action.music.ytfor.cancel.signin.account"));
            }
        });
        AlertDialog dialog = builder.create();
        if (canDrawOverlays(context)) dialog.getWindow().setType(AppUtils.getOverlayWindowType());
        dialog.show();
    }

    public static void showAddKeywordDialog(Context context) {
        TrendingKeyManager trendingKeyManager = new TrendingKeyManager(context);
        final AppPreferences prefs = new AppPreferences(context);
        final InputMethodManager inputMethodManager = (InputMethodManager)
                context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open before the dialog appears; both buttons hide it again.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Add new keyword");
        LinearLayout layout = new LinearLayout(context);
        ViewGroup.LayoutParams parms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(parms);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 50, 50, 0);
        final EditText input = new EditText(context);
        input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setHint("Input keyword here");
        input.setHintTextColor(Color.GRAY);
        input.setTextColor(Color.BLACK);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setSingleLine();
        layout.addView(input);
        alertDialog.setView(layout);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String keyword = input.getText().toString().trim();
                // An empty or whitespace-only keyword only shows a toast; the explicit dismiss and
                // keyboard hiding are skipped.
                if (TextUtils.isEmpty(keyword)) {
                    Toast.makeText(context, "Fail. Keyword can not be null!", Toast.LENGTH_SHORT).show();
                } else {
                    // hasKey rejects a keyword that already exists.
                    if (trendingKeyManager.hasKey(keyword)) {
                        Toast.makeText(context, "Fail! This keyword is exits, please try again.", Toast.LENGTH_SHORT).show();
                    } else {
                        MutableIndexLabel indexLabel = new MutableIndexLabel();
                        indexLabel.setLabel(keyword);
                        // The stored counter becomes the new key's index and is then incremented,
                        // so successive keywords get increasing indexes.
                        indexLabel.setIndex(prefs.getCountTrendingSearch());
                        trendingKeyManager.addKey(indexLabel);
                        prefs.setCountTrendingSearch(prefs.getCountTrendingSearch() + 1);
                        // Tells listeners to reload the trending list after a key is added.
                        Intent intent = new Intent("action.it.com.ACTION_RELOAD_TRENDING");
                        context.sendBroadcast(intent);
                    }
                    inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    dialog.dismiss();
                }
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }
    public static int getOverlayWindowType() {
        // From Android O, TYPE_APPLICATION_OVERLAY is the overlay type apps must use; earlier
        // versions use TYPE_SYSTEM_ALERT.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    /**
     * Whether an overlay window may be shown: below API 23 the manifest's permission is granted at
     * install, from 23 the user allows it in the settings. Without it, showing an overlay type
     * fails, so a dialog keeps its ordinary type.
     */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
}
