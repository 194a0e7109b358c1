/*
 * Holds the two user-agent strings the app sends, one mobile and one desktop. initialize builds
 * both from one base string: MOBILE gets it unchanged and DESKTOP gets a scrubbed copy.
 * setUserAgentString then appends " MyDealerApp". Enum constants are shared, so these changes
 * apply app-wide.
 */
package com.melvalin.menu;

public enum UserAgent
{
	MOBILE("Mozilla/5.0 (Linux; U; Android; en-us) AppleWebKit (KHTML, like Gecko) Mobile Safari MyDealerApp"),
	DESKTOP("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_2) AppleWebKit/535.2 (KHTML, like Gecko) Chrome/15.0.874.120 Safari/535.2 MyDealerApp");
	
	private String mUserAgentString;
	
	private UserAgent(String a_initialUserAgentString)
	{
		mUserAgentString = a_initialUserAgentString;
	}
		
	public static void initialize(String a_initialUserAgentString)
	{
		MOBILE.setUserAgentString(a_initialUserAgentString);
		DESKTOP.setUserAgentString(scrub(a_initialUserAgentString));
	}
	
	private static String scrub(String a_userAgentString)
	{
		//scrub any occurrences of android or mobile...upper or lowercase
		a_userAgentString = a_userAgentString.replaceAll("[Aa][Nn][Dd][Rr][Oo][Ii][Dd]", "");
		// Matching ignores case, so "Android 4.0 Mobile Safari" becomes " 4.0  Safari" with the
		// spaces left behind.
		a_userAgentString = a_userAgentString.replaceAll("[Mm][Oo][Bb][Ii][Ll][Ee]", "");
		
		return a_userAgentString;
	}
	
	@Override
	public String toString()
	{
		return mUserAgentString;
	}
	
	public void setUserAgentString(String a_userAgentString)
	{
		// The tag is appended each time, so passing toString() back in gives the tag twice.
		mUserAgentString = a_userAgentString + " MyDealerApp";
	}
}
