package com.solnolix.sleepmat;

public final class R {
	
	public static final class string {
                
		public static int action_settings = 0x7f150001;
		public static int app_name = 0x7f150002;
		public static int hello_world = 0x7f150003;
	}
	public static final class drawable {	
		public static int ic_launcher = 0x7f090001;
		
	}
	public static final class dimen {		
		public static int activity_horizontal_margin = 0x7f080001;
		public static int activity_vertical_margin = 0x7f080002;
	}

}
