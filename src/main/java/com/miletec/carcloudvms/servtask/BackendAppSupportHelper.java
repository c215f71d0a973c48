/*
 * Static helpers for sending text commands over a BTSerialConnection. One normalizes a single
 * request to end in a carriage return. Another runs a multi-line script one command at a time and
 * collects each request with its response. A third vibrates the device.
 */
package com.miletec.carcloudvms.servtask;

import android.content.Context;
import android.os.Vibrator;

import com.miletec.scanner.BTSerialConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Helper Class supports backend processing jobs
 */
public class BackendAppSupportHelper
{
    public static String safeBtRequest(BTSerialConnection btconn, String reqmsg)
            throws IOException
    {
        // Example: " ATZ\n" trims to "ATZ" and is sent as "ATZ\r".
        String req = reqmsg.trim();
        if (req.endsWith("\n"))
            req = req.substring(0, req.length() - 1);
        if (!req.endsWith("\r"))
            req += "\r";

        return btconn.sendRequest(req);
    }

    /**
     * Lines starting with # or @ and blank lines are skipped; each other line is sent with up to
     * orRetryCnt extra attempts.
     */
    public static String runVScript(BTSerialConnection btconn, String script, int orRetryCnt)
            throws IOException
    {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            br = new BufferedReader(new StringReader(script));
            String line;
            while ((line = br.readLine()) != null)
            {
                line = line.trim();
                if (line.startsWith("#"))
                    continue;
                if (line.startsWith("@"))
                    continue;
                int cmdLen = line.length();
                if (cmdLen == 0)
                    continue;
                if (line.endsWith("\n"))
                    line = line.substring(0, line.length() - 1);
                if (!line.endsWith("\r"))
                    line += "\r";

                // force by cnt
                String res = null;
                // Example: with orRetryCnt 2, an *obdw or *udsw line is sent up to 3 times while
                // the reply is shorter than 3 characters, and the last reply is kept even if still
                // short; other commands are sent once. A negative count sends nothing and appends
                // "null".
                for (int i = 0; i < orRetryCnt + 1; i++)
                {
                    res = btconn.sendRequest(line);
                    if (res == null)
                        throw new IOException("res is null");
                    if (line.startsWith("*obdw") || line.startsWith("*udsw"))
                    {
                        if (res.length() < 3)
                            continue;
                    }
                    break;
                }
                // Output pairs each sent line, which still ends in \r, with its reply, each
                // followed by a newline.
                sb.append(line);
                sb.append("\n");

                sb.append(res);
                sb.append("\n");
            }
            return sb.toString();
        }
        finally
        {
            // Clearing the builder after toString leaves the returned string unchanged.
            sb.setLength(0);
            if (br != null)
                br.close();
        }
    }

    public static void vibrate(Context context, int duration)
    {
        Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // The duration is passed to Vibrator.vibrate, which takes milliseconds.
        v.vibrate(duration);
    }

    public void scanscript()
    {
    }
}
