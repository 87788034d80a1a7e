package com.zalmetix.library.clientviewer.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.object.HciDevice;

public class CapturingEditText extends AppCompatEditText
{
    private HciDevice hciDevice;

    public CapturingEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // The wrapper catches deletions sent through the input connection.
        return new InputConnectionWrapper(super.onCreateInputConnection(outAttrs), true) 
        {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) 
            {
                // Until setKeyboardHCIDevice is called, deletions are only local. A deletion in a
                // non-empty box reaches the remote through the text watcher, so only one in an
                // empty box, which changes nothing locally, is sent here.
                if (hciDevice != null && length() == 0) 
                {
                    try
                    {
                        // Key code 57 is sent as a press followed by a release; failures are
                        // ignored and the local deletion still goes ahead.
                        hciDevice.sendKey(57, true);
                        hciDevice.sendKey(57, false);
                    } catch (CoreMissingException e)
                    {
                        ;
                    }
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }

    public void setKeyboardHCIDevice(HciDevice hciDevice)
    {
        this.hciDevice = hciDevice;
    }
}
