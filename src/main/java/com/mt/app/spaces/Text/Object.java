/*
 * Converts HTML-marked text to plain text. Underline tags first become square brackets, so
 * underlined spans stay visible once the markup is removed.
 */
package com.mt.app.spaces.Text;

import android.os.Build;
import android.text.Html;

public class Object {

    String originalText;

    public Object(String originalText){
        this.originalText = originalText;
    }

    public String prepare(){

        String resultText = originalText.replaceAll("<u>", "[").replaceAll("</u>", "]");

        // From API 24 the flags overload is used, and flag 0 selects legacy parsing mode.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            resultText = Html.fromHtml(resultText, 0).toString();
        } else {
            resultText = Html.fromHtml(resultText).toString();
        }

        return resultText;
    }

}
