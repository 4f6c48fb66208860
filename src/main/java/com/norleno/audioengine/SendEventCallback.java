/*
 * Retrofit callback for an event sync request that only logs the outcome; it ignores the result
 * and the response.
 */
package com.norleno.audioengine;

import com.norleno.audioengine.model.SyncEventResult;
import com.norleno.audioengine.util.FindawayLog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SendEventCallback implements Callback<SyncEventResult>
{
    private static final String TAG = "SendEventCallback";
    
    public SendEventCallback()
    {
    }
    
    @Override
    public void failure(RetrofitError error)
    {
        // A failure is logged with the error's message and nothing is retried.
        FindawayLog.e(TAG, "Sending event failed: " + error.getMessage());
    }

    @Override
    public void success(SyncEventResult result, Response response)
    {
        FindawayLog.i(TAG, "Event successfully sent to Keen!");
    }

}
