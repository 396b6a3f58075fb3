/*
 * Gives a static show() that opens a MessageDialog with plain message text and no action line or
 * copy command.
 */
package com.qualelio.login;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Messager {
    public static String copyRegExp = "(\\[.*\\])";
    public static String linkRegExp = "\\<.*\\>";

    public static void show(String message, Context context) {
        MessageDialog dlg = new MessageDialog(context);
        // show() is called first so that onCreate inflates the layout before setContent looks up
        // its views.
        dlg.show();
        dlg.setContent(message, "", "", "");
    }

    private void handleRegExp(String message, String reg, String target) {
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(message);

        if (m.find()) {
            String content = m.group(2);
            switch (target) {

            }
        }
    }
}
