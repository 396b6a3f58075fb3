/*
 * Appends link text to a SpannableStringBuilder, coloring it and making it clickable; a click
 * opens the link in an external viewer or in the SDK's own page opener, chosen by host.
 */
package com.qualelio.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.qualelio.taomeesdk.QualelioSDK;

public class ClickableStrUtil {

    protected Activity gameActivity;
    /**
     * Public and mutable; changing it affects later two-argument calls and the default color of
     * new TextClick spans.
     */
    public static String primaryColor = "#FF8243";

    public ClickableStrUtil(Activity gameActivity) {
        this.gameActivity = gameActivity;
    }

    public void buildClickableString(SpannableStringBuilder sp, String name, String intentUrl) {
        this.buildClickableString(sp, name, intentUrl, primaryColor);
    }

    public void buildClickableString(SpannableStringBuilder sp, String name, String intentUrl, String color) {
        // The start index is taken before appending, so both spans cover just the new text: with
        // "Read " (5 chars) already in the builder and name "Terms", the spans cover 5 to 10.
        int start = sp.length();
        sp.append(name);
        // parseColor throws IllegalArgumentException on an unrecognized color string.
        sp.setSpan(new ForegroundColorSpan(Color.parseColor(color)), start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextClick click = new TextClick(intentUrl, gameActivity);
        click.color = color;
        // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out of the link.
        sp.setSpan(click, start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static class TextClick extends ClickableSpan {

        protected Activity gameActivity;
        protected String intentUrl;
        protected String color = primaryColor;
        public TextClick(String url, Activity activity) {
            this.intentUrl = url;
            this.gameActivity = activity;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setUnderlineText(false);
            // Paints the link in the color passed to buildClickableString, primaryColor unless
            // another was given.
            ds.setColor(Color.parseColor(color));
        }

        @Override
        public void onClick(@NonNull View view) {
            Uri url = Uri.parse(intentUrl);
            // A host in QualelioSDK.outlinks opens with an ACTION_VIEW intent; any other host goes
            // to the SDK's own openUrl.
            if (QualelioSDK.outlinks.contains(url.getHost())) {
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                gameActivity.startActivity(intent);
            } else {
                QualelioSDK.getInstance().openUrl(intentUrl, gameActivity);
            }
        }
    }
}
