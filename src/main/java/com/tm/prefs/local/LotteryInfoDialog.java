/*
 * Shows a lottery info dialog in one of three forms, chosen each time the view is bound: a join
 * form for users not taking part, a leave form for participants, and a winner form while the
 * winner pop-up is active. Texts and titles come from LocalPreferences, and each body is parsed as
 * HTML with clickable links. The join and leave buttons write the participation flags back and
 * close the dialog, while the winner form sends the winning code and resets the win state through
 * Utils.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.Html;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tm.monitoring.TMNotification;
import com.tm.util.Utils;
import com.tm.view.R;

public class LotteryInfoDialog extends DialogPreference {
    Context ctx;

    public LotteryInfoDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        // One layout holds the buttons for all three forms; each branch of onBindDialogView makes
        // visible the buttons it uses.
        setDialogLayoutResource(R.layout.dialog_settings_speed_lottery);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Empties the builder's title and buttons, leaving the layout's own title and buttons as
        // the controls.
        builder.setTitle("");
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onBindDialogView(View view) {

        //analyse if in the shared preferences dialog is for normal user or for winner
        //normal user
        boolean showWinner = LocalPreferences.getShowPopUpOnViewStateLotteryWinner() && LocalPreferences.getPopUpValidUntilLotteryWinner() >= System.currentTimeMillis();
        // showWinner holds only when the winner flag is set and its valid-until time, in
        // milliseconds, is not earlier than now; it outranks participation, so a winner sees the
        // winner form whether or not they take part.
        if (!LocalPreferences.takePartOnCompetition() && !showWinner) {

            TextView tv = (TextView) view.findViewById(R.id.info_txt);
            // Makes links in the body respond to taps; Html.fromHtml turns the stored markup into
            // styled text, which is wrapped in a SpannedString.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            String strInfo = LocalPreferences.getPopUpTxtLotteryInfo();
            SpannedString helper = new SpannedString(Html.fromHtml(strInfo));
            tv.setText(helper);

            TextView tv1 = (TextView) view.findViewById(R.id.title);
            strInfo = LocalPreferences.getPopUpTitleLotteryInfo();
            tv1.setText(strInfo);

            Button btnParticipate = (Button) view.findViewById(R.id.info_participate);
            btnParticipate.setVisibility(View.VISIBLE);
            btnParticipate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Joining and leaving both set the show-competition flag to true and differ
                    // only in the take-part flag, which decides the form shown on the next
                    // opening.
                    LocalPreferences.updateShowCompetitionDialog(true);
                    LocalPreferences.updateTakePartOnCompetition(true);
                    final Dialog dialog = getDialog();
                    if (dialog != null) {
                        getDialog().dismiss();
                    }
                }
            });
        } else if (LocalPreferences.takePartOnCompetition() && !showWinner) {
            //participate user
            TextView tv = (TextView) view.findViewById(R.id.info_txt);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            String strInfo = LocalPreferences.getPopUpTxtLotteryInfo();
            SpannedString helper = new SpannedString(Html.fromHtml(strInfo));
            tv.setText(helper);

            TextView tv1 = (TextView) view.findViewById(R.id.title);
            strInfo = LocalPreferences.getPopUpTitleLotteryInfo();
            tv1.setText(strInfo);

            // Participants get the leave button instead of the join button, with the same info
            // text and title.
            Button btnNotParticipate = (Button) view.findViewById(R.id.info_not_participate);
            btnNotParticipate.setVisibility(View.VISIBLE);
            btnNotParticipate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalPreferences.updateShowCompetitionDialog(true);
                    LocalPreferences.updateTakePartOnCompetition(false);
                    final Dialog dialog = getDialog();
                    if (dialog != null) {
                        getDialog().dismiss();
                    }
                }
            });
        } else if (LocalPreferences.getShowPopUpOnViewStateLotteryWinner() && LocalPreferences.getPopUpValidUntilLotteryWinner() >= System.currentTimeMillis()) {
            //winning user
            TextView tv = (TextView) view.findViewById(R.id.info_txt);
            // Winner view, shown only while the valid-until time in milliseconds has not passed.
            // If the winner flag is set but that time is past, the join or leave view is shown
            // instead.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            long winningCode = TMNotification.getWinningCodeFromExtra();
            String winningTxt = LocalPreferences.getPopUpTxtLotteryWinner();
            // The body reads as the winner text, two line breaks, the localized code label, a
            // space and the code taken from TMNotification.
            String strInfo = winningTxt + "<br><br>"+ctx.getString(R.string.evnedex_lottery_winning_code)+" " + winningCode;

            SpannedString helper = new SpannedString(Html.fromHtml(strInfo));
            tv.setText(helper);

            TextView tv1 = (TextView) view.findViewById(R.id.title);
            strInfo = LocalPreferences.getPopUpTitleLotteryWinner();
            tv1.setText(strInfo);

            //create & setup button for redeem
            Button btnRedeemWinning = (Button) view.findViewById(R.id.info_redeem);
            btnRedeemWinning.setVisibility(View.VISIBLE);
            // Redeem first sends the winning code with the stored context, then calls
            // Utils.resetWin, then closes the dialog.
            btnRedeemWinning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //send the winning code
                    Utils.sendWinningCode(ctx);
                    //Reset of winning configs
                    Utils.resetWin();
                    final Dialog dialog = getDialog();
                    if (dialog != null) {
                        getDialog().dismiss();
                    }
                }
            });
            //create & setup button for cancel
            Button btnCancel = (Button) view.findViewById(R.id.info_cancel_on_redeem);
            btnCancel.setVisibility(View.VISIBLE);
            // Cancel only closes the dialog and leaves the winner flags as they are, so the winner
            // form shows again on the next opening while the valid-until time holds.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Dialog dialog = getDialog();
                    if (dialog != null) {
                        getDialog().dismiss();
                    }
                }
            });
            // hide the "don't ask again" cancel button
            Button btnCancelnotAgain = (Button) view.findViewById(R.id.info_cancel_not_ask_again);
            btnCancelnotAgain.setVisibility(View.GONE);
        }
        // The DialogPreference binding runs after whichever branch was taken.
        super.onBindDialogView(view);
    }
}
