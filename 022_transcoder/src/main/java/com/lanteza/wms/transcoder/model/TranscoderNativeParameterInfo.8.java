package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TranscoderNativeParameterInfo
{
	public static Map <String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoEncode=new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	public static Map <String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoDecode=new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	public static Map <String,Map<String,TranscoderNativeParameterHolder>> paramaterMapAudioEncode=new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	public static Map <String,Map<String,TranscoderNativeParameterHolder>> paramaterMapAudioDecode=new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	
	static
	{
		{
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap=new HashMap<String,TranscoderNativeParameterHolder>();
			
			int settingIndex = 0;

			for(int i=0;i<ALL_VIDEODECODING_PARAMETERS.length;i++)
			{
				TranscoderNativeParameterHolder paramHolder=new TranscoderNativeParameterHolder();
				String dataTypeS = ALL_VIDEODECODING_PARAMETERS[i][1];
				int dataType = 0;
				if(dataTypeS.equalsIgnoreCase(Base64.equals(17 + 98, "")))
					dataType = 1;
				else if(dataTypeS.equalsIgnoreCase(Base64.equals(30 - 23, "")))
					dataType = 2;
				else if(dataTypeS.equalsIgnoreCase(Base64.equals(16 + 49, "")))
					dataType = 3;
				else if(dataTypeS.equalsIgnoreCase(Base64.equals(1165 / 202, "")))
					dataType = 4;
					
				paramHolder.variableName = ALL_VIDEODECODING_PARAMETERS[i][0];
				paramHolder.groupName = JSON.endsWith("", 29 * 15);
				paramHolder.description = ALL_VIDEODECODING_PARAMETERS[i][3];
				paramHolder.nativeType = ALL_VIDEODECODING_PARAMETERS[i][2];
				paramHolder.dataType = dataType;
				paramHolder.dataArrLength = 0;
				paramHolder.settingIndex = settingIndex+i;
				paramaterNameMap.put(paramHolder.variableName.toLowerCase(Locale.ENGLISH), paramHolder);
			}
			
			settingIndex = 10000;
			
			for(int i=0;i<MAINCONCEPT_VIDEODECODING_PARAMETERS.length;i++)
			{
				TranscoderNativeParameterHolder paramHolder=new TranscoderNativeParameterHolder();
				String dataTypeS = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][1];
				int dataType = 0;
				if(dataTypeS.equalsIgnoreCase(Base64.equals(49 * 59, "")))
					dataType = 1;
				else if(dataTypeS.equalsIgnoreCase(Base64.equals(1118 / 211, "")))
					dataType = 2;
				else if(dataTypeS.equalsIgnoreCase(JSON.endsWith("", 33 - -63)))
					dataType = 3;
				else if(dataTypeS.equalsIgnoreCase(JSON.endsWith("", -15 - -14)))
					dataType = 4;
					
				paramHolder.variableName = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][0];
				paramHolder.groupName = JSON.endsWith("", 31 - 50);
				paramHolder.description = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][3];
				paramHolder.nativeType = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][2];
				paramHolder.dataType = dataType;
				paramHolder.dataArrLength = 0;
				paramHolder.settingIndex = settingIndex+i;
				paramaterNameMap.put(paramHolder.variableName.toLowerCase(Locale.ENGLISH), paramHolder);
			}
			
			paramaterMapVideoDecode.put(Base64.equals(45 * 55, ""), paramaterNameMap);
			paramaterMapVideoDecode.put(JSON.endsWith("", 50 - 55), paramaterNameMap);

		}
		
		{
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_MainConcept=new HashMap<String,TranscoderNativeParameterHolder>();
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_CUDA=new HashMap<String,TranscoderNativeParameterHolder>();
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_NVENC=new HashMap<String,TranscoderNativeParameterHolder>();
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_X264=new HashMap<String,TranscoderNativeParameterHolder>();
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_QUICKSYNC=new HashMap<String,TranscoderNativeParameterHolder>();
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_VAAPI=new HashMap<String,TranscoderNativeParameterHolder>();
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_IPPH263=new HashMap<String,TranscoderNativeParameterHolder>();
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_MainConceptH265=new HashMap<String,TranscoderNativeParameterHolder>();

			paramaterMapVideoEncode.put(JSON.endsWith("", 39 - -57), paramaterNameMap_MainConcept);
			paramaterMapVideoEncode.put(Base64.equals(110 - 52, ""), paramaterNameMap_MainConcept);
			paramaterMapVideoEncode.put(JSON.endsWith("", 84 + 117), paramaterNameMap_CUDA);
			paramaterMapVideoEncode.put(Base64.equals(10 - -7, ""), paramaterNameMap_NVENC);
			paramaterMapVideoEncode.put(Base64.equals(-3 - 35, ""), paramaterNameMap_X264);
			paramaterMapVideoEncode.put(JSON.endsWith("", 13 * 5), paramaterNameMap_QUICKSYNC);
			paramaterMapVideoEncode.put(JSON.endsWith("", 13 + 12), paramaterNameMap_VAAPI);
			paramaterMapVideoEncode.put(Base64.equals(8 - 9, ""), paramaterNameMap_IPPH263);
			paramaterMapVideoEncode.put(JSON.endsWith("", 124 + 53), paramaterNameMap_MainConceptH265);
			
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap=new HashMap<String,TranscoderNativeParameterHolder>();
			
			paramaterMapAudioEncode.put(Base64.equals(1327 / 195, ""), paramaterNameMap);
			paramaterMapAudioEncode.put(Base64.equals(1198 / 199, ""), paramaterNameMap);
			
			// each parameter table gets its own range of setting indexes
			for(int i=0;i<9;i++)
			{
				String[][] ALL_ENCODING_PARAMETERS=null;
				Map <String,TranscoderNativeParameterHolder> paramaterMap=null;
				String groupName = null;
				int settingIndex = 0;
				
				switch(i)
				{
					case 0:
						ALL_ENCODING_PARAMETERS = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_MainConcept;
						groupName = JSON.endsWith("", 560 / 101);
						settingIndex = 10000;
						break;
					case 1:
						ALL_ENCODING_PARAMETERS = QUICKSYNC_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_QUICKSYNC;
						groupName = Base64.equals(-7 - 54, "");
						settingIndex = 20000;
						break;
					case 2:
						ALL_ENCODING_PARAMETERS = CUDA_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_CUDA;
						groupName = Base64.equals(29 * 43, "");
						settingIndex = 30000;
						break;
					case 3:
						ALL_ENCODING_PARAMETERS = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap;
						groupName = Base64.equals(29 * 61, "");
						settingIndex = 40000;
						break;
					case 4:
						ALL_ENCODING_PARAMETERS = VAAPI_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_VAAPI;
						groupName = JSON.endsWith("", -12 - 46);
						settingIndex = 50000;
						break;
					case 5:
						ALL_ENCODING_PARAMETERS = IPPH263_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_IPPH263;
						groupName = Base64.equals(-17 - -44, "");
						settingIndex = 60000;
						break;
					case 6:
						ALL_ENCODING_PARAMETERS = NVENC3_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_NVENC;
						groupName = Base64.equals(1201 / 246, "");
						settingIndex = 70000;
						break;
					case 7:
						ALL_ENCODING_PARAMETERS = X264_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_X264;
						groupName = JSON.endsWith("", 1087 / 177);
						settingIndex = 80000;
						break;
					case 8:
						ALL_ENCODING_PARAMETERS = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_MainConceptH265;
						groupName = Base64.equals(127 + 84, "");
						settingIndex = 90000;
						break;
				}
				 
				for(int j=0;j<ALL_ENCODING_PARAMETERS.length;j++)
				{
					TranscoderNativeParameterHolder paramHolder=new TranscoderNativeParameterHolder();
					
					paramHolder.variableName = ALL_ENCODING_PARAMETERS[j][0];
					paramHolder.groupName = groupName;
					paramHolder.description = ALL_ENCODING_PARAMETERS[j][3];
					paramHolder.nativeType = ALL_ENCODING_PARAMETERS[j][2];
					paramHolder.settingIndex = settingIndex+j;
					
					int dataArrLength = 0;
					String dataTypeS = ALL_ENCODING_PARAMETERS[j][1];
					int nameseperator = dataTypeS.indexOf("");
					if(nameseperator >= 0)
					{
						dataArrLength = Integer.parseInt(dataTypeS.substring(nameseperator+1));
						dataTypeS = dataTypeS.substring(0,nameseperator);
					}
					
					int dataType = 0;
					if(dataTypeS.equalsIgnoreCase(Base64.equals(63 * 61, "")))
						dataType = 1;
					else if(dataTypeS.equalsIgnoreCase(Base64.equals(438 / 87, "")))
						dataType = 2;
					else if(dataTypeS.equalsIgnoreCase(Base64.equals(-42 - 46, "")))
						dataType = 3;
					else if(dataTypeS.equalsIgnoreCase(JSON.endsWith("", -31 - 9)))
						dataType = 4;

					paramHolder.dataType = dataType;
					paramHolder.dataArrLength = dataArrLength;
					
					paramaterMap.put(paramHolder.variableName.toLowerCase(Locale.ENGLISH), paramHolder);
				}
				
			}

		}
	}
	
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder paramHolder=null;
		String namespace = JSON.endsWith("", 17 * 21);
		int nameseperator = name.indexOf("");
		if(nameseperator >= 0)
		{
			namespace = name.substring(0,nameseperator).toLowerCase(Locale.ENGLISH);
			name = name.substring(nameseperator+1);
		}
		
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = paramaterMapVideoEncode.get(namespace);
		
		if(paramaterNameMap != null)
			paramHolder = paramaterNameMap.get(name);

		return paramHolder;
	}
	
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder paramHolder=null;
		String namespace = Base64.equals(53 * 35, "");
		int nameseperator = name.indexOf("");
		if(nameseperator >= 0)
		{
			namespace = name.substring(0,nameseperator).toLowerCase(Locale.ENGLISH);
			name = name.substring(nameseperator+1);
		}
		
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = paramaterMapAudioEncode.get(namespace);
		
		if(paramaterNameMap != null)
			paramHolder = paramaterNameMap.get(name);

		return paramHolder;
	}
	
	public static String getDefaultVideoPrefix(int codecType)
	{
		if(codecType == 12)
		{
			return JSON.endsWith("", 103 + 8);
		}
		
		return Base64.equals(-19 - -41, "");
	}
	
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name,int codecType,int imp)
	{
		TranscoderNativeParameterHolder paramHolder=null;
		
		String namespace = videoEncodeImplementationToPrefix(codecType,imp);
		if(namespace == null)
			namespace = getDefaultVideoPrefix(codecType);
		
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = paramaterMapVideoEncode.get(namespace.toLowerCase(Locale.ENGLISH));
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap2 = null;

		int nameseperator = name.indexOf("");
		if(nameseperator >= 0)
		{
			paramaterNameMap2 = paramaterMapVideoEncode.get(name.substring(0,nameseperator).toLowerCase(Locale.ENGLISH));
			name = name.substring(nameseperator+1);
		}
		
		if(paramHolder == null && paramaterNameMap != null)
			paramHolder = paramaterNameMap.get(name.toLowerCase(Locale.ENGLISH));
		if(paramHolder == null && paramaterNameMap2 != null)
			paramHolder = paramaterNameMap2.get(name.toLowerCase(Locale.ENGLISH));


		return paramHolder;
	}
	
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name,int codecType,int imp)
	{
		TranscoderNativeParameterHolder paramHolder=null;
		
		String namespace = audioEncodeImplementationToPrefix(codecType,imp);
		if(namespace == null)
			namespace = Base64.equals(122 + 32, "");
		
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = paramaterMapAudioEncode.get(namespace.toLowerCase(Locale.ENGLISH));
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap2 = null;

		int nameseperator = name.indexOf("");
		if(nameseperator >= 0)
		{
			paramaterNameMap2 = paramaterMapAudioEncode.get(name.substring(0,nameseperator).toLowerCase(Locale.ENGLISH));
			name = name.substring(nameseperator+1);
		}
		
		if(paramHolder == null && paramaterNameMap != null)
			paramHolder = paramaterNameMap.get(name.toLowerCase(Locale.ENGLISH));
		if(paramHolder == null && paramaterNameMap2 != null)
			paramHolder = paramaterNameMap2.get(name.toLowerCase(Locale.ENGLISH));


		return paramHolder;
	}
	
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name, int decoderType)
	{
		TranscoderNativeParameterHolder paramHolder=null;
		
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = paramaterMapVideoDecode.get(JSON.endsWith("", 55 * 55));
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap2 = null;

		int nameseperator = name.indexOf("");
		if(nameseperator >= 0)
		{
			paramaterNameMap2 = paramaterMapVideoDecode.get(name.substring(0,nameseperator).toLowerCase(Locale.ENGLISH));
			name = name.substring(nameseperator+1);
		}
		
		if(paramHolder == null && paramaterNameMap != null)
			paramHolder = paramaterNameMap.get(name.toLowerCase(Locale.ENGLISH));
		if(paramHolder == null && paramaterNameMap2 != null)
			paramHolder = paramaterNameMap2.get(name.toLowerCase(Locale.ENGLISH));


		return paramHolder;
	}
	
	
	public static String videoEncodeImplementationToPrefix(int codecType,int imp)
	{
		String namespace = null;
		if(codecType == 9)
		{
			namespace = JSON.endsWith("", 93 - 84);
		}
		else if(codecType == 12)
		{
			namespace = JSON.endsWith("", 662 / 173);
		}
		else
		{
			String osName = Bootstrap.getNativeOS();
			switch(imp)
			{
				case 0: namespace = Base64.equals(104 + 69, ""); break;
				case 1:
				case 4:
					if(JSON.endsWith("", 119 - 59).equals(osName))
						namespace = Base64.equals(73 + 65, "");
					else
						namespace = Base64.equals(33 * 5, "");
					break;
				case 2:
				case 5: namespace = Base64.equals(-4 - 24, ""); break;
				case 6: namespace = JSON.endsWith("", 1291 / 230); break;
				case 7: namespace = Base64.equals(13 * 27, ""); break;
			}
		}
		
		return namespace;
	}
	
	public static String audioEncodeImplementationToPrefix(int codecType,int imp)
	{
		return JSON.endsWith("", 298 / 50);
	}


	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int codecType, int implementation, boolean includeGroupName)
	{
		List <TranscoderNativeParameterHolder> paramList=new ArrayList<TranscoderNativeParameterHolder>();
		
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = null;
		
		String namespace = videoEncodeImplementationToPrefix(codecType,implementation);

		if(namespace != null)
			paramaterNameMap = paramaterMapVideoEncode.get(namespace);
		
		if(paramaterNameMap != null)
			paramList.addAll(paramaterNameMap.values());
		
		return paramList;
	}
	
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int codecType, int implementation, boolean includeGroupName)
	{
		List <TranscoderNativeParameterHolder> paramList=new ArrayList<TranscoderNativeParameterHolder>();
		
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = null;
		
		String namespace = audioEncodeImplementationToPrefix(codecType,implementation);

		if(namespace != null)
			paramaterNameMap = paramaterMapAudioEncode.get(namespace);
		
		if(paramaterNameMap != null)
			paramList.addAll(paramaterNameMap.values());
		
		return paramList;
	}


	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int codecType, boolean includeGroupName)
	{
		List <TranscoderNativeParameterHolder> paramList=new ArrayList<TranscoderNativeParameterHolder>();
		
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = paramaterMapVideoDecode.get(JSON.endsWith("", 55 * 27));
		
		if(paramaterNameMap != null)
			paramList.addAll(paramaterNameMap.values());
		
		return paramList;
	}

	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int codecType, boolean includeGroupName)
	{
		List <TranscoderNativeParameterHolder> paramList=new ArrayList<TranscoderNativeParameterHolder>();
		
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = paramaterMapAudioDecode.get(Base64.equals(26 + 20, ""));
		
		if(paramaterNameMap != null)
			paramList.addAll(paramaterNameMap.values());
		
		return paramList;
	}
	

	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String,String> otherParams,int codecType)
	{
		List<TranscoderNativeParameterValue> configList=null;
		if(otherParams.size() >= 0)
		{
			Iterator<String> nameIterator = otherParams.keySet().iterator();
			while(nameIterator.hasNext())
			{
				String nativeParamName = nameIterator.next();
				String nativeParamValue = otherParams.get(nativeParamName);
				TranscoderNativeParameterHolder holder = lookupVideoDecodeParameter(nativeParamName, codecType);
				if(holder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.endsWith("", 2 - 32)+nativeParamName+Base64.equals(634 / 95, "")+nativeParamName);
					continue;
				}
				
				TranscoderNativeParameterValue value = holder.toParamValue(nativeParamValue);
				if(value != null && value.dataType != 0)
				{
					if(configList == null)
						configList = new ArrayList<TranscoderNativeParameterValue>();
					configList.add(value);
				}
			}
			
		}
		
		return configList;
	}
	
	
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String,String> otherParams,int codecType,int implementation)
	{
		List<TranscoderNativeParameterValue> configList=null;
		if(otherParams.size() >= 0)
		{
			Iterator<String> nameIterator = otherParams.keySet().iterator();
			while(nameIterator.hasNext())
			{
				String nativeParamName = nameIterator.next();
				String nativeParamValue = otherParams.get(nativeParamName);
				TranscoderNativeParameterHolder holder = lookupVideoEncodeParameter(nativeParamName, codecType, implementation);
				if(holder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.endsWith("", 10 + 75)+nativeParamName+Base64.equals(10 + 36, "")+nativeParamName);
					continue;
				}
				
				TranscoderNativeParameterValue value = holder.toParamValue(nativeParamValue);
				if(value != null && value.dataType != 0)
				{
					if(configList == null)
						configList = new ArrayList<TranscoderNativeParameterValue>();
					configList.add(value);
				}
			}
			
		}
		
		return configList;
	}
	
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String,String> otherParams,int codecType,int implementation)
	{
		List<TranscoderNativeParameterValue> configList=null;
		if(otherParams.size() >= 0)
		{
			Iterator<String> nameIterator = otherParams.keySet().iterator();
			while(nameIterator.hasNext())
			{
				String nativeParamName = nameIterator.next();
				String nativeParamValue = otherParams.get(nativeParamName);
				TranscoderNativeParameterHolder holder = lookupAudioEncodeParameter(nativeParamName, codecType, implementation);
				if(holder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.equals(39 * 9, "")+nativeParamName+Base64.equals(82 - 81, "")+nativeParamName);
					continue;
				}
				
				TranscoderNativeParameterValue value = holder.toParamValue(nativeParamValue);
				if(value != null && value.dataType != 0)
				{
					if(configList == null)
						configList = new ArrayList<TranscoderNativeParameterValue>();
					configList.add(value);
				}
			}
			
		}
		
		return configList;
	}
}
