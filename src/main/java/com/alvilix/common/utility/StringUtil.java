/*
 * Reads a text stream, such as a PEM certificate, into one string decoded as UTF-8.
 */
package com.alvilix.common.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class StringUtil
{
    /**
     * 把证书文件流转换为字符串<br>
     *
     * @param ins   输入流
     */
    public static String getPemStreamString(InputStream ins)
    {
        InputStreamReader streamReader = null;
        try
        {
            streamReader = new InputStreamReader(ins, "utf-8");
        }
        catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }
        BufferedReader bfReader = new BufferedReader(streamReader);
        StringBuilder sb = new StringBuilder("");
        try
        {
            String line = "";
            // readLine strips line terminators and none are added back, so "ab\ncd" becomes
            // "abcd". On an IOException the text read so far is returned.
            while ((line = bfReader.readLine()) != null)
            {
                sb.append(line);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
