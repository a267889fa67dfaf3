/*
 * Two helpers: one hands text to the system share chooser, the other copies text to the clipboard
 * and confirms with a short toast.
 */
package se.elvenia.taxijaktdriver.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import se.elvenia.taxijaktdriver.R;

public class Utils {

    public static void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser has no title, and it is started from the given activity, so an Activity is
        // needed rather than a plain Context.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text serves as both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(context, R.string.Copied, Toast.LENGTH_SHORT).show();
    }
}
