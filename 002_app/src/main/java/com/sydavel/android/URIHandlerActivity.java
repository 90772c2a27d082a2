/*
 * Handles VIEW intents whose data string holds a 32-character lowercase hex hash and an id
 * parameter. Both values are packed into an "item" query under the keys category and _id, and
 * MediaPlayerStream is started with it. The activity finishes on every path, whether or not
 * playback was started.
 */
package com.sydavel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import app.eldabex.AppUtils;

import com.sydavel.videoplayers.MediaPlayerStream;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URIHandlerActivity extends Activity
{
    public static final String CLASS_NAME = URIHandlerActivity.class.getName();

    /**
     * Finds the first run of 32 lowercase hex characters anywhere in the data, including the first
     * 32 characters of a longer run.
     */
    public static final Pattern HASH_PATTERN = Pattern.compile("[a-f0-9]{32}");
    /**
     * Captures the shortest text after the first "id=" up to the next ampersand; for example
     * "id=42&x" yields 42, and an id with no ampersand after it yields nothing.
     */
    public static final Pattern ID_PATTERN = Pattern.compile("id=(.+?)&");

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action))
        {
            String data = intent.getDataString();

            String hash = null, categoryId = null;
            if(data != null)
            {
                Matcher hashMatcher = HASH_PATTERN.matcher(data);
                if(hashMatcher.find())
                    hash = hashMatcher.group(0);

                Matcher categoryMatches = ID_PATTERN.matcher(data);
                if(categoryMatches.find())
                    categoryId = categoryMatches.group(1);

                // Both parts are required; if either is missing, nothing is started and the
                // activity just finishes.
                if(categoryId != null && hash != null)
                {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("category", categoryId);
                    params.put("_id", hash);

                    Intent playIntent = new Intent(this, MediaPlayerStream.class);
                    playIntent.putExtra("item", AppUtils.buildQuery(params));

                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    startActivity(playIntent);
                }
            }
        }

        // Reached on every path, so this activity never stays on screen.
        finish();
    }
}
