/*
 * Decides when to ask the player to rate the game and shows that request. appLaunched keeps a
 * launch count and a first-launch time in the private "apprater" preferences. Once both thresholds
 * pass, it opens the dialog and passes its editor along, so the third button can later store the
 * opt-out flag that makes appLaunched return at once.
 */
package com.obrerex.magicrampage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class AppRater {

    /**
     * Measured from the stored first launch; 7 days is 604,800,000 ms, which still fits in an int.
     */
    private final static int DAYS_UNTIL_PROMPT = 7;
    private final static int LAUNCHES_UNTIL_PROMPT = 14;

    protected static void appLaunched(Activity mContext) {

        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) { return ; }
      
        SharedPreferences.Editor editor = prefs.edit();
      
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
      
        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch has been stored yet.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
      
        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Example: a fourteenth launch on day 3 fails this test, and each later launch tries
            // again. Rating and remind-later reset nothing, so after that the dialog appears on
            // every launch until the third button is chosen.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
            }
        }
      
        // Commits the count even when the dialog opens; the opt-out flag is committed later by its
        // button.
        editor.commit();
    }   
    
    public static void showRateDialog(final Activity activity, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(activity);
        String rateTitle = activity.getString(R.string.rate) + " " + activity.getString(R.string.app_name);
        dialog.setTitle(rateTitle);

        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(activity);
        tv.setText(R.string.rate_asking);
        tv.setWidth(320);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);
        
        Button b1 = new Button(activity);
        b1.setText(rateTitle);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store listing through the market scheme, with this package name as the
                // id.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                FlurryAgent.logEvent("RATE_RATE_BUTTON_CLICKED");
                dialog.dismiss();
            }
        });        
        ll.addView(b1);

        Button b2 = new Button(activity);
        b2.setText(R.string.remind_later);
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                FlurryAgent.logEvent("RATE_REMIND_ME_LATER_BUTTON_CLICKED");
            }
        });
        ll.addView(b2);

        Button b3 = new Button(activity);
        b3.setText(R.string.no_thanks);
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With a null editor the button only closes the dialog and nothing is stored.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                    FlurryAgent.logEvent("RATE_DONT_SHOW_AGAIN");
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);
        
        dialog.setContentView(ll);        
        dialog.show();        
    }
}
