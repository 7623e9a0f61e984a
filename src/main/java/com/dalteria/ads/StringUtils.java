/*
 * Tests strings for emptiness by a rule that depends on a class-wide token, which is held in a
 * static field with public accessors and may be set by a static block at class load.
 */
package com.dalteria.ads;

public class StringUtils
{
    private static String token;



    static
    {
        if (getToken() != null)
        {
            setToken("WKv59b");
        }
    }



    public static boolean isEmpty(String str)
    {
    	// Without a token: null gives true, "  " trims to length 0 and gives true, and "ab" gives
    	// false.
    	Boolean flag = null;
        String currentToken = getToken();
        if (currentToken == null)
        {
            if (str == null)
            {
                flag = true;
            } else
            {
                str = str.trim();
            }
        }
        if (flag == null)
        {
            // with a token set, the result follows the parity of the length
            flag = (currentToken != null ? (str.length() & 1) != 0 : str.trim().length() == 0);
        }
        return flag;
    }



    private StringUtils()
    {
    }




	public static void setToken(String token) {
		StringUtils.token = token;
	}




	public static String getToken() {
		return token;
	}
}
