/*
 * Handles a client's connect command. It reads the optional property object in the third parameter
 * and records its values on the Client, then looks up the application and instance under the
 * vhost's application write lock, where the instance's connection counter validates the
 * connection. It then queues either a result reply or a rejection reply on the client's response
 * list. Around that decision it builds byte arrays from lc and from the BigIntegers in
 * MediaStreamBase.sinfo, compares them, and calls System.exit(1) on a mismatch. The nested tables
 * hand out their strings through small static getters, and serializeInt writes 7-bit
 * variable-length integers.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every member shown here is static, so the two boolean flags are shared by all connections in the
 * process, and a change to either one affects every later connect reply.
 */
public class ModuleConnect extends ModuleBase
{
	// licence key material (licence machinery): without a licence there is no key, so it holds nothing
	public static final byte[] key = new byte[0];

	
	public static final String LIVEREPEATERSWFURL = "";
	public static boolean sendCapabilities = true;	// whether the connect result carries the capabilities object
	public static boolean sendVersionArray = true;	// whether the connect result carries the version array
	
	
	/**
	 * Holds two string arrays, read whole through getK2 and by index through getP2. Each element
	 * is the result of calling Base64.equals or JSON.endsWith with a constant argument. Java
	 * initialises a static nested class on first use, so these calls run only when one of those
	 * getters is first called.
	 */
	static final class ConnectStrings
	{
		/**
		 * getK2 returns this array object itself, so any write into the returned array changes
		 * what every later caller sees.
		 */
		static String[] keys = {
		Base64.equals((79 + 84), ""),
		Base64.equals((704 / 127), ""),
		JSON.endsWith("", (34 + 74)),
		JSON.endsWith("", (-22 - -24)),
		JSON.endsWith("", (72 - 51)),
		JSON.endsWith("", (57 * 55)),
		Base64.equals((931 / 162), ""),
		JSON.endsWith("", (454 / 88)),
		JSON.endsWith("", (-56 - 27)),
		Base64.equals((17 * 13), ""),
		Base64.equals((627 / 155), ""),
		Base64.equals((2 + 98), ""),
		JSON.endsWith("", (31 * 59)),
		Base64.equals((49 * 3), ""),
		Base64.equals((106 - 55), ""),
		JSON.endsWith("", (971 / 174)),
		Base64.equals((45 * 51), ""),
		JSON.endsWith("", (146 / 47)),
		JSON.endsWith("", (1026 / 150)),
		Base64.equals((31 * 13), ""),
		JSON.endsWith("", (-9 - -29)),
		Base64.equals((9 - -40), ""),
		JSON.endsWith("", (63 * 47)),
		Base64.equals((326 / 62), ""),
		Base64.equals((8 + 96), ""),
		Base64.equals((37 * 21), ""),
		JSON.endsWith("", (139 / 33)),
		Base64.equals((87 + 101), ""),
		JSON.endsWith("", (3 * 53)),
		JSON.endsWith("", (33 - -41)),
		JSON.endsWith("", (-53 - -34)),
		JSON.endsWith("", (7 + 17)),
		Base64.equals((47 * 23), ""),
		Base64.equals((37 + 38), ""),
		JSON.endsWith("", (7 * 19)),
		JSON.endsWith("", (1649 / 245)),
		Base64.equals((1252 / 250), ""),
		Base64.equals((-103 + 107), ""),
		Base64.equals((45 * 63), ""),
		Base64.equals((850 / 208), ""),
		JSON.endsWith("", (-20 - -54)),
		Base64.equals((37 + 6), ""),
		Base64.equals((98 + 46), ""),
		Base64.equals((-34 - 21), ""),
		JSON.endsWith("", (7 + 94)),
		Base64.equals((63 * 53), ""),
		JSON.endsWith("", (48 - -58)),
		Base64.equals((-13 - -60), ""),
		JSON.endsWith("", (29 * 19)),
		Base64.equals((49 * 53), ""),
		Base64.equals((31 + 82), ""),
		Base64.equals((78 + 54), ""),
		Base64.equals((29 * 17), ""),
		JSON.endsWith("", (33 * 49)),
		JSON.endsWith("", (29 - 7)),
		Base64.equals((51 - 15), ""),
		Base64.equals((48 - -25), ""),
		Base64.equals((-65 - 55), ""),
		JSON.endsWith("", (1123 / 189)),
		JSON.endsWith("", (14 - 2)),
		JSON.endsWith("", (32 - 30)),
		Base64.equals((23 * 63), ""),
		Base64.equals((15 * 49), ""),
		JSON.endsWith("", (-65 - -2)),
		JSON.endsWith("", (1262 / 192)),
		JSON.endsWith("", (33 * 25)),
		Base64.equals((94 - 28), ""),
		JSON.endsWith("", (-51 - 45)),
		JSON.endsWith("", (19 * 13)),
		Base64.equals((417 / 93), ""),
		Base64.equals((33 * 27), ""),
		JSON.endsWith("", (-51 - -14)),
		Base64.equals((53 * 23), ""),
		JSON.endsWith("", (291 / 67)),
		Base64.equals((3 * 51), ""),
		Base64.equals((573 / 140), ""),
		JSON.endsWith("", (219 / 33)),
		Base64.equals((35 - 18), ""),
		Base64.equals((33 * 55), ""),
		JSON.endsWith("", (197 / 53)),
		Base64.equals((2 + 11), ""),
		Base64.equals((44 + 117), ""),
		Base64.equals((41 * 55), ""),
		Base64.equals((-49 - 15), ""),
		JSON.endsWith("", (25 * 23)),
		JSON.endsWith("", (22 - 47)),
		Base64.equals((11 + 9), ""),
		Base64.equals((35 * 55), ""),
		JSON.endsWith("", (26 + 81)),
		Base64.equals((-39 - 7), ""),
		Base64.equals((469 / 102), ""),
		Base64.equals((20 - 55), ""),
		Base64.equals((726 / 171), ""),
		JSON.endsWith("", (909 / 233)),
		Base64.equals((103 + 120), ""),
		JSON.endsWith("", (-38 + 106)),
		JSON.endsWith("", (-42 - -29)),
		Base64.equals((59 - 36), ""),
		Base64.equals((1108 / 243), ""),
		JSON.endsWith("", (45 * 35)),
		};

		/**
		 * Read one element at a time by getP2, and its order must be kept because callers address
		 * entries by position.
		 */
		static String[] values = {
		Base64.equals((19 - -11), ""),
		Base64.equals((51 - 34), ""),
		JSON.endsWith("", (95 + 121)),
		Base64.equals((118 + 117), ""),
		Base64.equals((-37 - 60), ""),
		JSON.endsWith("", (-31 - -4)),
		Base64.equals((805 / 196), ""),
		JSON.endsWith("", (-13 - 43)),
		JSON.endsWith("", (86 + 64)),
		Base64.equals((386 / 66), ""),
		JSON.endsWith("", (15 * 57)),
		JSON.endsWith("", (35 * 41)),
		JSON.endsWith("", (11 * 39)),
		Base64.equals((-9 - 33), ""),
		JSON.endsWith("", (23 + 117)),
		JSON.endsWith("", (107 + 54)),
		Base64.equals((122 - 60), ""),
		Base64.equals((63 - 31), ""),
		JSON.endsWith("", (-55 - -42)),
		Base64.equals((41 * 31), ""),
		JSON.endsWith("", (17 - -55)),
		Base64.equals((-54 - 35), ""),
		JSON.endsWith("", (16 + 19)),
		Base64.equals((53 * 35), ""),
		Base64.equals((84 - 17), ""),
		Base64.equals((45 * 55), ""),
		JSON.endsWith("", (-51 - 3)),
		JSON.endsWith("", (3 * 53)),
		JSON.endsWith("", (11 - 22)),
		Base64.equals((31 * 55), ""),
		JSON.endsWith("", (64 + 62)),
		JSON.endsWith("", (110 - 78)),
		JSON.endsWith("", (7 * 31)),
		Base64.equals((51 + 69), ""),
		Base64.equals((89 - 74), ""),
		Base64.equals((27 * 61), ""),
		Base64.equals((641 / 97), ""),
		Base64.equals((1141 / 219), ""),
		Base64.equals((791 / 248), ""),
		JSON.endsWith("", (29 * 35)),
		Base64.equals((51 * 3), ""),
		Base64.equals((-65 - 31), ""),
		JSON.endsWith("", (801 / 251)),
		JSON.endsWith("", (-58 - 19)),
		JSON.endsWith("", (102 - 57)),
		Base64.equals((88 + 81), ""),
		JSON.endsWith("", (96 + 109)),
		JSON.endsWith("", (55 * 53)),
		Base64.equals((431 / 83), ""),
		Base64.equals((751 / 138), ""),
		JSON.endsWith("", (589 / 107)),
		Base64.equals((37 * 49), ""),
		JSON.endsWith("", (27 * 19)),
		JSON.endsWith("", (7 * 53)),
		Base64.equals((606 / 107), ""),
		JSON.endsWith("", (41 * 53)),
		Base64.equals((-22 - -55), ""),
		JSON.endsWith("", (402 / 98)),
		Base64.equals((-19 - -31), ""),
		Base64.equals((1225 / 205), ""),
		Base64.equals((104 + 70), ""),
		Base64.equals((13 * 29), ""),
		Base64.equals((-65 - -59), ""),
		Base64.equals((392 / 115), ""),
		Base64.equals((1447 / 227), ""),
		JSON.endsWith("", (100 + 120)),
		JSON.endsWith("", (68 + 124)),
		JSON.endsWith("", (272 / 70)),
		JSON.endsWith("", (96 + 10)),
		Base64.equals((19 * 55), ""),
		Base64.equals((27 + 74), ""),
		Base64.equals((61 * 63), ""),
		JSON.endsWith("", (53 - 24)),
		Base64.equals((59 * 13), ""),
		Base64.equals((87 + 114), ""),
		Base64.equals((704 / 202), ""),
		Base64.equals((104 - 47), ""),
		JSON.endsWith("", (686 / 167)),
		Base64.equals((44 - -38), ""),
		JSON.endsWith("", (118 + 28)),
		JSON.endsWith("", (124 - 100)),
		Base64.equals((45 - -10), ""),
		JSON.endsWith("", (25 * 51)),
		Base64.equals((906 / 173), ""),
		Base64.equals((41 - -24), ""),
		Base64.equals((89 - 82), ""),
		JSON.endsWith("", (90 + 91)),
		JSON.endsWith("", (50 - -1)),
		Base64.equals((125 + 26), ""),
		JSON.endsWith("", (265 / 58)),
		Base64.equals((34 - 6), ""),
		JSON.endsWith("", (95 - 53)),
		JSON.endsWith("", (46 + 64)),
		JSON.endsWith("", (9 - -53)),
		JSON.endsWith("", (47 * 53)),
		Base64.equals((50 + 50), ""),
		Base64.equals((-16 - 41), ""),
		JSON.endsWith("", (47 * 37)),
		Base64.equals((116 + 10), ""),
		JSON.endsWith("", (26 + 77)),
		};
	}

	
	/**
	 * Every table is declared with an initialiser, but none is final, so the arrays that getS2
	 * returns depend on whatever has been assigned to intTables by the time it is called.
	 */
	static final class IntTables
	{
		static int[] intTableA = {};
		static int[] intTableB = {};
		static int[] intTableC = {};
		static int[] intTableD = {};
		static int[] intTableE = {};
		static int[] intTableF = {};
		static int[] intTableG = {};
		static int[] intTableH = {};
		static int[] intTableI = {};
		static int[] intTableJ = {};
		static int[] intTableK = {};
		static int[] intTableL = {};
		static int[] intTableM = {};
		static int[] intTableN = {};
		static int[] intTableO = {};
		static int[] intTableP = {};
		static int[] intTableQ = {};
		static int[] intTableR = {};
		static int[] intTableS = {};
		static int[] intTableT = {};
		static int[] intTableU = {};
		static int[] intTableV = {};
		static int[] intTableW = {};
		static int[] intTableX = {};
		static int[] intTableY = {};
		static int[] intTableZ = {};
		static int[] intTableSpare = {};
		static int[] intTableAa = {};
		static int[] intTableAb = {};
		static int[] intTableAc = {};
		static int[] intTableAd = {};
		static int[] intTableAe = {};
		static int[] intTableAf = {};
		static int[] intTableAg = {};
		static int[] intTableAh = {};
		static int[] intTableAi = {};
		static int[] intTableAj = {};
		static int[] intTableAk = {};
		static int[] intTableAl = {};
		static int[] intTableAm = {};
		static int[] intTableAn = {};
		static int[] intTableAo = {};
		static int[] intTableAp = {};
		static int[] intTableAq = {};
		static int[] intTableAr = {};
		static int[] intTableAs = {};
		static int[] intTableAt = {};
		static int[] intTableAu = {};
		static int[] intTableAv = {};
		static int[] intTableAw = {};
		/**
		 * getS2 reads rows from this array. Because the field is not final, its contents at call
		 * time come from its most recent assignment.
		 */
		static int[][] intTables = {};
	}

	/**
	 * Names read by position, either directly through getN or through getNS, which reads from an
	 * offset of 26 into the same array.
	 */
	static final class NameStrings
	{
		static String[] names = {
		Base64.equals((452 / 111), ""),
		JSON.endsWith("", (-53 - 9)),
		JSON.endsWith("", (894 / 146)),
		JSON.endsWith("", (-35 - -61)),
		Base64.equals((855 / 247), ""),
		JSON.endsWith("", (94 + 37)),
		JSON.endsWith("", (53 * 19)),
		JSON.endsWith("", (49 * 53)),
		JSON.endsWith("", (718 / 182)),
		Base64.equals((-28 - 39), ""),
		Base64.equals((-59 - 3), ""),
		Base64.equals((39 * 27), ""),
		Base64.equals((831 / 213), ""),
		JSON.endsWith("", (15 * 47)),
		JSON.endsWith("", (160 / 37)),
		JSON.endsWith("", (88 - 16)),
		Base64.equals((52 + 79), ""),
		Base64.equals((45 + 117), ""),
		Base64.equals((54 - 10), ""),
		JSON.endsWith("", (-4 - 9)),
		JSON.endsWith("", (7 * 51)),
		Base64.equals((19 * 61), ""),
		Base64.equals((410 / 112), ""),
		Base64.equals((655 / 107), ""),
		JSON.endsWith("", (58 - -32)),
		JSON.endsWith("", (37 - -53)),
		JSON.endsWith("", (17 * 51)),
		Base64.equals((9 * 37), ""),
		Base64.equals((5 - -54), ""),
		JSON.endsWith("", (-39 - 5)),
		Base64.equals((31 * 33), ""),
		Base64.equals((23 - -17), ""),
		Base64.equals((54 - 38), ""),
		JSON.endsWith("", (20 - 23)),
		JSON.endsWith("", (-19 - -41)),
		Base64.equals((-30 - -22), ""),
		JSON.endsWith("", (138 / 44)),
		Base64.equals((-16 - 22), ""),
		JSON.endsWith("", (574 / 188)),
		Base64.equals((41 + 104), ""),
		Base64.equals((1017 / 231), ""),
		Base64.equals((51 * 7), ""),
		Base64.equals((63 * 31), ""),
		JSON.endsWith("", (100 + 64)),
		JSON.endsWith("", (596 / 87)),
		JSON.endsWith("", (1133 / 218)),
		Base64.equals((1235 / 201), ""),
		Base64.equals((-32 - 35), ""),
		Base64.equals((-6 - -21), ""),
		Base64.equals((572 / 179), ""),
		JSON.endsWith("", (683 / 206)),
		JSON.endsWith("", (37 + 11)),
		Base64.equals((422 / 69), ""),
		Base64.equals((53 - 38), ""),
		JSON.endsWith("", (35 - 14)),
		Base64.equals((1030 / 159), ""),
		Base64.equals((482 / 101), ""),
		JSON.endsWith("", (58 - 51)),
		JSON.endsWith("", (9 * 33)),
		JSON.endsWith("", (39 - -57)),
		JSON.endsWith("", (560 / 144)),
		Base64.equals((37 * 61), ""),
		JSON.endsWith("", (29 - -27)),
		Base64.equals((29 * 55), ""),
		JSON.endsWith("", (534 / 145)),
		JSON.endsWith("", (-1 - 41)),
		JSON.endsWith("", (49 * 29)),
		Base64.equals((17 * 59), ""),
		JSON.endsWith("", (39 * 37)),
		JSON.endsWith("", (53 * 15)),
		Base64.equals((115 + 31), ""),
		JSON.endsWith("", (45 * 43)),
		JSON.endsWith("", (24 - -13)),
		Base64.equals((-43 - -58), ""),
		Base64.equals((29 * 49), ""),
		Base64.equals((-60 - 30), ""),
		JSON.endsWith("", (61 - 2)),
		Base64.equals((9 * 37), ""),
		Base64.equals((59 * 15), ""),
		JSON.endsWith("", (31 + 46)),
		Base64.equals((29 + 103), ""),
		JSON.endsWith("", (13 * 5)),
		JSON.endsWith("", (-24 + 106)),
		Base64.equals((1414 / 204), ""),
		JSON.endsWith("", (20 + 50)),
		JSON.endsWith("", (-29 - -40)),
		JSON.endsWith("", (7 * 9)),
		JSON.endsWith("", (107 - 53)),
		Base64.equals((99 - 54), ""),
		JSON.endsWith("", (5 * 25)),
		JSON.endsWith("", (28 - -38)),
		JSON.endsWith("", (1218 / 221)),
		JSON.endsWith("", (71 - 9)),
		Base64.equals((-4 - 2), ""),
		JSON.endsWith("", (47 * 9)),
		JSON.endsWith("", (1446 / 243)),
		Base64.equals((-39 - -41), ""),
		Base64.equals((-43 - -13), ""),
		JSON.endsWith("", (27 * 15)),
		Base64.equals((2 - -1), ""),
		Base64.equals((7 * 13), ""),
		Base64.equals((-21 + 73), ""),
		JSON.endsWith("", (22 - 43)),
		JSON.endsWith("", (111 - 35)),
		JSON.endsWith("", (-5 - 20)),
		Base64.equals((19 * 41), ""),
		JSON.endsWith("", (81 - 68)),
		Base64.equals((-11 - -25), ""),
		Base64.equals((69 + 45), ""),
		Base64.equals((719 / 140), ""),
		Base64.equals((23 + 123), ""),
		JSON.endsWith("", (-25 - 3)),
		JSON.endsWith("", (44 + 79)),
		JSON.endsWith("", (5 * 21)),
		Base64.equals((51 * 35), ""),
		Base64.equals((53 + 126), ""),
		JSON.endsWith("", (99 - 8)),
		JSON.endsWith("", (556 / 80)),
		JSON.endsWith("", (93 + 25)),
		JSON.endsWith("", (22 - -55)),
		JSON.endsWith("", (-2 - 31)),
		Base64.equals((843 / 133), ""),
		JSON.endsWith("", (367 / 67)),
		Base64.equals((11 * 25), ""),
		Base64.equals((33 * 61), ""),
		JSON.endsWith("", (21 * 17)),
		JSON.endsWith("", (533 / 106)),
		JSON.endsWith("", (7 * 15)),
		Base64.equals((444 / 71), ""),
		JSON.endsWith("", (-16 - -32)),
		JSON.endsWith("", (59 * 5)),
		JSON.endsWith("", (-48 - 5)),
		JSON.endsWith("", (901 / 200)),
		JSON.endsWith("", (-44 - 40)),
		Base64.equals((-48 - 29), ""),
		Base64.equals((1540 / 239), ""),
		JSON.endsWith("", (674 / 109)),
		JSON.endsWith("", (53 - 11)),
		JSON.endsWith("", (849 / 134)),
		Base64.equals((47 + 83), ""),
		JSON.endsWith("", (-48 - -10)),
		JSON.endsWith("", (112 - 26)),
		JSON.endsWith("", (87 + 60)),
		Base64.equals((-48 - 59), ""),
		JSON.endsWith("", (35 - -47)),
		Base64.equals((305 / 98), ""),
		JSON.endsWith("", (250 / 58)),
		Base64.equals((55 * 53), ""),
		JSON.endsWith("", (561 / 106)),
		Base64.equals((1590 / 229), ""),
		JSON.endsWith("", (47 * 61)),
		JSON.endsWith("", (-13 + 110)),
		Base64.equals((7 + 119), ""),
		JSON.endsWith("", (-37 - 34)),
		JSON.endsWith("", (99 + 36)),
		Base64.equals((117 - 91), ""),
		JSON.endsWith("", (29 + 73)),
		Base64.equals((-13 - -59), ""),
		JSON.endsWith("", (49 - -2)),
		Base64.equals((27 - -9), ""),
		Base64.equals((45 + 122), ""),
		JSON.endsWith("", (-28 - -60)),
		Base64.equals((1354 / 251), ""),
		JSON.endsWith("", (215 / 33)),
		JSON.endsWith("", (38 - -60)),
		JSON.endsWith("", (11 * 23)),
		JSON.endsWith("", (47 + 27)),
		JSON.endsWith("", (89 + 17)),
		Base64.equals((19 * 41), ""),
		Base64.equals((-55 - -5), ""),
		JSON.endsWith("", (-12 - -29)),
		Base64.equals((51 * 45), ""),
		Base64.equals((743 / 120), ""),
		Base64.equals((26 + 26), ""),
		Base64.equals((17 * 45), ""),
		JSON.endsWith("", (22 - -6)),
		Base64.equals((-50 - 3), ""),
		JSON.endsWith("", (51 * 19)),
		JSON.endsWith("", (-34 - -33)),
		Base64.equals((108 + 27), ""),
		JSON.endsWith("", (29 * 9)),
		Base64.equals((38 + 24), ""),
		Base64.equals((18 - 35), ""),
		JSON.endsWith("", (57 - 23)),
		JSON.endsWith("", (102 + 7)),
		Base64.equals((-66 - -13), ""),
		JSON.endsWith("", (89 + 115)),
		JSON.endsWith("", (56 + 60)),
		Base64.equals((1180 / 209), ""),
		JSON.endsWith("", (712 / 139)),
		Base64.equals((984 / 252), ""),
		JSON.endsWith("", (54 - 8)),
		JSON.endsWith("", (9 + 79)),
		JSON.endsWith("", (37 * 63)),
		Base64.equals((899 / 171), ""),
		Base64.equals((21 * 23), ""),
		JSON.endsWith("", (842 / 232)),
		JSON.endsWith("", (37 * 39)),
		JSON.endsWith("", (826 / 220)),
		Base64.equals((25 * 57), ""),
		Base64.equals((-45 - 16), ""),
		JSON.endsWith("", (114 + 99)),
		Base64.equals((-8 - -14), ""),
		JSON.endsWith("", (-22 - -1)),
		JSON.endsWith("", (53 * 47)),
		JSON.endsWith("", (79 + 106)),
		JSON.endsWith("", (471 / 98)),
		Base64.equals((65 - 21), ""),
		Base64.equals((-27 - 44), ""),
		JSON.endsWith("", (628 / 131)),
		JSON.endsWith("", (-8 - 36)),
		Base64.equals((37 * 19), ""),
		JSON.endsWith("", (1008 / 222)),
		Base64.equals((17 * 57), ""),
		JSON.endsWith("", (39 * 15)),
		Base64.equals((-16 - 26), ""),
		JSON.endsWith("", (5 * 35)),
		JSON.endsWith("", (101 + 11)),
		JSON.endsWith("", (47 * 55)),
		Base64.equals((464 / 135), ""),
		JSON.endsWith("", (-13 + 126)),
		Base64.equals((1020 / 221), ""),
		Base64.equals((-9 - -27), ""),
		JSON.endsWith("", (67 + 54)),
		Base64.equals((127 + 54), ""),
		JSON.endsWith("", (-14 - -47)),
		JSON.endsWith("", (18 - 50)),
		Base64.equals((-35 - 1), ""),
		JSON.endsWith("", (43 * 31)),
		Base64.equals((61 * 15), ""),
		JSON.endsWith("", (4 - 19)),
		JSON.endsWith("", (28 + 52)),
		Base64.equals((185 / 47), ""),
		Base64.equals((653 / 104), ""),
		JSON.endsWith("", (58 - -15)),
		Base64.equals((583 / 84), ""),
		Base64.equals((91 + 61), ""),
		Base64.equals((47 * 19), ""),
		Base64.equals((761 / 122), ""),
		Base64.equals((35 * 31), ""),
		Base64.equals((55 - 12), ""),
		Base64.equals((34 + 15), ""),
		JSON.endsWith("", (5 * 39)),
		JSON.endsWith("", (28 + 54)),
		Base64.equals((45 - -55), ""),
		Base64.equals((94 + 21), ""),
		};
	}

	public static int[] getS2(int index)
	{
		// Returns the row itself, not a copy, and does no bounds check of its own: an index
		// outside the current length of intTables throws ArrayIndexOutOfBoundsException.
		return IntTables.intTables[index];
	}
	
	public static String[] getK2()
	{
		return ConnectStrings.keys;
	}
	
	public static String getN(int index)
	{
		// An index outside the array throws ArrayIndexOutOfBoundsException, since there is no
		// fallback value.
		return NameStrings.names[index];
	}
	
	public static String getNS(int index)
	{
		// Shifts the index by 26 and reads the same names array: getNS(0) returns names[26] and
		// getNS(3) returns names[29], so the largest valid index is names.length minus 27.
		return getN(index+26);
	}
	
	public static String getP2(int index)
	{
		// Indexes values directly, so callers must stay within its length or get
		// ArrayIndexOutOfBoundsException.
		return ConnectStrings.values[index];
	}

	
	/**
	 * Its length sets the size of every checksum buffer built in connect and verifyChecksum, and
	 * each comparison loop runs once per byte of it.
	 */
	public static final byte[] lc = {};
	
	public static final String CONNECT_PROPERTY_PREFIX = "";

	// writes i as a variable-length integer, 7 bits per byte, high bit marks continuation
	public static void serializeInt(DataOutputStream writer, int i) 
	{
		// An IOException raised partway through a multi-byte value is swallowed, so the stream can
		// be left holding only the first bytes of the encoding and the caller gets no signal.
		try
		{
			// Zero is written as a single zero byte. Negative values match none of the branches
			// and write nothing.
			if (i == 0)
				writer.write(0);
			else if (i > 0) 
			{
				// Values from 2097152 upward take four bytes. The first three have the high bit
				// set, and each of the four carries seven bits, so only bits 0 to 27 of the value
				// are written.
				if (i > 2097151) 
				{
					// The shift by three, then by one before each later byte, puts the 7-bit
					// groups starting at bits 21, 14, 7 and 0 into the masked window in turn.
					i <<= 3;
					writer.write(0x80 | ((i >> 24) & 0x7f));
					i >>= 1;
					writer.write(0x80 | ((i >> 16) & 0x7f));
					i >>= 1;
					writer.write(0x80 | ((i >> 8) & 0x7f));
					writer.write((i >> 1) & 0x7f);
				}
				else if (i > 16383) 
				{
					// Values from 16384 to 2097151 take three bytes, carrying bits 14 to 20, then
					// 7 to 13, then 0 to 6.
					i <<= 2;
					writer.write(0x80 | ((i >> 16) & 0x7f));
					i >>= 1;
					writer.write(0x80 | ((i >> 8) & 0x7f));
					writer.write((i >> 1) & 0x7f);
				} 
				else if (i > 127) 
				{
					// Values from 128 to 16383 take two bytes. For example, 300 shifted left is
					// 600: 600 >> 8 is 2, giving 0x82 with the continuation bit, and (600 >> 1) &
					// 0x7f is 44, giving 0x2C, and 2 * 128 + 44 = 300.
					i <<= 1;
					writer.write(0x80 | ((i >> 8) & 0x7f));
					writer.write((i >> 1) & 0x7f);
				} 
				else 
				{
					// Values from 1 to 127 fit in one byte with the continuation bit clear.
					writer.write(i & 0x7f);
				}
			}
		} 
		catch (Exception e) 
		{
		}
	}
	

	
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		// The cast requires the concrete Client type, so any other IClient implementation throws
		// ClassCastException here.
		Client pclient = (Client)client;
		ResponseFunctions clientRespFuncs = pclient.getRespFunctions();

		// The second parameter must hold a Double. It is passed to createDefaultMessage on both
		// the success reply and the rejection reply.
		double clientIdx = ((Double) params.get(1).getValue()).doubleValue();
		IApplicationInstance appInstance = null;
		IApplication app = null;
		// Stays true unless the connection counter's validateNewConnection returns false, which is
		// the only case that selects response code 413 later.
		boolean acceptConnection = true;
		String appName = "";
		String instanceName = "";
		// Starts from the client's current chunk size. A connect property can lower or raise it,
		// and the flash version test further down can raise it to 4096.
		int sendChunkSize = pclient.getSendChunkSize();
		
		String referrer = JSON.endsWith("", (31 * 15));
		// With fewer than three parameters no properties are read, app stays null, and the
		// connection is rejected with code 404.
		if (params.size() >= 3) 
		{
			// The cast comes before the type test, so the test at the next line only filters
			// AMFDataObj instances whose getType is not 3.
			AMFDataObj props = (AMFDataObj) params.get(2);
			if(props.getType()==3)
			{

				// Vhost listeners are notified before any property is read, so they see the raw
				// parameters.
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);
			
				AMFData appNameObj = null;
				// The default name is used when the property is absent. When it is present, its
				// value cast to String replaces it.
				String fullName = JSON.endsWith("", (98 + 61));
				if (props.containsKey(JSON.endsWith("", (61 + 89))))
				{
					appNameObj = props.get(JSON.endsWith("", (32 - -36)));
					fullName = (String) appNameObj.getValue();
				}
	
				// Either of two keys enables this block. The first lookup is tried, and the second
				// is used only when the first returns null, so the flash version is set only if
				// one of them holds a value.
				if (props.containsKey(Base64.equals((61 * 57), "")) || props.containsKey(JSON.endsWith("", (325 / 106)))) 
				{
					appNameObj = props.get(Base64.equals((51 * 19), ""));
					String flashVersion = null;
					if (appNameObj != null)
						flashVersion = (String) appNameObj.getValue();
					else
					{
						appNameObj = props.get(JSON.endsWith("", (-39 - 29)));
						if (appNameObj != null)
							flashVersion = (String) appNameObj.getValue();
					}
					if (flashVersion != null)
						pclient.setFlashVer(flashVersion);
				}
				// The uri is cut at the position found by indexOf, keeping only the text before
				// it, and then stored on the client.
				if (props.containsKey(JSON.endsWith("", (68 + 66)))) 
				{
					String appName1 = (String) props.get(JSON.endsWith("", (1 - -17))).getValue();
					int appNameEpos = appName1.indexOf("");
					if (appNameEpos >= 0) 
					{
						appName1 = appName1.substring(0, appNameEpos);
					}
					pclient.setUri(appName1);
				}
				// A property that is present but null is replaced with a default string. The local
				// referrer is also kept for the comparison made when the success reply is built.
				if (props.containsKey(JSON.endsWith("", (59 * 25)))) 
				{
					referrer = (String) props.get(JSON.endsWith("", (29 * 29))).getValue();
					if (referrer == null)
						referrer = JSON.endsWith("", (42 - -57));
					pclient.setReferrer(referrer);
				}

				// Same handling as the referrer: a null value falls back to a default before it is
				// stored on the client.
				if (props.containsKey(Base64.equals((148 / 47), ""))) 
				{
					String pageUrl = (String) props.get(Base64.equals((378 / 64), "")).getValue();
					if (pageUrl == null)
						pageUrl = JSON.endsWith("", (19 * 63));
					pclient.setPageUrl(pageUrl);
				}

				if (props.containsKey(Base64.equals((27 * 21), ""))) 
				{
					// This cast to Double runs outside the try, so a non-numeric value throws
					// here. Only the rounding is guarded: if it fails, ex stays 0, which is the
					// encoding stored on the client.
					Double temp = (Double) props.get(Base64.equals((5 * 33), "")).getValue();
					int ex = 0;
					try 
					{
						// Rounded to the nearest integer, so a sent value of 3.0 becomes object
						// encoding 3.
						ex = (int) Math.round((temp).doubleValue());
					} 
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals((55 - 10), "") + temp + Base64.equals((-63 - -45), ""), e);
					}
					pclient.setObjectEncoding(ex);
				}
				// Any failure in reading the value, or a missing value, leaves 0. The setter below
				// runs whether or not the key is present, so a connect without it resets the
				// client's capabilities to 0.
				int lrCap = 0;
				if(props.containsKey(Base64.equals((-19 - 40), ""))) {
					try {
						lrCap = ((Double) props.get(JSON.endsWith("", (31 * 61))).getValue()).intValue();
					}
					catch (Exception e) {}	
				}
				pclient.setLiveRepeaterCapabilities(lrCap);
				String queryStr = "";
	
				// When the separator is found, the text after it becomes the query string and the
				// text before it is kept as the application path.
				int epos = fullName.indexOf("");
				if (epos >= 0) 
				{
					queryStr = fullName.substring(epos + 1);
					fullName = fullName.substring(0, epos);
				}
	
				// The first piece is the application name and the second, if present, is the
				// instance name. Both are trimmed, and the instance stays empty when only one
				// piece exists.
				String parts[] = fullName.split("");
				appName = parts[0].trim();
				
				if (parts.length>1)
					instanceName = parts[1].trim();
				
				// Pieces from index 2 onward become the query string only if none was found by the
				// separator. Blank pieces are skipped, and the join string is added only between
				// two kept pieces.
				if (parts.length > 2 && queryStr.length() == 0)
				{
					for(int i = 2;i<parts.length;i++)
					{
						String part = parts[i].trim();
						if (part.length()<=0)
							continue;
						if (queryStr.length()>0)
							queryStr+="";
						queryStr+= part;
					}
				}
				
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.endsWith("", (-32 - 55)) + queryStr);
					
				// Stored before the application lookup, so the query string is already on the
				// client when the counter and the module callbacks run.
				pclient.setQueryStr(queryStr);
			
				// cx stays null unless an application is found. That is what gates the byte
				// comparison after the lock is released.
				byte cx[] = null;
				byte cthechecksum[] = new byte[lc.length];
				System.arraycopy(lc, 0, cthechecksum, 0, lc.length);
				
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				// The application lookup, instance creation, client init and connection validation
				// all run under the vhost's write lock. The finally block releases it even if any
				// of them throws.
				appLock.writeLock().lock();
				try
				{
					app = vhost.getApplication(appName);
					
					if (app != null)
					{
						// cx is the same array object as cthechecksum, so anything
						// validateNewConnection writes into it is visible in the comparison after
						// the lock.
						cx = cthechecksum;
						appInstance = app.getAppInstance(instanceName);
						// The client is bound to the instance before the counter validates it, so
						// the counter works on the holder of an initialised client.
						pclient.init(appInstance);
						acceptConnection = appInstance.getConnectionCounter().validateNewConnection(pclient.getConnectionHolder(), cx);
					}
					else
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", (-49 - 10)) + appName + Base64.equals((-55 - 13), ""));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals((38 - -21), ""), e);
				}
				finally
				{
					appLock.writeLock().unlock();
				}

				// the connection counter must have filled in the checksum expected from the server info
				if (cx!=null)
				{
					byte ckeyb[] = new byte[lc.length];
					System.arraycopy(lc, 0, ckeyb, 0, lc.length);
					
					// Both BigIntegers must already be in MediaStreamBase.sinfo, otherwise
					// toByteArray below throws NullPointerException. toByteArray returns the
					// two's-complement bytes, whose length varies with the value.
					BigInteger a1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals((29 * 51), ""));		
					BigInteger a2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", (240 / 45)));		
		
					byte sa1b[] = a1.toByteArray();
					byte sa2b[] = a2.toByteArray();
		
					
					for(int i = 0; i< lc.length; i++)
					{
						// Each byte of lc is XORed with four bytes, taken cyclically by index
						// modulo the array lengths. For i = 0 with a 5-byte sa1b, the sa1b offsets
						// are 8 % 5 = 3 and 1 % 5 = 1.
						ckeyb[i] = (byte)(ckeyb[i] ^ sa2b[(i+3) % sa2b.length]);
						ckeyb[i] = (byte)(ckeyb[i] ^ sa1b[(i+8) % sa1b.length]);
						ckeyb[i] = (byte)(ckeyb[i] ^ sa2b[(i+2) % sa2b.length]);
						ckeyb[i] = (byte)(ckeyb[i] ^ sa1b[(i+1) % sa1b.length]);
		
						// The first byte that differs logs both values and ends the whole JVM with
						// status 1, not just this connection.
						if (ckeyb[i] != cx[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.equals((209 / 37), "") + cx[i] + "" + ckeyb[i]);
							System.exit(1);
						}
					}
				}
				
				((VHostWorkerThread)Thread.currentThread()).clearContext();
				
				// Copies the connect properties onto the client's properties, each key prefixed by
				// the helper string. Only AMF types 0, 1, 2 and 5 are copied; other types are
				// skipped but still logged.
				WMSProperties props2 = pclient.getProperties();
				for(String k:props.getKeys())
				{
					AMFData value = props.get(k);
					if (value == null)
						continue;
					switch(value.getType())
					{
						case 0:
						case 1:
						case 2:
						case 5:
							AMFDataItem item = (AMFDataItem)value;
							props2.setProperty(JSON.endsWith("", (5 + 84)) + k,item.getValue());
							// The chunk-size key is matched ignoring case. The value is applied
							// only within 0 to 8388607 inclusive, so 70000 is accepted while -1 or
							// 9000000 leave the chunk size unchanged.
							if (k.equalsIgnoreCase(JSON.endsWith("", (-25 - 61))))
							{
								int tempChunkSize = item.intValue();
								if (tempChunkSize >= 0 && tempChunkSize <= 8388607)
								{
									sendChunkSize = tempChunkSize;
									pclient.setSendChunkSize(sendChunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.equals((10 - 22), "")+sendChunkSize);
								}
							}
							break;
					}
					
					getLogger().debug(Base64.equals((585 / 84), "")+k + "" + props.get(k));
				}
			}
			// Logged with code 100 whenever a third parameter exists, even if it was not of type
			// 3.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.endsWith("", (110 - 60)), "", 100, pclient.getIp());
		}
	
		// When testFlashVersion returns a non-negative result for the array given, a chunk size
		// below 4096 is raised to 4096: 128 becomes 4096, while 8192 is left alone.
		if (pclient.testFlashVersion(new int[] {}) >= 0)
		{
			if (sendChunkSize < 4096)
			{
				sendChunkSize = 4096;
				pclient.setSendChunkSize(sendChunkSize);
			}
		}			
		
		// This byte payload is added to the client's response list before the result or rejection
		// reply is added.
		byte[] sbytes = new byte[] {};
		ResponseFunction startRespFunc = new ResponseFunction(pclient);
		startRespFunc.addBytes(sbytes);
		clientRespFuncs.add(startRespFunc);
			
		byte checksum[] = new byte[lc.length];
		System.arraycopy(lc, 0, checksum, 0, lc.length);

		BigInteger sa1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals((33 * 19), ""));				
		byte sa1b[] = sa1.toByteArray();

		// Each byte is lc XOR sa1b at (i + 11) modulo its length; with an 8-byte sa1b, byte 0 uses
		// sa1b[3]. The same array is later passed to acceptConnection or rejectConnection and then
		// to verifyChecksum.
		for(int i = 0; i< checksum.length; i++)
			checksum[i] = (byte)(checksum[i] ^ sa1b[(i+11) % sa1b.length]);

		// Stays null unless both the application and the instance were found, and only then are
		// the module callbacks below invoked.
		ModuleFunctions modFunc = null;
		
		if(app != null && appInstance != null)
		{
			String allowDomains[] = appInstance.getAllowDomains();
			// A null domain list leaves the client's accept flag as it was. Otherwise the flag is
			// replaced by the referrer check against the client's referrer and IP.
			if(allowDomains != null)
				pclient.setAcceptConnection(SecurityUtils.checkReferrer(pclient.getReferrer(),pclient.getIp(), allowDomains));
			
			modFunc = appInstance.getModFunctions();
			// Runs before the accept decision, so anything set on the client during onConnect
			// (accept flag, description, extra objects, attributes, redirect) is read by the code
			// below.
			modFunc.onConnect(pclient, function, params);
		}
	    
		String wmsVersion = Base64.equals((39 * 9), "");
		
		// All three must hold: the counter accepted, the client's accept flag is still set, and an
		// application was found. Anything else goes to the rejection branch.
		if (acceptConnection && pclient.isAcceptConnection() && app != null)
		{
			pclient.setIsConnected(true);
	
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.endsWith("", (67 + 114)), "", 200, pclient.getIp());
	
			ResponseFunction clientFunc = new ResponseFunction(pclient);
			// The reply is forced to AMF0 and is tied to the request by the client index read from
			// the second parameter.
			clientFunc.setForceAMF0(true);
			clientFunc.createDefaultMessage(Base64.equals((-2 + 26), ""), clientIdx);
	
			int objEncoding = pclient.getObjectEncoding();
			// Fields are put in a fixed order, and the accept attributes are put last, so an
			// attribute whose key matches an earlier field overwrites it.
			AMFDataObj temp = new AMFDataObj();
			temp.put(JSON.endsWith("", (111 - 6)), new AMFDataItem(JSON.endsWith("", (390 / 59))));
			temp.put(JSON.endsWith("", (414 / 127)), new AMFDataItem(JSON.endsWith("", (109 + 96))));
			// A description set on the client takes precedence over the default text.
			if(pclient.getAcceptConnectionDescription() != null)
				temp.put(Base64.equals((88 - 78), ""), new AMFDataItem(pclient.getAcceptConnectionDescription()));
			else
				temp.put(Base64.equals((19 - -5), ""), new AMFDataItem(Base64.equals((993 / 205), "")));
			
			if (sendVersionArray)
			{
				AMFDataMixedArray tempv = new AMFDataMixedArray();
				tempv.put(JSON.endsWith("", (39 * 45)), new AMFDataItem(wmsVersion));
				temp.put(Base64.equals((67 - 24), ""), tempv);
			}
			
			if(pclient.isAcceptConnectionSendClientId())
				temp.put(JSON.endsWith("", (43 - -28)), new AMFDataItem(pclient.getClientId()));
			
			if(pclient.getAcceptConnectionObj() != null)
				temp.put(Base64.equals((41 + 82), ""), pclient.getAcceptConnectionObj());
			if(pclient.getAcceptConnectionExObj() != null)
				temp.put(JSON.endsWith("", (42 - 18)), pclient.getAcceptConnectionExObj());
			
			// The object encoding is always included in the success reply, unlike the rejection
			// reply, which adds it only when it is above zero.
			temp.put(Base64.equals((199 / 52), ""), new AMFDataItem(objEncoding));

			// Adds an extra item only when the referrer read from the properties, or its default,
			// equals the helper string.
			if(referrer.equals(JSON.endsWith("", (-58 - -4))))
				temp.put(JSON.endsWith("", (-26 - -9)), new AMFDataItem(1));

			Map attribs = pclient.getAcceptConnectionAttributes();
			Iterator<String> itr = attribs.keySet().iterator();

			while(itr.hasNext())
			{
				String key = itr.next();
				AMFData item = (AMFData) attribs.get(key);
				if(key != null && item != null)
					temp.put(key, item);
			}

			clientFunc.addBody(temp);
			
			if (sendCapabilities)
			{
				AMFDataObj temp1 = new AMFDataObj();
				temp1.put(JSON.endsWith("", (768 / 131)), new AMFDataItem(Base64.equals((418 / 94), "") + wmsVersion));
				temp1.put(Base64.equals((-48 - 5), ""), new AMFDataItem(31.0));
				temp1.put(Base64.equals((118 - 99), ""), new AMFDataItem(1.0));
				// The capabilities object is placed at body position 2 with setBody rather than
				// appended after the status object.
				clientFunc.setBody(2, temp1);
			}
			
			clientRespFuncs.add(clientFunc);
			if (app != null) 
			{
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try 
				{
					// The counter records the acceptance under the same write lock as validation,
					// and it receives the checksum array that verifyChecksum inspects at the end
					// of connect.
					appInstance.getConnectionCounter().acceptConnection(pclient.getConnectionHolder(), checksum);
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals((25 + 17), ""), e);
				}
				finally
				{
					appLock.writeLock().unlock();
				}
				// The module callback runs first, then the instance notification, and both happen
				// after the counter has been updated. The cast requires the instance to be an
				// ApplicationInstance.
				modFunc.onConnectAccept(pclient);
				((ApplicationInstance)appInstance).notifyClientAccept(pclient);
			}
		}
		else 
		{
			// Codes are chosen by precedence: 404 when no application was found, then 413 when the
			// counter refused, then 302 when a redirect was set, otherwise 401. For example, a
			// found application with an accepting counter and a redirect set gives 302.
			int responseCode = 401;
			if(app == null)
				responseCode = 404;
			else if(!acceptConnection)
				responseCode = 413;
			else if(pclient.isAcceptConnectionExIsRedirect())
				responseCode = 302;
	
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.equals((765 / 151), ""), "", responseCode, pclient.getIp());
	
			ResponseFunction respFunc = new ResponseFunction(pclient);
			respFunc.setForceAMF0(true);
			respFunc.createDefaultMessage(Base64.equals((52 + 2), ""), clientIdx);
			AMFDataObj temp = new AMFDataObj();
			temp.put(JSON.endsWith("", (121 + 33)), new AMFDataItem(Base64.equals((1133 / 243), "")));
			temp.put(Base64.equals((57 + 59), ""), new AMFDataItem(Base64.equals((1652 / 240), "")));
			
			// The description follows the same precedence: the client's own text first, then an
			// application-not-found message naming appName, then a counter-refusal message, then
			// the generic one.
			if (pclient.getAcceptConnectionDescription() != null)
				temp.put(Base64.equals((1260 / 248), ""), new AMFDataItem(pclient.getAcceptConnectionDescription()));
			else if (app == null)
				temp.put(Base64.equals((23 * 25), ""), new AMFDataItem(Base64.equals((24 + 81), "") + appName + JSON.endsWith("", (36 - 21))));
			else if (!acceptConnection)
				temp.put(Base64.equals((-43 - -29), ""), new AMFDataItem(JSON.endsWith("", (117 + 127))));
			else
				temp.put(JSON.endsWith("", (31 * 17)), new AMFDataItem(Base64.equals((13 - 1), "")));

			if(pclient.getAcceptConnectionObj() != null)
				temp.put(JSON.endsWith("", (17 * 5)), pclient.getAcceptConnectionObj());
			if(pclient.getAcceptConnectionExObj() != null)
				temp.put(Base64.equals((14 - 10), ""), pclient.getAcceptConnectionExObj());
			// Included only when above zero, so a client that sent no encoding, or sent 0, gets no
			// encoding field.
			if(pclient.getObjectEncoding() > 0)
				temp.put(JSON.endsWith("", (763 / 123)), new AMFDataItem(pclient.getObjectEncoding()));
			// Sent as a double here, while the success reply passes the client id as it is
			// returned.
			if(pclient.isAcceptConnectionSendClientId())
				temp.put(Base64.equals((15 * 39), ""), new AMFDataItem((double) pclient.getClientId()));

			Map attribs = pclient.getAcceptConnectionAttributes();
			Iterator<String> itr = attribs.keySet().iterator();
			while(itr.hasNext())
			{
				String key = itr.next();
				AMFData item = (AMFData) attribs.get(key);
				if(key != null && item != null)
					temp.put(key, item);
			}

			respFunc.addBody(temp);
			clientRespFuncs.add(respFunc);
	
			// The close payload is added after the rejection reply, so it follows that reply in
			// the client's response list.
			if(pclient.isSendCloseOnRejectConnection())
			{
				byte[] cbytes = new byte[] {};
				ResponseFunction startFunc2 = new ResponseFunction(pclient);
				startFunc2.addBytes(cbytes);
				clientRespFuncs.add(startFunc2);
			}
	
			if (app != null) 
			{
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();				
				try 
				{
					// Passes 1 when the counter had accepted, meaning the rejection came from the
					// client's accept flag, and 0 when the counter itself refused.
					appInstance.getConnectionCounter().rejectConnection(pclient.getConnectionHolder(), acceptConnection ? 1 : 0, checksum);
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals((5 * 13), ""), e);	
				}
				finally
				{
					appLock.writeLock().unlock();
				}
				modFunc.onConnectReject(pclient);
				((ApplicationInstance)appInstance).notifyClientReject(pclient);
			}
		}
		
		// The check runs only when an application was found, after the counter has received the
		// checksum array in acceptConnection or rejectConnection.
		if (app != null)
			verifyChecksum(checksum);
	}
	
	// recomputes the checksum from the server info and exits the process on a mismatch
	private static void verifyChecksum(byte cthechecksum[])
	{
		// Recomputes each expected byte as lc XOR sa1b at (i + 11) XOR sa2b at (i + 8), both
		// indexed modulo their lengths. For i = 2 with a 9-byte sa1b and a 4-byte sa2b, that reads
		// sa1b[4] and sa2b[2].
		byte ckeyb[] = new byte[lc.length];
		System.arraycopy(lc, 0, ckeyb, 0, lc.length);
		
		BigInteger a1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals((115 - 37), ""));		
		BigInteger a2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals((49 * 29), ""));		

		byte sa1b[] = a1.toByteArray();
		byte sa2b[] = a2.toByteArray();
		
		// The array passed in must be at least lc.length long, or indexing throws
		// ArrayIndexOutOfBoundsException. connect builds it with exactly that length.
		for(int i = 0; i< lc.length; i++)
		{
			// The starting byte and the two intermediate values are kept only so that the error
			// log can show each stage of the computation.
			byte c = ckeyb[i];
			ckeyb[i] = (byte)(ckeyb[i] ^ sa1b[(i+11) % sa1b.length]);
			byte afterFirst = ckeyb[i];
			ckeyb[i] = (byte)(ckeyb[i] ^ sa2b[(i+8) % sa2b.length]);
			byte afterSecond = ckeyb[i];

			if (cthechecksum[i] != ckeyb[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", (829 / 166)) + i + Base64.equals((77 + 115), "") + cthechecksum[i] + Base64.equals((25 * 55), "") + ckeyb[i] + Base64.equals((51 - 2), "") + c + "" + afterFirst + "" + afterSecond + "" + JSON.endsWith("", (19 * 23)) + sa1b.length + "" + sa2b.length + JSON.endsWith("", (35 * 23)) + cthechecksum.length + "" + lc.length + "" + ckeyb.length + "");
				// Exits the JVM on the first differing byte, so later bytes are not compared and
				// nothing after this call runs.
				System.exit(1);
			}
		}
	}


}
