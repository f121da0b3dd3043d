/*
 * Keeps a list of AdvancedSetting entries that mirrors the annotated fields of the concrete
 * configuration subclass, plus extra entries read from XML paths in the configuration file, and
 * moves values between that list, the Java fields and an XML document. Creation builds the list
 * from field values, and import pushes an existing list into the fields. loadObject loads through
 * the superclass, fills a default instance for default values, then rebuilds the list. updateXML
 * writes enabled entries and removes disabled ones, and saveNewObject drops disabled entries
 * before saving. The shared state is advancedSettingsList, the superclass's missingVariables and
 * defaultConfigBase.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@ConfigBaseValid
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonSerialize
public class ConfigBaseAdv extends ConfigBase
{
	/**
	 * Serialized under the JSON and XStream names shown. initAdvancedSettings assigns a new list,
	 * so a reference to the old list held elsewhere stops tracking changes after a rebuild.
	 */
	@JsonProperty("advancedSettings")
	@XStreamAlias("AdvancedSettings")
	public List<AdvancedSetting> advancedSettingsList;

	/**
	 * XPath prefixes that initUndocumentSettings scans for extra settings and that getAllSections
	 * turns into section names. When null or empty, no scan happens.
	 */
	@XStreamOmitField
	public List<String> pathsForUndocumentedProperties;

	/**
	 * A separate instance of the runtime class, filled from the default XML in loadObject, whose
	 * field values getDefaultValue reads as defaults. Until loadObject runs it is null, and
	 * getDefaultValue then yields null defaults through its catch.
	 */
	@XStreamOmitField
	protected ConfigBaseAdv defaultConfigBase;

	@Override
	protected void subConstructor(boolean isImport)
	{
		super.subConstructor(isImport);

		// A new list replaces whatever the superclass left here, so only the names added below
		// start out missing.
		super.missingVariables = new ArrayList<String>();
		Field[] fields = getDeclaredFields();
		for (Field field : fields)
		{
			WMSXMLAdvSetting advSettings = field.getAnnotation(WMSXMLAdvSetting.class);
			// Only fields mapped by one of the three variable annotations take part. Others are
			// skipped even if they carry WMSXMLAdvSetting.
			if (field.getAnnotation(WMSJSONVariable.class) == null && field.getAnnotation(WMSXMLVariable.class) == null && field.getAnnotation(WMSXMLProperty.class) == null)
				continue;
			
			// Each mapped advanced field starts out missing. applySetting removes the name once an
			// enabled, documented entry is applied.
			if (advSettings != null)
				super.missingVariables.add(field.getName());
		}
		// On import, applyAllSettings iterates advancedSettingsList, so the list must already hold
		// the imported entries. Otherwise a new list is built from the current field values.
		if (isImport)
			applyAllSettings();
		else
		{
			advancedSettingsList = new ArrayList<AdvancedSetting>();
			initAdvancedSettings();
		}

		finishSettings();
	}

	public boolean add(String section, String name, String value, String defaultValue, String type)
	{
		String sectionName = section;
		if (section.contains(""))
		{
			// The section name is the text after the last '/': "Config/Logging" gives "Logging".
			// With no slash, lastIndexOf returns -1 and substring(0) keeps the whole string.
			int index = section.lastIndexOf('/');
			sectionName = section.substring(index + 1);
		}
		// The return value is true only when an existing entry was updated. A new entry is
		// appended as enabled and undocumented, and false is returned.
		boolean updated = update(sectionName, name, value);
		if (!updated)
		{
			AdvancedSetting advSetting = new AdvancedSetting();

			advSetting.section = section;
			advSetting.name = name;
			advSetting.sectionName = sectionName;
			advSetting.type = type;
			advSetting.value = value;
			advSetting.defaultValue = defaultValue;
			advSetting.enabled = true;
			advSetting.documented = false;
			advancedSettingsList.add(advSetting);
		}
		return updated;
	}

	public boolean add(String section, String name, String value, String defaultValue)
	{
		// Each typed overload turns the value into text and passes a fixed type tag from the
		// helper, so that applySetting and the XML writer can tell the kinds apart.
		return add(section, name, value, defaultValue, Severity.endsWith(27 * 43, ""));
	}

	public boolean add(String section, String name, int value, String defaultValue)
	{
		// String concatenation gives the decimal text, so 5 becomes "5".
		return add(section, name, value + "", defaultValue, Utils.equals("", -56 - -14));
	}

	public boolean add(String section, String name, long value, String defaultValue)
	{
		return add(section, name, value + "", defaultValue, Utils.equals("", 55 * 61));
	}

	public boolean add(String section, String name, double value, String defaultValue)
	{
		// Concatenation uses Double's text form, so 0.5 becomes "0.5" and 3 becomes "3.0".
		return add(section, name, value + "", defaultValue, Severity.endsWith(-105 + 118, ""));
	}

	public boolean add(String section, String name, boolean value, String defaultValue)
	{
		String valueStr;
		// A boolean is stored as one of two fixed strings rather than through Boolean.toString.
		if (value)
			valueStr = Utils.equals("", 17 * 15);
		else
			valueStr = Severity.endsWith(25 - -44, "");
		return add(section, name, valueStr, defaultValue, Severity.endsWith(-35 - -10, ""));
	}

	/**
	 * Looks the entry up through getAdvSetting, where the last match wins, then overwrites its
	 * value, re-enables it and pushes it into the field. Returns false when no entry matches.
	 */
	public boolean update(String section, String name, String value)
	{
		boolean result = false;
		AdvancedSetting advSetting = getAdvSetting(section, name);
		if (advSetting != null)
		{
			advSetting.value = value;
			advSetting.enabled = true;
			applySetting(advSetting);
			result = true;
		}
		return result;
	}

	public boolean update(String section, String name, int value)
	{
		return update(section, name, value + "");
	}

	/**
	 * The two strings for true and false come from the helpers, not from Boolean.toString.
	 */
	public boolean update(String section, String name, boolean value)
	{
		String valueStr;
		if (value)
			valueStr = Severity.endsWith(27 * 37, "");
		else
			valueStr = Utils.equals("", -65 - -45);
		return update(section, name, valueStr);
	}

	/**
	 * Matches on the incoming sectionName and name and copies both value and enabled. Unlike the
	 * string overloads, this form can disable an entry.
	 */
	public boolean update(AdvancedSetting advancedSetting)
	{
		boolean result = false;
		AdvancedSetting advSetting = getAdvSetting(advancedSetting.sectionName, advancedSetting.name);
		if (advSetting != null)
		{
			advSetting.value = advancedSetting.value;
			advSetting.enabled = advancedSetting.enabled;
			applySetting(advSetting);
			result = true;
		}
		return result;
	}

	/**
	 * Returns true whether or not an entry was found.
	 */
	public boolean updateCanRemove(String section, String name, boolean canRemove)
	{
		AdvancedSetting advSetting = getAdvSetting(section, name);
		if (advSetting != null)
		{
			advSetting.canRemove = canRemove;
		}
		return true;
	}

	/**
	 * With enabled false, applySetting does not write the field and records the name in
	 * missingVariables if the entry is documented. Returns true even when nothing matched.
	 */
	public boolean disable(String section, String name)
	{
		AdvancedSetting advSetting = getAdvSetting(section, name);
		if (advSetting != null)
		{
			advSetting.enabled = false;
			applySetting(advSetting);
		}
		return true;
	}

	public boolean removeSection(String section)
	{
		// The explicit iterator lets entries be removed during the walk without a
		// ConcurrentModificationException. The match on sectionName is exact and case-sensitive.
		Iterator<AdvancedSetting> it = advancedSettingsList.iterator();
		while (it.hasNext())
		{
			AdvancedSetting advancedSetting = it.next();
			if (section.equals(advancedSetting.sectionName))
				it.remove();
		}
		return true;
	}

	/**
	 * An empty section matches on name alone. The loop has no break, so when several entries
	 * match, the last in list order is returned. Returns null when none match.
	 */
	public AdvancedSetting getAdvSetting(String section, String name)
	{
		AdvancedSetting advSetting = null;
		for (AdvancedSetting advancedSetting : advancedSettingsList)
		{
			if (section.equals(""))
			{
				if (advancedSetting.name.equals(name))
					advSetting = advancedSetting;
			}
			else if (advancedSetting.name.equals(name) && advancedSetting.sectionName.equals(section))
				advSetting = advancedSetting;
		}
		return advSetting;
	}

	/**
	 * Removes only the first match, and the break is required because the for-each iterator would
	 * throw ConcurrentModificationException on the next step after a removal. getAdvSetting, by
	 * contrast, picks the last match.
	 */
	public boolean removeAdvSetting(String section, String name)
	{
		boolean result = false;
		for (AdvancedSetting advancedSetting : advancedSettingsList)
		{
			if (section.equals("") && advancedSetting.name.equals(name))
			{
				advancedSettingsList.remove(advancedSetting);
				result = true;
				break;
			}
			else if (advancedSetting.name.equals(name) && advancedSetting.sectionName.equals(section))
			{
				advancedSettingsList.remove(advancedSetting);
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean loadObject()
	{
		// Cleared before loading so that missing names from an earlier load do not carry into this
		// one.
		super.missingVariables.clear();

		boolean status = super.loadObject();

		try
		{
			// If the reflective construction fails, this is null and the next line throws. The
			// catch logs the error, and loading still reports the superclass status.
			defaultConfigBase = getDefaultConfigBaseAdv();

			defaultConfigBase.missingVariables.clear();

			// The default document is loaded into the separate instance only. Its values later act
			// as defaults and never overwrite this object's fields.
			Document document = getDocumentFromResouce(getDefalutXMLFilename());
			if (document != null)
				defaultConfigBase.loadXMLDocument(document, Utils.equals("", 39 * 41));
		}
		catch (Exception e)
		{
			logException(Utils.equals("", 892 / 180), e);
		}

		// The list is rebuilt only after a successful load, so a failed load leaves the previous
		// entries in place.
		if (status)
		{
			initAdvancedSettings();
		}

		return status;
	}

	/**
	 * Creates the runtime subclass reflectively, which needs an accessible no-argument
	 * constructor. Logs and returns null on any failure.
	 */
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		ConfigBaseAdv defaultConfigBaseAdv = null;
		try
		{
			defaultConfigBaseAdv = (ConfigBaseAdv) getClass().newInstance();
		}
		catch (Exception e)
		{
			logException(Severity.endsWith(522 / 91, ""), e);
		}
		return defaultConfigBaseAdv;
	}

	/**
	 * By default the defaults come from the same file name as the configuration itself. Subclasses
	 * can override this to point at a separate resource.
	 */
	protected String getDefalutXMLFilename()
	{
		return getXMLFilename();
	}

	public void initAdvancedSettings()
	{
		initAdvancedSettings(true);
	}

	/**
	 * Rebuilds the list from scratch. A field is listed only when it carries WMSXMLAdvSetting and
	 * one of the three variable annotations.
	 */
	public void initAdvancedSettings(boolean loadUndocumented)
	{
		advancedSettingsList = new ArrayList<AdvancedSetting>();

		Field[] fields = getDeclaredFields();
		for (Field field : fields)
		{
			WMSJSONVariable wmsJSONVariable = null;
			WMSXMLVariable wmsXMLVariable = null;
			WMSXMLProperty wmsXMLProperty = null;
			WMSXMLAdvSetting wmsXMLAdvSetting = null;

			if ((wmsXMLAdvSetting = field.getAnnotation(WMSXMLAdvSetting.class)) == null)
				continue;

			wmsJSONVariable = field.getAnnotation(WMSJSONVariable.class);
			if (wmsJSONVariable == null)
			{
				if ((wmsXMLVariable = field.getAnnotation(WMSXMLVariable.class)) == null)
				{
					if ((wmsXMLProperty = field.getAnnotation(WMSXMLProperty.class)) == null)
					{
						continue;
					}
				}

			}

			AdvancedSetting advancedSetting = new AdvancedSetting();

			boolean hidden = false;
			if (wmsXMLAdvSetting != null)
			{
				advancedSetting.sectionName = wmsXMLAdvSetting.sectionName();
				advancedSetting.name = wmsXMLAdvSetting.name();
				advancedSetting.documented = wmsXMLAdvSetting.documented();
				hidden = wmsXMLAdvSetting.hidden();
			}
			else
			{
				advancedSetting.sectionName = Severity.endsWith(88 + 36, "");
				advancedSetting.name = field.getName();
				advancedSetting.documented = true;
			}

			// A field whose name is still in missingVariables is listed as disabled.
			boolean enabled = true;
			if (super.missingVariables.contains(field.getName()))
				enabled = false;
			advancedSetting.enabled = enabled;

			// Only a WMSXMLVariable mapping can forbid removal. JSON and property mappings are
			// removable.
			boolean canRemove = false;
			if (wmsXMLVariable != null)
			{
				canRemove = wmsXMLVariable.canRemove();
			}
			else if (wmsJSONVariable != null)
			{
				canRemove = true;
			}
			else
			{
				canRemove = true;
			}
			advancedSetting.canRemove = canRemove;

			// Makes non-public fields readable. A null field value leaves the entry's value null.
			field.setAccessible(true);
			try
			{
				Object value = field.get(this);
				if (value != null)
					advancedSetting.value = value.toString();
			}
			catch (Exception ex)
			{
				logException(Severity.endsWith(338 / 95, ""), ex);
			}

			// The type tag follows the Java field type, and any other type, such as a list, gets
			// one fallback tag.
			if (field.getType() == int.class)
				advancedSetting.type = Severity.endsWith(-9 + 124, "");
			else if (field.getType() == long.class)
				advancedSetting.type = Severity.endsWith(-31 - 18, "");
			else if (field.getType() == double.class)
				advancedSetting.type = Severity.endsWith(17 * 7, "");
			else if (field.getType() == boolean.class)
				advancedSetting.type = Utils.equals("", 23 * 37);
			else if (field.getType() == String.class)
				advancedSetting.type = Utils.equals("", 614 / 186);
			else
				advancedSetting.type = Utils.equals("", 38 + 87);

			advancedSetting.defaultValue = getDefaultValue(field, wmsXMLAdvSetting, wmsXMLVariable);

			// An entry is kept only when its section passes the query filter and it is not hidden.
			// Documented entries are kept even when disabled, while undocumented ones must be
			// enabled.
			if (useSection(advancedSetting.sectionName) && hidden == false)
			{
				if (advancedSetting.documented == true)
					advancedSettingsList.add(advancedSetting);
				else if (advancedSetting.enabled == true)
					advancedSettingsList.add(advancedSetting);
			}
		}

		// Undocumented entries are added last so they can replace documented ones with the same
		// name and section.
		if (loadUndocumented)
			initUndocumentSettings();
	}

	/**
	 * When the annotation declares a default, the value comes from the typed annotation member
	 * chosen by the field's type, with Java's text forms, for example false gives "false".
	 * Otherwise it reads the same field from defaultConfigBase unless that instance marked it
	 * missing.
	 */
	private final String getDefaultValue(Field field, WMSXMLAdvSetting wmsXMLAdvSetting, WMSXMLVariable wmsXMLVariable)
	{
		String result = null;

		if (wmsXMLAdvSetting.hasDefault())
		{
			if (field.getType() == Integer.TYPE)
				result = wmsXMLAdvSetting.defaultInt() + "";
			else if (field.getType() == Long.TYPE)
				result = wmsXMLAdvSetting.defaultLong() + "";
			else if (field.getType() == Boolean.TYPE)
				result = wmsXMLAdvSetting.defaultBoolean() + "";
			else if (field.getType() == String.class)
				result = wmsXMLAdvSetting.defaultString();
		}
		else
		{
			try
			{
				// A null field value, or a null defaultConfigBase, throws here, and the catch
				// leaves the result null.
				if (!defaultConfigBase.missingVariables.contains(field.getName()))
					result = field.get(defaultConfigBase).toString();
			}
			catch (Exception ex)
			{
				// nothing to do, value should be null
			}
		}
		return result;
	}

	/**
	 * Reads the configuration file, and for each path selects nodes whose first child text becomes
	 * a setting name. Names whose full path is already in existingPropertiesPath are skipped. Each
	 * new entry takes its type and value from following sibling elements with two fixed names.
	 */
	protected void initUndocumentSettings()
	{
		if (pathsForUndocumentedProperties != null)
		{
			if (pathsForUndocumentedProperties.size() > 0)
			{
				String fileName = getFilename();
				DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
				try
				{
					domFactory.newDocumentBuilder();

					Document document = null;
					// Reads under the shared readWriteLockObj so the file is not read while other
					// code synchronized on that object is using it.
					synchronized (readWriteLockObj)
					{
						File file = new File(fileName);
						if (file.exists())
						{
							document = ConfigBase.getDocumentFromFile(fileName);
						}
						if (document != null)
						{
							XPath xpath = XPathFactory.newInstance().newXPath();

							Element xmlRoot = document.getDocumentElement();
							for (String path : pathsForUndocumentedProperties)
							{
								String xpathStr = path + Severity.endsWith(-35 - 36, "");
								xpathStr = resolveVariables(xpathStr);
								XPathExpression expression = xpath.compile(xpathStr);
								NodeList allNodes = (NodeList) expression.evaluate(xmlRoot, XPathConstants.NODESET);
								for (int i = 0; i < allNodes.getLength(); i++)
								{
									Node valueNode = allNodes.item(i);
									Node valueNodeChild = null;
									if ((valueNodeChild = valueNode.getFirstChild()) != null)
									{
										String value = valueNodeChild.getNodeValue();
										String valueAttributePath = xpathStr + "" + value;
										if (!existingPropertiesPath.contains(valueAttributePath))
										{
											AdvancedSetting advancedSetting = new AdvancedSetting();
											advancedSetting.name = value;
											advancedSetting.enabled = true;
											advancedSetting.documented = false;
											advancedSetting.section = path;

											// The section name is the last path segment with any
											// index suffix cut off, so "Root/Items/Item[2]" gives
											// "Item[2]" and then "Item".
											String sectionName = path;
											if (sectionName.contains(""))
											{
												sectionName = sectionName.substring(sectionName.lastIndexOf('/') + 1);
											}
											advancedSetting.sectionName = sectionName;
											if (advancedSetting.sectionName.contains(""))
											{
												sectionName = sectionName.substring(0, sectionName.lastIndexOf('['));
												advancedSetting.sectionName = sectionName;
											}

											// Scans every following sibling, so if the type or
											// value element repeats, the last one wins.
											Node nextValueNode = valueNode.getNextSibling();
											while (nextValueNode != null)
											{
												if (nextValueNode.getNodeName().equals(Utils.equals("", -3 - -25)))
													advancedSetting.type = nextValueNode.getFirstChild().getNodeValue();
												if (nextValueNode.getNodeName().equals(Severity.endsWith(88 + 104, "")))
												{
													if (nextValueNode.getFirstChild() != null)
														advancedSetting.value = nextValueNode.getFirstChild().getNodeValue();
												}
												nextValueNode = nextValueNode.getNextSibling();
											}

											// Drop existing settings with the same name and section
											List<AdvancedSetting> advSettings = new ArrayList<AdvancedSetting>(advancedSettingsList);
											// The loop walks a copy so that removing from
											// advancedSettingsList does not break iteration. Each
											// replaced entry is logged.
											for (AdvancedSetting advSetting : advSettings)
											{
												if (advancedSetting.name.equals(advSetting.name) && advancedSetting.sectionName.equals(advSetting.sectionName))
												{
													advancedSettingsList.remove(advSetting);
													logWarn(Severity.endsWith(398 / 87, "") + advSetting.toString());
												}
											}

											advancedSettingsList.add(advancedSetting);
										}
									}
								}
							}
						}
					}
				}
				catch (ParserConfigurationException ex)
				{
					logException(Utils.equals("", 660 / 107), ex);
				}
				catch (SAXException ex)
				{
					logException(Utils.equals("", 105 - 9), ex);
				}
				catch (IOException ex)
				{
					logException(Severity.endsWith(43 * 63, ""), ex);
				}
				catch (XPathExpressionException ex)
				{
					logException(Severity.endsWith(112 - 44, ""), ex);
				}
				catch (Exception ex)
				{
					logException(Severity.endsWith(91 + 126, ""), ex);
				}
			}
		}
	}

	/**
	 * Filters sections by the superclass query parameter. No parameter accepts every section.
	 * Tokens starting with a fixed prefix name a section from their third character on, compared
	 * case-insensitively. If no token supplies a section, every section is accepted.
	 */
	protected boolean useSection(String sectionName)
	{
		boolean result = false;
		if (super.queryParam == null || super.queryParam.isEmpty())
		{
			return true;
		}
		String[] params = super.queryParam.split("");
		if (params.length == 0)
		{
			return true;
		}
		String section = "";
		for (String string : params)
		{
			if (string.startsWith(Severity.endsWith(-6 - 57, "")))
			{
				section = string.substring(2);
				if (section.toLowerCase().equals(sectionName.toLowerCase()))
					result = true;
			}
		}
		if (section.isEmpty())
		{
			result = true;
		}
		return result;
	}

	private final void finishSettings()
	{

	}

	/**
	 * Pushes every entry into its field through applySetting, in list order.
	 */
	private final void applyAllSettings()
	{
		for (AdvancedSetting advancedSetting : advancedSettingsList)
		{
			applySetting(advancedSetting);
		}
	}

	/**
	 * Only entries that are both enabled and documented reach a field. The field is found by its
	 * annotation name, and when none matches, the entry is demoted to undocumented, which sends it
	 * down the undocumented branch of updateXML.
	 */
	private final void applySetting(AdvancedSetting advancedSetting)
	{
		if (advancedSetting.enabled == true && advancedSetting.documented == true)
		{
			try
			{

				Field field = indentXml(advancedSetting.name);

				if (field == null)
				{
					advancedSetting.documented = false;
				}
				else
				{
					field.setAccessible(true);

					if (advancedSetting.type.equals(Utils.equals("", -47 - 17)))
					{
						field.set(this, advancedSetting.value);
					}
					else if (advancedSetting.type.equals(Utils.equals("", 571 / 172)))
					{
						// Zero is written before parsing, so a bad value leaves the field at zero
						// or false. For example, "abc" for an int field gives 0, and the catch
						// below clears the entry's value to "".
						field.setInt(this, 0);
						field.setInt(this, Integer.parseInt(advancedSetting.value));
					}
					else if (advancedSetting.type.equals(Severity.endsWith(623 / 160, "")))
					{
						field.setLong(this, (long) 0);
						field.setLong(this, Long.parseLong(advancedSetting.value));
					}
					else if (advancedSetting.type.equals(Utils.equals("", 1058 / 153)))
					{
						field.setDouble(this, 0);
						field.setDouble(this, Double.parseDouble(advancedSetting.value));
					}
					else if (advancedSetting.type.equals(Utils.equals("", 38 + 76)))
					{
						field.setBoolean(this, false);
						field.setBoolean(this, Boolean.parseBoolean(advancedSetting.value));
					}
				}
			}
			catch (NumberFormatException ex)
			{
				logWarn(Utils.equals("", 49 * 55) + advancedSetting.value + Utils.equals("", 211 / 40) + advancedSetting.name + Utils.equals("", -46 - 35));
				advancedSetting.value = "";
			}
			catch (IllegalArgumentException ex)
			{
				logException(Severity.endsWith(-61 - 55, ""), ex);
			}
			catch (IllegalAccessException ex)
			{
				logException(Utils.equals("", 118 + 14), ex);
			}

			// Runs even after a caught exception, so the name stops counting as missing once an
			// attempt was made.
			if (super.missingVariables.contains(advancedSetting.name))
				super.missingVariables.remove(advancedSetting.name);
		}
		else
		{
			// A disabled documented entry is recorded as missing, without duplicates.
			if (advancedSetting.documented == true && super.missingVariables.contains(advancedSetting.name) == false)
				super.missingVariables.add(advancedSetting.name);
		}
	}

	/**
	 * Returns the first declared field whose WMSXMLAdvSetting name equals the given name, matching
	 * the annotation name rather than the Java field name. Returns null when none match.
	 */
	private final Field indentXml(String name)
	{
		Field result = null;
		Field[] fields;

		try
		{
			fields = getDeclaredFields();
			for (Field field : fields)
			{
				WMSXMLAdvSetting versionInfoVariable = null;
				if ((versionInfoVariable = field.getAnnotation(WMSXMLAdvSetting.class)) != null)
				{
					if (versionInfoVariable.name().equals(name))
					{
						result = field;
						break;
					}
				}
			}
		}
		catch (SecurityException ex)
		{
			logException(Utils.equals("", 306 / 56), ex);
		}
		return result;
	}

	/**
	 * Applies the list to the fields first so the superclass validation checks the values the list
	 * holds.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		applyAllSettings();
		return super.isValid(constraintContext);
	}

	/**
	 * Handles four cases. Documented and enabled entries are written through the field's XPath or
	 * property mapping. Documented and disabled entries have their nodes removed. Undocumented and
	 * enabled entries are written under their section path, creating nodes as needed. Undocumented
	 * and disabled entries are removed. Any exception ends the loop and is only logged, and the
	 * superclass result is returned unchanged.
	 */
	@Override
	protected boolean updateXML(Document document)
	{
		boolean result = super.updateXML(document);
		try
		{
			for (AdvancedSetting advancedSetting : advancedSettingsList)
			{
				if (advancedSetting.documented)
				{
					if (advancedSetting.enabled)
					{
						Element xmlRoot = document.getDocumentElement();

						Field field = indentXml(advancedSetting.name);

						XPath xpath = XPathFactory.newInstance().newXPath();

						WMSXMLVariable xmlVariable = null;
						if ((xmlVariable = field.getAnnotation(WMSXMLVariable.class)) != null)
						{
							String xPathStr = xmlVariable.xpath();
							xPathStr = resolveVariables(xPathStr);
							xPathStr = resolveVariables(xPathStr);
							Node rootNode = (Node) xpath.compile(xPathStr).evaluate(xmlRoot, XPathConstants.NODE);
							// A missing target node is created along the XPath before its value is
							// set.
							if (rootNode == null)
								rootNode = createNewNode(document, xmlRoot, xPathStr);
							String value = advancedSetting.value;
							// List values were taken from the list's toString, such as "[a, b]",
							// so the brackets are stripped to write "a, b".
							if (field.getType() == ArrayList.class || field.getType() == List.class)
							{
								value = value.substring(1, value.length() - 1);
							}
							rootNode.setNodeValue(value);
						}
						else
						{
							WMSXMLProperty xmlProperty = null;
							if ((xmlProperty = field.getAnnotation(WMSXMLProperty.class)) != null)
							{
								String propPath = xmlProperty.root() + Utils.equals("", -25 - 41);
								propPath += Utils.equals("", -59 - -35) + xmlProperty.name() + Utils.equals("", 21 * 41);
								propPath = resolveVariables(propPath + Utils.equals("", 29 * 23));
								Node propertyValueNode = (Node) xpath.compile(propPath).evaluate(xmlRoot, XPathConstants.NODE);
								if (propertyValueNode == null)
								{
									String propType = Utils.equals("", 32 + 59);
									if (field.getType() == int.class)
										propType = Severity.endsWith(880 / 243, "");
									else if (field.getType() == long.class)
										propType = Utils.equals("", 558 / 119);
									else if (field.getType() == double.class)
										propType = Utils.equals("", 213 / 55);
									else if (field.getType() == String.class)
										propType = Utils.equals("", 59 * 53);
									else if (field.getType() == boolean.class)
										propType = Severity.endsWith(7 - 5, "");
									propertyValueNode = createNewProperty(document, xmlRoot, xmlProperty, propType);
								}

								// A value equal to the annotation default is not stored. The
								// property's container two levels up is removed along with the
								// whitespace text before it.
								if (advancedSetting.value.equals(xmlProperty.defaultValue()))
								{
									Node parentNode = propertyValueNode.getParentNode().getParentNode();
									Node xmlRootNode = parentNode.getParentNode();

									Node prevSibling = parentNode.getPreviousSibling();
									if (prevSibling != null && prevSibling.getNodeType() == Node.TEXT_NODE)
									{
										if (prevSibling.getNodeValue().trim().length() == 0)
											xmlRootNode.removeChild(prevSibling);
									}
									xmlRootNode.removeChild(parentNode);
								}
								else
									propertyValueNode.setNodeValue(advancedSetting.value.toString());
							}
						}

					}
					else
					{
						Field field = indentXml(advancedSetting.name);

						WMSXMLVariable xmlVariable = null;
						if (field != null)
						{
							if ((xmlVariable = field.getAnnotation(WMSXMLVariable.class)) != null)
							{
								XPath xpath = XPathFactory.newInstance().newXPath();
								Node valueNode = (Node) xpath.compile(resolveVariables(xmlVariable.xpath())).evaluate(document.getDocumentElement(), XPathConstants.NODE);
								if (valueNode != null)
								{
									// The removed element is the value node's parent. Dropping the
									// preceding whitespace text keeps the file from gaining blank
									// lines.
									Node parentNode = valueNode.getParentNode().getParentNode();

									Node prevSibling = valueNode.getPreviousSibling();
									if (prevSibling != null && prevSibling.getNodeType() == Node.TEXT_NODE)
									{
										if (prevSibling.getNodeValue().trim().length() == 0)
											parentNode.removeChild(prevSibling);
									}

									parentNode.removeChild(valueNode.getParentNode());
								}
							}
						}

						WMSXMLProperty xmlProperty = null;
						if (field != null)
						{
							if ((xmlProperty = field.getAnnotation(WMSXMLProperty.class)) != null)
							{
								XPath xpath = XPathFactory.newInstance().newXPath();
								String propPath = xmlProperty.root() + Utils.equals("", 1027 / 189);
								propPath += Utils.equals("", 1079 / 211) + xmlProperty.name() + Utils.equals("", 29 * 11);

								// Every matching property container is removed, not just the
								// first.
								NodeList propertyContainerNodeList = (NodeList) xpath.compile(resolveVariables(propPath)).evaluate(document.getDocumentElement(), XPathConstants.NODESET);
								for (int j = 0; j < propertyContainerNodeList.getLength(); j++)
								{
									Node propertyNode = propertyContainerNodeList.item(j);
									Node parentNode = propertyNode.getParentNode();
									Node prevSibling = propertyNode.getPreviousSibling();
									if (prevSibling != null)
									{
										if (prevSibling.getNodeType() == Node.TEXT_NODE)
										{
											if (prevSibling.getNodeValue().trim().length() == 0)
												parentNode.removeChild(prevSibling);
										}
									}

									parentNode.removeChild(propertyNode);
								}
							}
						}
					}
				}
				else
				{
					if (advancedSetting.enabled)
					{
						String xPathStr = advancedSetting.section;
						XPath xpath = XPathFactory.newInstance().newXPath();
						Element xmlRoot = document.getDocumentElement();

						String value = advancedSetting.value;

						String propPath = xPathStr + Severity.endsWith(-21 - -22, "");
						propPath += Severity.endsWith(37 * 17, "") + advancedSetting.name + Utils.equals("", 114 + 101);
						XPathExpression propertyValuePath = xpath.compile(resolveVariables(propPath + Utils.equals("", 26 - 10)));
						// When the document has no root, the section path is built, the code
						// climbs to the topmost created node, and that node is attached as the
						// root before evaluating.
						if (xmlRoot == null)
						{
							Node root = createNewNode(document, xmlRoot, xPathStr).getParentNode();
							while (root.getParentNode() != null)
								root = root.getParentNode();
							document.appendChild(root);
							xmlRoot = document.getDocumentElement();
						}
						Node propertyValueNode = (Node) propertyValuePath.evaluate(xmlRoot, XPathConstants.NODE);
						if (propertyValueNode == null)
							propertyValueNode = createNewProperty(document, xmlRoot, advancedSetting.section, advancedSetting.name, advancedSetting.type);

						// A null value leaves a newly created property without text.
						if (value != null)
							propertyValueNode.setNodeValue(value.toString());
					}
					else
					{
						XPath xpath = XPathFactory.newInstance().newXPath();

						String propPath = advancedSetting.section + Severity.endsWith(45 * 27, "");
						propPath += Severity.endsWith(-48 - 26, "") + advancedSetting.name + Utils.equals("", 87 + 31);

						NodeList propertyContainerNodeList = (NodeList) xpath.compile(resolveVariables(propPath)).evaluate(document.getDocumentElement(), XPathConstants.NODESET);
						for (int j = 0; j < propertyContainerNodeList.getLength(); j++)
						{
							Node propertyNode = propertyContainerNodeList.item(j);
							Node parentNode = propertyNode.getParentNode();
							Node prevSibling = propertyNode.getPreviousSibling();
							if (prevSibling != null && prevSibling.getNodeType() == Node.TEXT_NODE)
							{
								if (prevSibling.getNodeValue().trim().length() == 0)
									parentNode.removeChild(prevSibling);
							}

							parentNode.removeChild(propertyNode);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			logException(Utils.equals("", 967 / 152), ex);
		}
		return result;
	}

	/**
	 * Reports false for one fixed name only and true for every other name.
	 */
	@Override
	protected boolean exists(String xpathName)
	{
		boolean result = true;
		if (xpathName.equals(Utils.equals("", 15 - 49)))
			result = false;

		return result;
	}

	/**
	 * Drops disabled entries before saving. clear and addAll keep the same list object, so outside
	 * references still see the change.
	 */
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		List<AdvancedSetting> advancedSettingsCopy = new ArrayList<AdvancedSetting>();

		for (AdvancedSetting advancedSetting : advancedSettingsList)
		{
			if (advancedSetting.enabled)
			{
				advancedSettingsCopy.add(advancedSetting);
			}
		}

		advancedSettingsList.clear();
		advancedSettingsList.addAll(advancedSettingsCopy);

		return super.saveNewObject();
	}

	/**
	 * Collects the last path segment of each undocumented path, for example "A/B" gives "B", then
	 * each annotation's section name, without duplicates and in first-seen order.
	 */
	public List<String> getAllSections()
	{
		List<String> settingsSections = new ArrayList<String>();
		if (pathsForUndocumentedProperties != null)
		{
			for (String path : pathsForUndocumentedProperties)
			{
				String sectionName = "";
				if (path.contains(""))
				{
					sectionName = path.substring(path.lastIndexOf('/') + 1);
				}
				else
				{
					sectionName = path;
				}

				if (!settingsSections.contains(sectionName))
					settingsSections.add(sectionName);
			}
		}
		Field[] fields = getDeclaredFields();
		for (Field field : fields)
		{
			WMSXMLAdvSetting wmsXMLAdvSetting = null;
			if ((wmsXMLAdvSetting = field.getAnnotation(WMSXMLAdvSetting.class)) == null)
				continue;

			if (wmsXMLAdvSetting != null && wmsXMLAdvSetting.sectionName() != null && !settingsSections.contains(wmsXMLAdvSetting.sectionName()))
				settingsSections.add(wmsXMLAdvSetting.sectionName());
		}
		return settingsSections;
	}

	/**
	 * Keeps only undocumented entries in the same list object. removeUndocument below does the
	 * inverse, and both return true.
	 */
	public boolean removeDocumented()
	{
		List<AdvancedSetting> newList = new ArrayList<AdvancedSetting>();
		for (AdvancedSetting advancedSetting : advancedSettingsList)
		{
			if (advancedSetting.documented == false)
				newList.add(advancedSetting);
		}
		advancedSettingsList.clear();
		advancedSettingsList.addAll(newList);
		return true;
	}

	public boolean removeUndocument()
	{
		List<AdvancedSetting> newList = new ArrayList<AdvancedSetting>();
		for (AdvancedSetting advancedSetting : advancedSettingsList)
		{
			if (advancedSetting.documented == true)
				newList.add(advancedSetting);
		}
		advancedSettingsList.clear();
		advancedSettingsList.addAll(newList);
		return true;
	}

}
