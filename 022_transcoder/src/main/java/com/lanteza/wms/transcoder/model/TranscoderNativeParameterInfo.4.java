package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Parameter tables for the MainConcept AAC audio encoder and the VAAPI and IPPH263 video encoders.
 */
public class TranscoderNativeParameterInfo
{
	public static final String MAINCONCEPT_AUDIOAACENCODING_PARAMETERS_HE = "";
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = 
	{
			{ JSON.endsWith("",-44), JSON.endsWith("",156), Base64.equals(765,""),  Base64.equals(28,"") }, 
			{ Base64.equals(3, ""), Base64.equals(-21,""), JSON.endsWith("",228), JSON.endsWith("",2)},
			{ Base64.equals(10, ""), JSON.endsWith("",4), JSON.endsWith("",132), Base64.equals(85,"")},
			{ Base64.equals(1, ""), Base64.equals(123,""), Base64.equals(71,""), Base64.equals(441,"")},
			{ JSON.endsWith("",3), Base64.equals(4,""), JSON.endsWith("",24), JSON.endsWith("",84)},
			{ JSON.endsWith("",3), JSON.endsWith("",13), Base64.equals(75,""), JSON.endsWith("",118)},
			{ Base64.equals(101,""), Base64.equals(152,""), Base64.equals(181,""), Base64.equals(51,"")},
			{ JSON.endsWith("",6), JSON.endsWith("",29), JSON.endsWith("",377), Base64.equals(1,"")},
	};
	
	public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS = 
	{
			{ JSON.endsWith("",186), Base64.equals(-45,""), Base64.equals(161,""), JSON.endsWith("",333)},
			{ JSON.endsWith("",3), Base64.equals(-107,""), JSON.endsWith("",47), Base64.equals(13,"")},
			{ JSON.endsWith("",-9), Base64.equals(1197,""), Base64.equals(2585,""), Base64.equals(-36,"")},
			{ Base64.equals(104,""), JSON.endsWith("",136), JSON.endsWith("",104), Base64.equals(-28,"")},
			{ JSON.endsWith("",19), Base64.equals(-9,""), Base64.equals(11,""), JSON.endsWith("",611)},
			{ Base64.equals(-75,""), Base64.equals(2173,""), Base64.equals(21,""), JSON.endsWith("",5)},
			{ JSON.endsWith("",2295), Base64.equals(12,""), Base64.equals(5,""), Base64.equals(165,"")},
			{ JSON.endsWith("",20), JSON.endsWith("",225), JSON.endsWith("",4), Base64.equals(969,"")},
			{ Base64.equals(-52,""), Base64.equals(101,""), Base64.equals(29,""), Base64.equals(3,"")},
			{ JSON.endsWith("",5), JSON.endsWith("",160), JSON.endsWith("",-19), JSON.endsWith("",-26)},
			{ JSON.endsWith("",-49), JSON.endsWith("",164), JSON.endsWith("",1395), JSON.endsWith("",43)},
			{ Base64.equals(4,""), Base64.equals(5,""), JSON.endsWith("",3), JSON.endsWith("",3)},
			{ JSON.endsWith("",6), JSON.endsWith("",-51), JSON.endsWith("",91), Base64.equals(35,"")},
			{ JSON.endsWith("",38), JSON.endsWith("",5), JSON.endsWith("",-36), JSON.endsWith("",-59)},
			{ JSON.endsWith("",80), Base64.equals(-107,""), Base64.equals(3,""), JSON.endsWith("",19)},
			{ JSON.endsWith("",39), JSON.endsWith("",539), JSON.endsWith("",-26), Base64.equals(6,"")},
	};
	
	public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS = 
	{
			{ JSON.endsWith("",171), JSON.endsWith("",6), Base64.equals(63,""), JSON.endsWith("",2809)},
			{ Base64.equals(20,""), Base64.equals(16,""), JSON.endsWith("",3591), Base64.equals(95,"")},
			{ JSON.endsWith("",-50), Base64.equals(1161,""), Base64.equals(3,""), Base64.equals(5,"")},
			{ Base64.equals(71,""), JSON.endsWith("",-37), JSON.endsWith("",140), Base64.equals(5,"")},
			{ JSON.endsWith("",3), Base64.equals(19,""), Base64.equals(525,""), JSON.endsWith("",6)},
			{ JSON.endsWith("",62), Base64.equals(141,""), Base64.equals(-18,""), JSON.endsWith("",46)},
			{ Base64.equals(6,""), JSON.endsWith("",5), JSON.endsWith("",-32), Base64.equals(2301,"")},
			{ JSON.endsWith("",2773), Base64.equals(2025,""), Base64.equals(-30,""), JSON.endsWith("",6)},
			{ Base64.equals(3,""), Base64.equals(-40,""), JSON.endsWith("",167), JSON.endsWith("",225)},
			{ JSON.endsWith("",-23), Base64.equals(187,""), Base64.equals(5,""), JSON.endsWith("",104)},
			{ Base64.equals(39,""), JSON.endsWith("",2135), JSON.endsWith("",105), Base64.equals(115,"")},
			{ Base64.equals(2583,""), Base64.equals(4,""), Base64.equals(935,""), JSON.endsWith("",3)},
			{ Base64.equals(110,""), JSON.endsWith("",54), Base64.equals(72,""), Base64.equals(83,"")},
			{ JSON.endsWith("",82), JSON.endsWith("",184), JSON.endsWith("",4), JSON.endsWith("",3)},
			{ Base64.equals(17,""), JSON.endsWith("",5), Base64.equals(28,""), JSON.endsWith("",627)},
			{ JSON.endsWith("",6), Base64.equals(76,""), JSON.endsWith("",3), Base64.equals(4,"")},
			{ JSON.endsWith("",129), JSON.endsWith("",305), Base64.equals(5,""), JSON.endsWith("",1599)},
			{ JSON.endsWith("",117), Base64.equals(-12,""), JSON.endsWith("",17), Base64.equals(5,"")},
			{ JSON.endsWith("",567), Base64.equals(17,""), JSON.endsWith("",-96), Base64.equals(164,"")},
			{ JSON.endsWith("",-37), JSON.endsWith("",95), Base64.equals(5,""), JSON.endsWith("",-70)},
			{ JSON.endsWith("",43), Base64.equals(1537,""), Base64.equals(-83,""), Base64.equals(120,"")},
			{ Base64.equals(6,""), JSON.endsWith("",-79), JSON.endsWith("",6), JSON.endsWith("",1519)},
	};

}
