package com.solnolix.osts200Access.music;

public class Utilities {
	public Utilities() { }
	/**
	 * Formats milliseconds as [h:]m:ss with the minutes not padded. For example, 3723000 gives
	 * 1:2:03 and 65000 gives 1:05.
	 */
	public String milliSecondsToTimer(long milliseconds){
		String finalTimerString = "";
		String secondsString = "";
 
		// Convert total duration into time
		   int hours = (int)( milliseconds / (1000*60*60));
		   long l = milliseconds % (1000*60*60);
		   int minutes = (int)l / (1000*60);
		   l = l % (1000*60);
		   int seconds = (int) l / 1000;
		// Add hours if there
		if(hours > 0){
			finalTimerString = hours + ":";
		}
 
		// Prepending 0 to seconds if it is one digit
		if(seconds < 10){ 
			secondsString = "0" + seconds;
		}else{
			secondsString = "" + seconds;}
 
		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}
	
	/**
	 * Percentage in whole seconds; equal inputs return 100 without dividing. For example, 30500 of
	 * 120000 gives 25.
	 */
	public int getProgressPercentage(long currentDuration, long totalDuration){
		if(currentDuration == totalDuration){
			return 100;
		}
		Double percentage = (double) 0;
 
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);
 
		// calculating percentage
		percentage =(((double)currentSeconds)/totalSeconds)*100;
 
		// return percentage
		return percentage.intValue();
	}

	/**
	 * The total is first cut to whole seconds, so the result is a multiple of 1000 ms. For
	 * example, 25 of 120500 gives 30000.
	 */
	public int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double)progress) / 100) * totalDuration);
 
		// return current duration in milliseconds
		return currentDuration * 1000;
	}
}
