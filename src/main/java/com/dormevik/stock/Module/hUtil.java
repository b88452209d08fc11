/*
 * Static UI helpers that sum the size of a directory tree, show alert dialogs and format today's
 * date. The MessageBox overloads post their work to the main looper, so they can be called from
 * background threads such as the synchronous hApi callbacks. The first two MessageBox overloads
 * cast the context to Activity, and vipmsgBox casts it to MainActivity.
 */
package com.dormevik.stock.Module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.dormevik.stock.MainActivity;
import com.dormevik.stock.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class hUtil {

    /**
     * Recursively adds up the file lengths in bytes under dir, descending into every subdirectory
     * and printing each file's name and size to standard output. For example, a folder holding a
     * 100-byte file and a subfolder with a 50-byte file gives 150.
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                System.out.println(file.getName() + " " + file.length());
                size += file.length();
            } else {
                size += getFolderSize(file);
            }
        }
        return size;
    }

    /**
     * Unlike MessageBox, this shows the dialog directly on the calling thread, so it must run on
     * the main thread. Only the positive button acts: it casts the context to MainActivity and
     * opens the payment page. The negative button and cancel just dismiss the dialog.
     */
    public static void vipmsgBox(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.vipmove_text).setNegativeButton(R.string.vipmove_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton(R.string.vipmove_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) context).movePayPage();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        }).show();
    }

    public static void MessageBox(final Context context,final String msg)
    {
        // Posting to the main looper lets callers use this from any thread; the dialog is built
        // only when the runnable runs.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // The activity may have begun finishing between the post and the run, and in that
                // case no dialog is shown.
                if (((Activity)context).isFinishing())
                    return;
                androidx.appcompat.app.AlertDialog.Builder builder=new androidx.appcompat.app.AlertDialog.Builder(context);
                // The listener is empty, but clicking the button still dismisses the dialog.
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.setMessage(msg);
                builder.show();
            }
        });
    }

    /**
     * Works like the two-argument form, except the caller's listener handles the single button;
     * with a null listener the click only dismisses the dialog.
     */
    public static void MessageBox(final Context context,final String msg,final DialogInterface.OnClickListener l)
    {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (((Activity)context).isFinishing())
                    return;
                androidx.appcompat.app.AlertDialog.Builder builder=new androidx.appcompat.app.AlertDialog.Builder(context);
                builder.setPositiveButton("확인", l);

                builder.setMessage(msg);
                builder.show();
            }
        });
    }


    /**
     * A two-button variant with a title and a cancel listener. It skips the finishing check, and
     * the context goes straight to the builder without a cast.
     */
    public static void MessageBox(final Context context,final String title, final String msg, final String negative, final String positive, final DialogInterface.OnClickListener negativeListener, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnCancelListener cancelListener)
    {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                androidx.appcompat.app.AlertDialog.Builder builder=new androidx.appcompat.app.AlertDialog.Builder(context);
                builder.setNegativeButton(negative, negativeListener);
                builder.setPositiveButton(positive, positiveListener);
                builder.setOnCancelListener(cancelListener);

                builder.setMessage(msg);
                builder.setTitle(title);
                builder.show();
            }
        });
    }

    /**
     * Formats the current moment in the device's default time zone as a four-digit year and
     * two-digit month and day, with the literal characters from the pattern between them. A new
     * formatter is made on each call, so callers share no formatter state.
     */
    public static String stringTodayad() {

        SimpleDateFormat simpl = new SimpleDateFormat("yyyy년 MM월 dd일",Locale.KOREA);

        return simpl.format(new Date());
    }
}
