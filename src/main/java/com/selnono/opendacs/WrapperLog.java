package com.selnono.opendacs;

import java.text.SimpleDateFormat;
import java.util.Date;

class WrapperLog {
	/**
	 * Static: the full-date line appears once per class load, not once per instance.
	 */
	static boolean firstTime = true;
	public void log(Object object, String message, Throwable exception){
		String cls = "STATIC";
		// A null object is logged under the name STATIC.
		if( object != null)
			cls = object.getClass().getName(); 
		SimpleDateFormat df = null;
		// The first line logged carries the full date, later ones only the time
		if(firstTime){
			df = new SimpleDateFormat("MM/dd/yy hh:mm:ss a");	
			firstTime = false;
		}else{
			df = new SimpleDateFormat("hh:mm:ss a");		
		}		
		System.out.println(df.format(new Date()) +": " + cls + ": " + message);	
		if( exception != null)
			exception.printStackTrace();
	}
}
