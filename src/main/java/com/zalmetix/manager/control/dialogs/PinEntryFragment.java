package com.zalmetix.manager.control.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmetix.library.common.viewmode.LoggingFragment;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.oem.avitice.R;

/**
 * Five-digit PIN keypad. The digits are returned to the hosting activity as a string result, and
 * the activity then finishes.
 */
public class PinEntryFragment extends LoggingFragment {

    private EditText pinOne;
    private EditText pinTwo;
    private EditText pinThree;
    private EditText pinFour;
    private EditText pinFive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_pin_entry, container, false);

        TextView keypadNumberOne = (TextView)root.findViewById(R.id.keypadOne);
        TextView keypadNumberTwo = (TextView)root.findViewById(R.id.keypadTwo);
        TextView keypadNumberThree = (TextView)root.findViewById(R.id.keypadThree);
        TextView keypadNumberFour = (TextView)root.findViewById(R.id.keypadFour);
        TextView keypadNumberFive = (TextView)root.findViewById(R.id.keypadFive);
        TextView keypadNumberSix = (TextView)root.findViewById(R.id.keypadSix);
        TextView keypadNumberSeven = (TextView)root.findViewById(R.id.keypadSeven);
        TextView keypadNumberEight = (TextView)root.findViewById(R.id.keypadEight);
        TextView keypadNumberNine = (TextView)root.findViewById(R.id.keypadNine);
        TextView keypadNumberZero = (TextView)root.findViewById(R.id.keypadZero);

        keypadNumberOne.setOnClickListener(new DigitClickListener(1));
        keypadNumberTwo.setOnClickListener(new DigitClickListener(2));
        keypadNumberThree.setOnClickListener(new DigitClickListener(3));
        keypadNumberFour.setOnClickListener(new DigitClickListener(4));
        keypadNumberFive.setOnClickListener(new DigitClickListener(5));
        keypadNumberSix.setOnClickListener(new DigitClickListener(6));
        keypadNumberSeven.setOnClickListener(new DigitClickListener(7));
        keypadNumberEight.setOnClickListener(new DigitClickListener(8));
        keypadNumberNine.setOnClickListener(new DigitClickListener(9));
        keypadNumberZero.setOnClickListener(new DigitClickListener(0));

        pinOne = (EditText) root.findViewById(R.id.pin1);
        pinTwo = (EditText) root.findViewById(R.id.pin2);
        pinThree = (EditText) root.findViewById(R.id.pin3);
        pinFour = (EditText) root.findViewById(R.id.pin4);
        pinFive = (EditText) root.findViewById(R.id.pin5);

        final LinearLayout connectButton = (LinearLayout) root.findViewById(R.id.connect);

        // The boxes fill left to right, so a filled fifth box means all five are set. Connect is
        // enabled only then.
        if(pinFive.getText().toString().equals(""))
            connectButton.setEnabled(false);
        else
            connectButton.setEnabled(true);

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The digits are concatenated in box order, e.g. pressing 1, 2, 3, 4, 5 gives
                // "12345".
                String pinCode = pinOne.getText().toString()+pinTwo.getText().toString()+pinThree.getText().toString()+pinFour.getText().toString()+pinFive.getText().toString();
                getActivity().setResult(Activity.RESULT_OK, ArgumentBundles.createStringIntent(pinCode));
                getActivity().finish();
            }
        });

        // Keeps Connect in step with the fifth box as digits are added or deleted.
        pinFive.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().equals(""))
                    connectButton.setEnabled(false);
                else
                    connectButton.setEnabled(true);
            }
        });

        View deleteButton = root.findViewById(R.id.inputDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clears the last filled box, the reverse of the fill order. With all boxes empty
                // it does nothing.
                if(!pinFive.getText().toString().equals(""))
                    pinFive.setText("");
                else if(!pinFour.getText().toString().equals(""))
                    pinFour.setText("");
                else if(!pinThree.getText().toString().equals(""))
                    pinThree.setText("");
                else if(!pinTwo.getText().toString().equals(""))
                    pinTwo.setText("");
                else if (!pinOne.getText().toString().equals(""))
                    pinOne.setText("");

            }
        });
        return root;
    }


    /**
     * One listener per keypad key; the digit is stored as text, e.g. 7 becomes "7".
     */
    private class DigitClickListener implements View.OnClickListener {

        private String digit = "";

        DigitClickListener(int digit) {
            this.digit = String.valueOf(digit);
        }

        @Override
        public void onClick(View v) {
            // Puts the digit in the first empty box. Once all five are filled, further presses are
            // ignored.
            if(pinOne.getText().toString().equals(""))
                pinOne.setText(digit);
            else if (pinTwo.getText().toString().equals(""))
                pinTwo.setText(digit);
            else if (pinThree.getText().toString().equals(""))
                pinThree.setText(digit);
            else if (pinFour.getText().toString().equals(""))
                pinFour.setText(digit);
            else if (pinFive.getText().toString().equals(""))
                pinFive.setText(digit);

        }
    }
}
