/*
 * Keeps static client data shared by the whole process: a list of strings, which starts empty, and
 * a public map, which starts null.
 */
package com.obdalix.participantinterface.shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClientArray {

	private static List<String> bisClient=new ArrayList<String>();  
	public static HashMap<String,String> clientDetail;

	public static List<String> getBisClient() {
		return bisClient;
	}
	public static void setBisClient(List<String> bisClient) {
		ClientArray.bisClient = bisClient;
	}
	 

}
