/*
 * Uploads a stream to a URL as a multipart/form-data POST, with two text fields, title and
 * description, ahead of a file part named by fileName. The constructor parses the URL and stores
 * the field values. uploadFile keeps the given stream and calls sendRequest, which writes the
 * body, closes the stream, logs the status and response text, and rethrows any IOException to the
 * caller. The whole upload runs on the calling thread, and run does no work.
 */
package app.db;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpFileUpload implements Runnable
{
    URL url;
    String title, description;
    FileInputStream input = null;
    protected String fileName = "_mobjobsheet_lite.db";

    /**
     * If the URL string cannot be parsed, the exception is only logged. Because title and
     * description are assigned after the URL, all three fields then stay null.
     */
    public HttpFileUpload(String urlstr, String title, String description)
    {
        try
        {
            this.url = new URL(urlstr);
            this.title=title;
            this.description=description;
        }
        catch(Exception e)
        {
            Log.i("HttpFileUpload","URL Malformatted");
        }
    }
    /**
     * Runs the whole request synchronously on the caller's thread. After a successful write the
     * stream has been closed, so each stream serves one upload.
     */
    public void uploadFile(FileInputStream input) throws IOException
    {
        this.input = input;
        sendRequest();
    }


    void sendRequest() throws IOException
    {
        try
        {
            Log.e("fSnd", "Starting Http File Sending to URL");
            // Open a HTTP connection to the URL
            HttpURLConnection conn = (HttpURLConnection) this.url.openConnection();
            // Allow Inputs
            conn.setDoInput(true);
            // Allow Outputs
            conn.setDoOutput(true);
            // Don't use a cached copy.
            conn.setUseCaches(false);
            // Use a post method.
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // The boundary separates every part, so it must not occur inside the title, the
            // description or the file bytes, or the body would be split in the wrong places.
            String boundary = "*****";
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // Failures while sending the body, an error status included, are logged and thrown
            try
            {
                DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );
                // Each part is a boundary line, a Content-Disposition header, a blank line, then
                // the value. writeBytes keeps only the low byte of each char, so the text fields
                // go out as single-byte characters.
                dos.writeBytes("--" + boundary + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"title\"" + "\r\n");
                dos.writeBytes("\r\n");
                dos.writeBytes(this.title);
                dos.writeBytes("\r\n");
                dos.writeBytes("--" + boundary + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"description\"" + "\r\n");
                dos.writeBytes("\r\n");
                dos.writeBytes(this.description);
                dos.writeBytes("\r\n");
                dos.writeBytes("--" + boundary + "\r\n");

                // The file is sent under the form field "uploadedfile" with the upload's file name
                // (the database's unless a subclass names another).
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""+fileName+"\"" + "\r\n");
                dos.writeBytes("\r\n");
                Log.e("fSnd", "Headers are written");
                // create a buffer of maximum size
                int bytesAvailable = this.input.available();
                int maxBufferSize = 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];
                // read file and write it into form...
                int bytesRead = this.input.read(buffer, 0, bufferSize);

                while (bytesRead > 0)
                {
                    dos.write(buffer, 0, bufferSize);
                    bytesAvailable = this.input.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = this.input.read(buffer, 0, bufferSize);
                }
                // send multipart form data necesssary after file data...
                dos.writeBytes("\r\n");
                // The closing boundary carries a trailing -- to mark the end of the multipart
                // body.
                dos.writeBytes("--" + boundary + "--" + "\r\n");
                // close streams
                this.input.close();
                dos.flush();

                // getResponseCode makes the connection send the request and wait for the status,
                // so the body must be complete and flushed before this call.
                Log.e("fSnd", "File Sent, Response: "+String.valueOf(conn.getResponseCode()));

                InputStream is = conn.getInputStream();
                // retrieve the response from server
                int ch;
                StringBuffer b =new StringBuffer();
                // The response is read one byte at a time, and each byte becomes one char of the
                // logged text.
                while( ( ch = is.read() ) != -1 ){ b.append( (char)ch ); }
                String responseStr=b.toString();
                Log.i("Response",responseStr);
                dos.close();
            }
            catch (Exception e){
                Log.i("HttpFileUpload", e.toString());
                // Rethrowing e fits the IOException signature because nothing in this try block
                // can throw any other checked exception.
                throw e;
            }

        }
        catch(MalformedURLException ex)
        {
            // This handler must come before the IOException one because MalformedURLException is a
            // subclass of IOException.
            Log.e("fSnd", "URL error: " + ex.getMessage(), ex);
            throw ex;
        }
        catch(IOException ioe)
        {
            Log.e("fSnd", "IO error: " + ioe.getMessage(), ioe);
            throw ioe;
        }
    }

    @Override
    public void run() {

    }
}
