/*
 * Downloads the text at a URL on a background thread and hands it to a callback on the UI thread.
 * doInBackground connects to the first parameter, reads the body through inputStreamToString and
 * disconnects in a finally block. onPostExecute then passes the result to the constructor's
 * listener, skipping the call when that listener is null.
 */
package com.dorrodor.highfi.jsonmodeling;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequestTask extends AsyncTask<String, String, String>
{
   private OnTaskCompleted listener;

   //////////////////////////////////////////////////////////////

   public HttpRequestTask(OnTaskCompleted listener)
   {
      this.listener = listener;
   }

   //////////////////////////////////////////////////////////////

   public static String inputStreamToString(InputStream in)
   {
      try
      {
         BufferedReader br = new BufferedReader(new InputStreamReader(in));

         // available() is only a starting capacity hint; the builder grows past it as lines
         // arrive.
         StringBuilder sb = new StringBuilder(in.available());

         String line;

         // readLine drops line terminators, so lines are joined with nothing between them: "a\nb"
         // becomes "ab".
         while ((line = br.readLine()) != null)
         {
            sb.append(line);
         }

         return sb.toString();
      }

      catch (IOException e)
      {
         e.printStackTrace();
      }

      return null;
   }

   //////////////////////////////////////////////////////////////

   @Override
   protected String doInBackground(String... params)
   {
      // Returned unchanged when any exception stops the request, so a failure reaches the listener
      // as an empty string, or as null if reading itself failed.
      String jsonResp = "";

      try
      {
         URL url = new URL(params[0]);

         HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

         try
         {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            jsonResp = inputStreamToString(in);
         }

         finally
         {
            urlConnection.disconnect();
         }
      }

      catch (Exception e)
      {
         e.printStackTrace();
      }

      return jsonResp;
   }

   //////////////////////////////////////////////////////////////

   @Override
   protected void onPostExecute(String result)
   {
      super.onPostExecute(result);

      if (listener != null)
      {
         listener.onTaskCompleted(result);
      }
   }

   //////////////////////////////////////////////////////////////

   public interface OnTaskCompleted
   {
      void onTaskCompleted(String result);
   }
}
