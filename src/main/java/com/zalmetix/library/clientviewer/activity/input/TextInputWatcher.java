/*
 * Turns edits in a text box into key and character events on an HciDevice. Each time the text
 * changes, the new text is diffed against the last text sent, as a count of backspaces followed by
 * the characters to retype. The box is cleared after a space or a newline so the diff stays short.
 */
package com.zalmetix.library.clientviewer.activity.input;

import android.text.Editable;
import android.text.TextWatcher;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.HciDevice;

import java.util.ArrayList;

public class TextInputWatcher implements TextWatcher {
    private HciDevice device;
    String lastText = "";

    public TextInputWatcher(HciDevice device) {
        this.device = device;
    }

    /**
     * Walks back from the end until it reaches a position where both strings match and have the
     * same prefix. Each changed or removed position counts as one backspace, and the new
     * characters are collected in order. For example, "abc" to "abd" gives one backspace then 'd',
     * "ab" to "abc" gives no backspace then 'c', and "abc" to "ab" gives one backspace. It returns
     * true if a newline was sent.
     */
    private boolean sendTextChange(String previousValue, String thisValue) throws CoreMissingException {

        if (previousValue.equals(thisValue)) {
            return false;
        }

        ArrayList<Integer> chars = new ArrayList<Integer>();
        int backSpaces = 0;

        for (int i = Math.max(thisValue.length(), previousValue.length()) - 1; i >= 0; --i) {
            if (previousValue.length() - 1 >= i ) {
                if (thisValue.length() - 1 < i) {
                    backSpaces++;
                    continue;
                } else {
                    // The prefix check makes any earlier difference keep the scan going.
                    if (previousValue.charAt(i) != thisValue.charAt(i) || !previousValue.substring(0, i).equals(thisValue.substring(0, i))) {
                        backSpaces++;
                    } else {
                        // no change to this character
                        break;
                    }
                }
            }
            // Also reached when i lies past the end of previousValue, meaning a newly appended
            // character.
            chars.add(0, (int) thisValue.charAt(i));

        }

        int j = 0;
        for (int i = 0; i < backSpaces; ++i) {
            // delete
            device.sendKey(57, true);
            device.sendKey(57, false);
        }
        boolean foundReturn = false;
        try {
            while (j < chars.size()) {
                int ch = chars.get(j);
                try {

                    // Characters from 32 up go out as chars, a newline (10) goes out as a key
                    // press and release, and any other control character is dropped.
                    if (ch >= 32) {
                        Log.d("TextWatcher", "Sending Char "+ch);
                        device.sendChar((char) ch);

                    } else if (ch == 10) {
                        device.sendKey(56, true);
                        device.sendKey(56, false);
                        foundReturn = true;
                    }
                } catch (CoreMissingException ce) {
                    Log.e("TextWatcher", "Core is missing", ce);
                }
                j++;
            }
        } catch (NullPointerException ne) {
        }

        return foundReturn;


    }

    @Override
    public void afterTextChanged(Editable text) {
        Log.d("TextWatcher", "afterTextChanged(" + text.toString() + ")");
        if (text == null) {
            return;
        }
        try {

            boolean goToNextInput = sendTextChange(lastText, text.toString());
            // After a space or a newline the box is cleared and lastText is reset. This keeps the
            // text being diffed short. The clear triggers this callback again, and that call
            // sends nothing because lastText is already empty.
            if (text.toString().contains(" ") || goToNextInput) {
                // Remove previous string text and clear box
                lastText = "";
                text.clear();
            } else {
                lastText = text.toString();
            }
        } catch (CoreMissingException ce) {
            Log.e(ce);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
