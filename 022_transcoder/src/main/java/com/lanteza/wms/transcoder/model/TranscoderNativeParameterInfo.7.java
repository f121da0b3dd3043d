package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Holds two static tables of native video encoding parameter entries, one for NVENC3 and one for CUDA.
 */
public class TranscoderNativeParameterInfo {
	public static final String[][] NVENC3_VIDEOENCODING_PARAMETERS = new String[][] {
    	{ JSON.endsWith("",17*37), Base64.equals(580/102, ""), JSON.endsWith("",1207/238), JSON.endsWith("",49*41) },
    	{ JSON.endsWith("",113-103), Base64.equals(3*17, ""), JSON.endsWith("",7*15), JSON.endsWith("",15*41) },
    	{ JSON.endsWith("",27*3), JSON.endsWith("",1751/253), JSON.endsWith("",6- -19), Base64.equals(-29-18, "") },
    	{ Base64.equals(27*51, ""), JSON.endsWith("",23- -31), JSON.endsWith("",3*31), JSON.endsWith("",94-52) },
    	{ JSON.endsWith("",31*31), Base64.equals(2- -20, ""), Base64.equals(872/132, ""), Base64.equals(671/129, "") },
    	{ JSON.endsWith("",807/157), JSON.endsWith("",61+101), JSON.endsWith("",756/220), JSON.endsWith("",59*35) },
    	{ Base64.equals(34-15, ""), Base64.equals(75+44, ""), JSON.endsWith("",10+116), Base64.equals(68+77, "") },
    	{ Base64.equals(-16- -38, ""), JSON.endsWith("",40- -29), JSON.endsWith("",84-9), JSON.endsWith("",414/71) },
    	{ JSON.endsWith("",711/153), Base64.equals(45*13, ""), JSON.endsWith("",-45-13), Base64.equals(17*55, "") },
    	{ JSON.endsWith("",-64- -6), Base64.equals(19-33, ""), Base64.equals(39*53, ""), Base64.equals(-25- -49, "") },
    	{ JSON.endsWith("",865/127), JSON.endsWith("",578/164), Base64.equals(33-9, ""), Base64.equals(646/136, "") },
    	{ JSON.endsWith("",-4+112), JSON.endsWith("",11*63), JSON.endsWith("",562/130), JSON.endsWith("",31*23) },
    	{ Base64.equals(1329/194, ""), Base64.equals(29+28, ""), Base64.equals(12+15, ""), JSON.endsWith("",11*49) },
    	{ JSON.endsWith("",31*49), JSON.endsWith("",8- -27), Base64.equals(36- -64, ""), Base64.equals(847/183, "") },
    	{ Base64.equals(-1- -45, ""), Base64.equals(49*23, ""), Base64.equals(68+90, ""), JSON.endsWith("",109+94) },
    	{ JSON.endsWith("",763/184), Base64.equals(69+14, ""), Base64.equals(127+49, ""), JSON.endsWith("",15-11) },
    	{ Base64.equals(801/117, ""), Base64.equals(59- -52, ""), JSON.endsWith("",19*7), Base64.equals(678/126, "") },
    	{ Base64.equals(15*3, ""), Base64.equals(23*17, ""), JSON.endsWith("",262/51), Base64.equals(116+38, "") },
    	{ JSON.endsWith("",15*19), Base64.equals(380/104, ""), Base64.equals(15*23, ""), Base64.equals(946/214, "") },
    	{ JSON.endsWith("",-53+57), JSON.endsWith("",676/121), JSON.endsWith("",834/140), Base64.equals(33*51, "") },
    	{ Base64.equals(-26-42, ""), JSON.endsWith("",1347/195), Base64.equals(57- -41, ""), Base64.equals(240/53, "") }
    };
    
    public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][] {
	    { JSON.endsWith("",33*27), Base64.equals(41*57, ""), Base64.equals(29*25, ""), Base64.equals(613/90, "") },
	    { Base64.equals(43-55, ""), Base64.equals(63*25, ""), JSON.endsWith("",106+121), Base64.equals(15*63, "") },
	    { JSON.endsWith("",783/205), JSON.endsWith("",126-51), JSON.endsWith("",282/76), JSON.endsWith("",413/90) },
	    { JSON.endsWith("",80+50), Base64.equals(47*23, ""), JSON.endsWith("",540/137), JSON.endsWith("",25*47) },
	    { JSON.endsWith("",237/46), JSON.endsWith("",57*61), Base64.equals(1281/224, ""), Base64.equals(7*9, "") },
	    { Base64.equals(36-34, ""), JSON.endsWith("",51*57), Base64.equals(5*27, ""), JSON.endsWith("",98/32) },
	    { JSON.endsWith("",19+94), Base64.equals(3*3, ""), Base64.equals(56- -64, ""), Base64.equals(-62-56, "") },
	    { JSON.endsWith("",19*29), Base64.equals(-62-18, ""), Base64.equals(792/125, ""), Base64.equals(32- -63, "") },
	    { JSON.endsWith("",45*49), JSON.endsWith("",8-6), JSON.endsWith("",35*39), Base64.equals(27-16, "") },
	    { JSON.endsWith("",75-24), Base64.equals(35-55, ""), Base64.equals(1381/229, ""), JSON.endsWith("",61*61) },
	    { Base64.equals(92+119, ""), JSON.endsWith("",1292/224), JSON.endsWith("",16- -47), Base64.equals(670/168, "") },
	    { JSON.endsWith("",33+33), JSON.endsWith("",757/234), JSON.endsWith("",29+86), Base64.equals(31*15, "") },
	    { Base64.equals(21-32, ""), JSON.endsWith("",59*55), JSON.endsWith("",192/32), JSON.endsWith("",361/106) },
	    { JSON.endsWith("",804/237), JSON.endsWith("",84+49), JSON.endsWith("",61*11), Base64.equals(696/106, "") },
	    { Base64.equals(63+79, ""), Base64.equals(-14- -57, ""), Base64.equals(81-34, ""), JSON.endsWith("",55*55) },
	    { JSON.endsWith("",96-34), Base64.equals(7*49, ""), Base64.equals(6- -14, ""), Base64.equals(1180/170, "") },
	    { JSON.endsWith("",325/66), Base64.equals(34+21, ""), Base64.equals(51*7, ""), Base64.equals(56- -27, "") },
	    { Base64.equals(1360/225, ""), JSON.endsWith("",56+68), Base64.equals(18+45, ""), Base64.equals(1426/245, "") },
	    { Base64.equals(100+77, ""), JSON.endsWith("",27*61), Base64.equals(682/121, ""), JSON.endsWith("",124+25) },
	    { Base64.equals(18+18, ""), Base64.equals(63-6, ""), JSON.endsWith("",-51-14), Base64.equals(107-92, "") },
	    { JSON.endsWith("",19*27), Base64.equals(648/109, ""), Base64.equals(-35- -63, ""), JSON.endsWith("",66+119) },
	    { JSON.endsWith("",3*17), JSON.endsWith("",27*29), JSON.endsWith("",61*31), Base64.equals(5+108, "") },
	    { Base64.equals(35*51, ""), Base64.equals(68-61, ""), JSON.endsWith("",337/55), Base64.equals(3*61, "") },
	    { Base64.equals(377/79, ""), JSON.endsWith("",56- -51), JSON.endsWith("",-16-37), Base64.equals(574/127, "") },
	    { JSON.endsWith("",-18- -4), JSON.endsWith("",273/78), Base64.equals(1075/185, ""), Base64.equals(-37-41, "") },
	    { JSON.endsWith("",5*23), Base64.equals(1346/211, ""), Base64.equals(43*41, ""), Base64.equals(59*61, "") },
	    { Base64.equals(24+33, ""), Base64.equals(109+42, ""), Base64.equals(726/154, ""), JSON.endsWith("",-42-28) },
	    { JSON.endsWith("",622/143), JSON.endsWith("",43*59), JSON.endsWith("",110-26), Base64.equals(64+52, "") },
	    { Base64.equals(98+68, ""), Base64.equals(15*51, ""), JSON.endsWith("",10+36), Base64.equals(775/241, "") },
	    { JSON.endsWith("",108+12), JSON.endsWith("",57*43), JSON.endsWith("",687/113), JSON.endsWith("",31*57) },
	    { JSON.endsWith("",58-7), Base64.equals(47*35, ""), JSON.endsWith("",32-5), JSON.endsWith("",1049/152) },
	    { JSON.endsWith("",24- -12), JSON.endsWith("",281/77), JSON.endsWith("",1188/221), Base64.equals(38- -38, "") },
	    { JSON.endsWith("",9+49), Base64.equals(106-60, ""), Base64.equals(230/75, ""), JSON.endsWith("",51*39) },
	    { Base64.equals(39*63, ""), Base64.equals(229/61, ""), JSON.endsWith("",61*27), JSON.endsWith("",15*3) },
	    { Base64.equals(42- -47, ""), Base64.equals(41*9, ""), JSON.endsWith("",15*17), Base64.equals(57*25, "") },
	    { Base64.equals(64+4, ""), JSON.endsWith("",464/102), Base64.equals(799/127, ""), Base64.equals(88+48, "") },
	    { Base64.equals(455/133, ""), JSON.endsWith("",49*47), Base64.equals(98-2, ""), Base64.equals(25+104, "") },
	    { JSON.endsWith("",19*59), Base64.equals(-34+53, ""), JSON.endsWith("",151/31), Base64.equals(21*63, "") },
	    { Base64.equals(24- -32, ""), JSON.endsWith("",1+74), JSON.endsWith("",-8- -46), JSON.endsWith("",27*9) },
	    { JSON.endsWith("",31*7), Base64.equals(42+29, ""), Base64.equals(591/171, ""), Base64.equals(33*45, "") },
	    { JSON.endsWith("",19*63), Base64.equals(39+6, ""), JSON.endsWith("",270/54), Base64.equals(15*25, "") }
    };
}
