/*
 * Runs Version.main with System.out redirected to an in-memory buffer, then checks that the first
 * three printed lines give the major version, minor version and build number.
 */
package progress.message.zclient;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest
{
    @Test
    public void printsItsVersionLines()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(bytes, true));
        try
        {
            Version.main(new String[0]);
        }
        finally
        {
            System.setOut(old);
        }
        // \R matches any line break, so the split works whether println ends lines with \n or
        // \r\n.
        String[] lines = bytes.toString().split("\\R");
        assertEquals("MAJOR_VERSION=14", lines[0]);
        assertEquals("MINOR_VERSION=0.11", lines[1]);
        assertEquals("BUILD_NUMBER=46", lines[2]);
    }
}
