/*
 * Shows a welcome prompt that asks for an email address and posts it as a form to a remote
 * endpoint. The address is checked on every edit, which only clears the error, and again when Send
 * is pressed; onStart rebinds Send so an invalid address leaves the dialog open with an error. A
 * valid address disables Send, shows the progress bar and runs RegisterTask. A non-200 result
 * closes the dialog, while a 200 swaps to the success view, which closes itself five seconds
 * later. The registered flag is saved in the instance state so a recreated dialog reopens on the
 * success view. Cancel, a failed request and the timed close each tell a host activity that
 * implements WelcomeListener.
 */
package com.zalmetix.manager.control.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zalmetix.library.common.ui.FormEncoder;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.oem.avitice.R;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class WelcomeDialog extends AppCompatDialogFragment
{
    private static final String LOG_TAG = "f";
    private ProgressBar progressBar;
    private TextInputLayout emailLayout;

    /**
     * Set when the request returns 200, and saved by onSaveInstanceState so the success view
     * survives recreation.
     */
    private boolean registered = false;
    private View welcomeContainer;
    private View successContainer;

    private boolean isEmailValid()
    {
        String email = emailLayout.getEditText().getText().toString();
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z\\.]{2,6}$", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(email).matches();
    }

    private void submitEmail()
    {
        progressBar.setVisibility(View.VISIBLE);
        // The address is read again here, after the Send handler has already checked it.
        new RegisterTask().execute(emailLayout.getEditText().getText().toString());
    }

    private void closeWelcome()
    {
        // Hides the keyboard before telling the host. The dialog itself is closed by the
        // AlertDialog negative button's default dismiss.
        ViewUtils.hideKeyboardFrom(getActivity(), emailLayout);
        notifyHost();
    }

    /**
     * Does nothing when the fragment is detached, because instanceof is false for a null activity,
     * or when the activity does not implement WelcomeListener.
     */
    private void notifyHost()
    {
        FragmentActivity activity = getActivity();
        if (activity instanceof WelcomeListener)
        {
            ((WelcomeListener) activity).onWelcomeDismissed();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View container = inflater.inflate(R.layout.dialog_welcome, null);

        emailLayout = (TextInputLayout) container.findViewById(R.id.emailAddress);
        progressBar = (ProgressBar) container.findViewById(R.id.progressBar);
        welcomeContainer = container.findViewById(R.id.welcomeContainer);
        successContainer = container.findViewById(R.id.successContainer);

        // Only clears an error once the text becomes valid. The error itself is set only when Send
        // is pressed.
        emailLayout.getEditText().addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                if (isEmailValid())
                {
                    emailLayout.setError(null);
                    emailLayout.setErrorEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // One boolean, stored under the same name as its preferences file, limits the page load
        // below to the first creation across app runs. The flag is written right after loadUrl is
        // called, not when the page finishes.
        final SharedPreferences prefs = getActivity().getSharedPreferences("sharedPrefAnalyticsFlag", Context.MODE_PRIVATE);
        final Boolean hasReported = prefs.getBoolean("sharedPrefAnalyticsFlag", false);

        if (!hasReported)
        {
            WebView webView = (WebView) container.findViewById(R.id.webview);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.clearCache(true);
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    Log.d(LOG_TAG, "Loaded Analytics");
                }
            });
            webView.loadUrl("https://update.vendor.example/mobile/clients/");
            prefs.edit().putBoolean("sharedPrefAnalyticsFlag", true).apply();
        }

        // On recreation, the boolean in the saved state is the registered flag, and it brings back
        // the success view in place of the form.
        if (savedInstanceState != null)
        {
            if (ArgumentBundles.getBooleanValue(savedInstanceState))
            {
                welcomeContainer.setVisibility(View.GONE);
                successContainer.setVisibility(View.VISIBLE);
                registered = true;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(container);
        builder.setCustomTitle(inflater.inflate(R.layout.dialog_welcome_title, null));

        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // replaced in onStart so the dialog stays open while the address is checked
            }
        });

        // The boolean in the arguments picks the label, Skip when true and Cancel otherwise.
        // Either label runs closeWelcome.
        int cancelText = ArgumentBundles.getBooleanValue(getArguments()) ? R.string.skip : R.string.cancel;
        builder.setNegativeButton(getString(cancelText), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                closeWelcome();
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        ArgumentBundles.putBooleanValue(outState, registered);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, and then the sizing and
        // rebinding are skipped.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null)
        {
            int width = getResources().getDimensionPixelSize(R.dimen.welcomeDialogWidth);
            int height = getResources().getDimensionPixelSize(R.dimen.welcomeDialogHeight);
            // Sets the window to fixed pixel sizes taken from the dimension resources.
            dialog.getWindow().setLayout(width, height);

            final Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // Send is disabled before the request so the address cannot be posted twice. Nothing
            // in this class enables it again, because every result either closes the dialog or
            // shows the success view.
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (isEmailValid())
                    {
                        ViewUtils.hideKeyboardFrom(getActivity(), emailLayout);
                        positiveButton.setEnabled(false);
                        submitEmail();
                    }
                    else
                    {
                        emailLayout.setError(getString(R.string.invalidEmailAddress));
                    }

                }
            });
        }
    }

    public interface WelcomeListener
    {
        public void onWelcomeDismissed();
    }

    /**
     * Runs registerEmail off the UI thread and hands its status code to onRegistered on the UI
     * thread.
     */
    private class RegisterTask extends AsyncTask<String, Integer, Integer>
    {

        /**
         * Returns the HTTP status code, or -1 when opening, writing or reading the response throws
         * an IOException. The body is the form-encoded map of Email and action=Submit in UTF-8,
         * and the device locale is sent as Accept-Language.
         */
        protected Integer registerEmail(String... params)
        {
            int responseCode = -1;
            String email = params[0];
            HttpURLConnection urlConnection = null;
            BufferedWriter writer = null;

            try
            {
                URL url = new URL("https://update.vendor.example/mobile/clients/");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                HashMap<String, String> values = new HashMap<>();
                values.put("Email", email);
                values.put("action", "Submit");

                writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(FormEncoder.encode(values));
                writer.flush();

                // Reading the status waits for the reply. A failure here also leaves the result at
                // -1.
                responseCode = urlConnection.getResponseCode();
            }
            catch (IOException e)
            {
                // reported as a failed request (-1)
            }
            finally
            {
                // The connection is released before the writer is closed. A failure while closing
                // is only logged and does not change the returned code.
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }


                try
                {
                    if (writer != null)
                    {
                        writer.close();
                    }
                }
                catch (IOException e)
                {
                    Log.e(LOG_TAG, "IOException", e);
                }
            }

            return responseCode;
        }

        @Override
        protected Integer doInBackground(String... strings)
        {
            return registerEmail(strings);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            onRegistered(result);
        }

        protected void onRegistered(Integer result)
        {
            // Any status other than 200, including -1, closes the dialog quietly and tells the
            // host. A dialog already detached by a rotation is left to its new instance.
            if (result != HttpURLConnection.HTTP_OK)
            {
                Log.w(LOG_TAG, "Register request code: " + result);
                notifyHost();
                if (isAdded())
                    dismissAllowingStateLoss();
            }
            else
            {
                // On success the form is replaced by the success view, and registered is set so a
                // recreation keeps showing it.
                progressBar.setVisibility(View.GONE);
                welcomeContainer.setVisibility(View.GONE);
                registered = true;
                successContainer.setVisibility(View.VISIBLE);

                // After 5 s the success view closes itself, but only if the dialog is still
                // attached at that point. The check and the dismiss run on the UI thread.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getDialog() != null)
                        {
                            notifyHost();
                            dismissAllowingStateLoss();
                        }
                    }
                }, 5000);
            }
        }


    }
}
