/*
 * Test screen that inflates the test_keyboard layout and, on every creation, fills its
 * modifierKeys container with a new KeyboardFragment.
 */
package com.zalmetix.library.keyboard.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalmetix.library.keyboard.R;
import com.zalmetix.library.keyboard.fragment.KeyboardFragment;

public class KeyboardTestingActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_keyboard);

        // The fragment is placed in the modifierKeys container and the transaction committed.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace rather than add removes whatever fragment the container already holds, so only
        // the new one remains there.
        ft.replace(R.id.modifierKeys, new KeyboardFragment());
        ft.commit();

    }

}
