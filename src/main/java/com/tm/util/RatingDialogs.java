/*
 * Shows a rating dialog built from the dialog_rating layout and routes the user by the stars
 * chosen when OK is pressed. A high rating opens the address in the play_store_url string; a lower
 * one opens BugReportingActivity. Either way, the rating count stored in PreferenceStore is reset.
 */
package com.tm.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import com.evnedex.tmplus.R;
import com.tm.activities.BugReportingActivity;
import com.tm.PreferenceStore;

public final class RatingDialogs {

  public static AlertDialog.Builder newDialogBuilder(Context context) {
    return new AlertDialog.Builder(context);
  }

  public static AlertDialog showRatingDialog(Context context) {
    AlertDialog.Builder builder = newDialogBuilder(context);
    // Get the layout inflater
    LayoutInflater inflater = LayoutInflater.from(context);

    // Inflate the layout for the dialog
    // Pass null as the parent view because its going in the dialog layout
    View dialogView = inflater.inflate(R.layout.dialog_rating, null);

    builder.setTitle(R.string.feedback_dialog_title)
        .setView(dialogView)
        .setPositiveButton(android.R.string.ok, new RatingClickListener(context));

    return builder.show();
  }

  static class RatingClickListener implements DialogInterface.OnClickListener {
    private Context context;

    public RatingClickListener(Context ctx) {
      this.context = ctx;
    }

    /**
     * A rating of 4 or more also marks the rating as done in PreferenceStore. The whole-star value
     * comes from getRating2. A DialogInterface that is not a Dialog skips all of this and is only
     * dismissed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (dialog instanceof Dialog) {
        int rating = getRating2((Dialog) dialog);
        if (rating >= 4) {
          String url = context.getString(R.string.play_store_url);
          Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          context.startActivity(rateIntent);
          PreferenceStore.setRatingDone(true);
        } else {
          Intent intent = new Intent(context, BugReportingActivity.class);
          context.startActivity(intent);
        }
        PreferenceStore.resetRatingCount();
      }

      dialog.dismiss();
    }

    /**
     * The cast truncates the RatingBar value, so 3.5 stars becomes 3 and leads to the bug report
     * screen.
     */
    private int getRating2(Dialog dialog) {
      RatingBar rating = (RatingBar) dialog.findViewById(R.id.dialog_rating);
      return (int) rating.getRating();
    }
  }
}
