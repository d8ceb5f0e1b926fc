/*
 * Speaks text through Android text-to-speech, creating the engine only on the first speak call;
 * that call stores its phrase, and onInit speaks it once the engine reports ready.
 */
package com.caldalia.genericwebapp.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public class Talker implements TextToSpeech.OnInitListener
{
    private final Context mContext;
    TextToSpeech tts = null;
    CharSequence queuedPhrase;

    public Talker( Context context )
    {
        this.mContext = context;
    }

    public void speak( CharSequence phrase )
    {
        if( tts == null )
        {
            initialise();
            queuedPhrase = phrase;
            return;
        }
        // QUEUE_ADD appends after any speech in progress rather than cutting it off.
        tts.speak( phrase, TextToSpeech.QUEUE_ADD, null, null );
    }

    public void shutdown()
    {
        if( tts != null )
        {
            tts.shutdown();
        }
    }

    private void initialise()
    {
        tts = new TextToSpeech( mContext, this );
    }

    @Override
    public void onInit( int status )
    {
        Logger.d( "Speach Initialised" );
        if( queuedPhrase != null )
        {
            speak( queuedPhrase );
            // Cleared so the phrase plays only once.
            queuedPhrase = null;
        }
    }
}
