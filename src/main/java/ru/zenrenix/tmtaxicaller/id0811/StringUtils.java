/*
 * Helpers for choosing one of three plural word forms by count, capitalising a string's first
 * character, and reducing a phone number to digits with '+' percent-encoded.
 */
package ru.zenrenix.tmtaxicaller.id0811;

public class StringUtils {
    //-------------------------------------------
    public static String getWordByCount(int numberUnits, String[] words) {
		// Numbers ending in 10..20 always take the plural form
		int lastTwoDigits = numberUnits % 100;
		if ((10 <= lastTwoDigits) && (lastTwoDigits <= 20))
			return words[2];
		
		// Otherwise the last digit decides: 21 gives words[0], 23 gives words[1], and 25 or 30
		// give words[2]. words needs at least three entries.
		switch (numberUnits % 10) {
		case 1:
			return words[0];
		case 2:
		case 3:
		case 4:
			return words[1];
		default:
			return words[2];
		}
	}

    //-------------------------------------------
    public static String capitalize(String text) {
    	if(text == null || text.length() == 0)
    		return "";
    	
    	StringBuilder builder = new StringBuilder(text);
    	
		builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));

		return builder.toString();
    }

    //-------------------------------------------
    public static String cleanPhoneNumber(String phoneNumber) {
		String plus = "+";
		String encodedPlus = "%2B";
		
		StringBuilder builder = new StringBuilder(phoneNumber);
		
    	// Digits stay, each '+' becomes %2B with the index moved past it, and every other
    	// character is removed. So "+7 (912) 34" becomes "%2B791234".
    	for(int i = 0; i < builder.length(); ) {
    		char currentChar = builder.charAt(i);
    		
    		if('0' <= currentChar && currentChar <= '9')
    			i++;
    		else if(currentChar == plus.charAt(0)) {
    			builder.deleteCharAt(i);
    			builder.insert(i, encodedPlus);
    			
    			i += encodedPlus.length();
    		}
    		else
    			builder.deleteCharAt(i);
    	}
    	
		return builder.toString();
    }
}
