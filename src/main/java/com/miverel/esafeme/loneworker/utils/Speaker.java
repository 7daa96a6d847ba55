/*
 * Wraps TextToSpeech so text is spoken in French on the notification stream, but only once the
 * asynchronous engine setup has succeeded and the owner has allowed speech. The constructor starts
 * the engine, which reports back through onInit; speak returns false until both conditions hold,
 * while pause queues silence either way. destroy shuts the engine down.
 */
package com.miverel.esafeme.loneworker.utils;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

public class Speaker implements TextToSpeech.OnInitListener
{
    private TextToSpeech tts;
    private boolean ready; // Ready for Speaker
    private boolean allowed;

    public Speaker(Context context)
    {
        this.ready = false;
        this.allowed = false;
        this.tts = new TextToSpeech(context, this);
    }

    public boolean isAllowed()
    {
        return this.allowed;
    }

    public void allow(boolean allowed)
    {
        this.allowed = allowed;
    }

    @Override
    public void onInit(int status)
    {
        if (status == TextToSpeech.SUCCESS)
        {
            tts.setLanguage(Locale.FRANCE);
            ready = true;
        }
        else
        {
            ready = false;
        }
    }

    public boolean speak(String text)
    {
        boolean result = false;

        if ((ready == true) && (allowed == true))
        {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
            // QUEUE_ADD appends after anything already queued, including silence from pause,
            // instead of interrupting it.
            tts.speak(text, TextToSpeech.QUEUE_ADD, map);

            result = true;
        }

        return result;
    }

    public void pause(int duration)
    {
        tts.playSilence(duration, TextToSpeech.QUEUE_ADD, null);
    }

    public void destroy()
    {
        tts.shutdown();
    }


}
