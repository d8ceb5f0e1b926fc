package com.caldalia.genericwebapp.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Assets
{

    /**
     * Return true if an asset file with the supplied filename exists, or false otherwise.
     *
     * @param context
     * Context
     * @param filename
     * Filename.
     * @return True if it exists, or false otherwise.
     */
    public static boolean assetExists( Context context, String filename )
    {
        boolean exists = false;
        try {
            // Lists only the top level of the assets folder, so a name that includes a subfolder
            // path never matches.
            String[] list = context.getResources().getAssets().list( "" );
            if( Arrays.asList( list ).contains( filename ) ) {
                exists = true;
            }
        }
        catch( IOException e ) {
            // do nothing
        }
        // A failure to list the assets is reported the same as a missing file.
        return exists;
    }


    /**
     * Returns null when the asset cannot be opened; otherwise the caller owns the stream and must
     * close it.
     */
    private static InputStream loadInputStreamFromAssetFile( Context context, String fileName )
    {
        AssetManager am = context.getAssets();
        try {
            return am.open( fileName );
        }
        catch( IOException e ) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Reads a whole asset as UTF-8 text, returning null if it is missing or reading fails.
     */
    public static String loadContentFromFile( Context context, String fileName )
    {
        InputStream inputStream;

        try {
            inputStream = loadInputStreamFromAssetFile( context, fileName );
            if( inputStream == null ) {
                return null;
            }

            // Assumes that the available method returns the total size of the asset...
            // of course, this does not bode well for enormous assets.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            inputStream.read( buffer );
            inputStream.close();

            return new String( buffer, "UTF-8" );
        }
        catch( IOException e ) {
            e.printStackTrace();
        }
        return null;
    }

}
