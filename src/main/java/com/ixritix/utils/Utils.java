package com.ixritix.utils;

public class Utils {
	
	/**
	 * Returns the initials of a string with the first and last name
	 * @param string full name, words separated by spaces
	 * @return the upper-case initials, the first character if there is only one word, or "-" if empty
	 */
	public static String getInitials(String string){
		if(string != null && !string.isEmpty()){
			try{
				String[] nameArr = string.split(" ");
				String firstName = nameArr[0].toLowerCase().replaceAll("[^\\p{L}\\p{N}]", "");
				String lastName = nameArr[Math.max(1, nameArr.length - 1)].toLowerCase().replaceAll("[^\\p{L}\\p{N}]", "");
				return (firstName.substring(0,1) + lastName.substring(0,1)).toUpperCase();
			}catch(Exception e){
				return (string.substring(0,1)).toUpperCase();
			}
		}else{
			return "-";
		}
	}

}
