/*
 * Base descriptor for a data type in the generated API description, serialized with Jackson. Each
 * optional attribute starts null and, through the NON_NULL inclusion, is left out of the output
 * until a subclass constructor or setter fills it in. A descriptor names either a primitive type
 * through type or another model through ref, and toString prints whichever applies, with ref
 * taking precedence. Subclasses call one of the constructors and then set further fields such as
 * format or items directly.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize.Inclusion;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.List;

public abstract class DataType implements IDataType {

	/**
	 * Type names are computed once by helper calls when the class loads; they are public and not
	 * final, so subclass constructors pass whatever value each one holds at that moment.
	 */
	public static String STRING_TYPE = Utils.equals("jniusy", 31 * 39);
	public static String BOOLEAN_TYPE = Severity.endsWith(53 + 14, "!+**\")'");
	public static String INTEGER_TYPE = Utils.equals("suhxyz2", 24 + 34);
	public static String NUMBER_TYPE = Severity.endsWith(-47 - 16, "/7.& 4");
	public static String REF_TYPE = Utils.equals("\u007f.88", 61 * 23);
	public static String VOID_TYPE = Utils.equals("-34:", 47 - 52);
	
	public static String MODEL_TYPE = Severity.endsWith(36 - 15, "xys}u");
	public static String ARRAY_TYPE = Severity.endsWith(803 / 152, "dtuip");
	
	/**
	 * Format names stored in the format field, for example new IntegerType(FORMAT_INT64) sets
	 * format to "int64".
	 */
	public static final String FORMAT_INT32 = "int32";
	public static final String FORMAT_INT64 = "int64";
	public static final String FORMAT_FLOAT = "float";
	public static final String FORMAT_DOUBLE = "double";
	public static final String FORMAT_BYTE = "byte";
	public static final String FORMAT_DATE = "date";
	public static final String FORMAT_DATETIME = "date-time";
	
	/**
	 * Kept only in memory for callers through getRefClass; JsonIgnore keeps it out of the
	 * serialized form.
	 */
	@JsonIgnore
	private Class<?> refClass = null; 
	@JsonSerialize(include=Inclusion.NON_NULL)
	protected String type = null;
	/**
	 * Written under the JSON key "$ref" instead of the field name.
	 */
	@JsonSerialize(include=Inclusion.NON_NULL)
	@JsonProperty(value="$ref")
	protected String ref = null;
	@JsonSerialize(include=Inclusion.NON_NULL)
	protected String defaultValue = null;
	@JsonSerialize(include=Inclusion.NON_NULL)
	protected String format = null;
	/**
	 * Written under the JSON key "enum" instead of the field name.
	 */
	@JsonSerialize(include=Inclusion.NON_NULL)
	@JsonProperty(value="enum")
	protected List<String> enumValues = null;
	@JsonSerialize(include=Inclusion.NON_NULL)
	protected String minimum = null;
	@JsonSerialize(include=Inclusion.NON_NULL)
	protected String maximum = null;
	/**
	 * Element type for arrays; ArrayType sets it in its constructor, and it is serialized as a
	 * nested object.
	 */
	@JsonSerialize(include=Inclusion.NON_NULL)
	protected IDataType items = null;
	/**
	 * A primitive boolean is never null, so NON_NULL does not drop it and it is written even when
	 * false.
	 */
	@JsonSerialize(include=Inclusion.NON_NULL)
	protected boolean uniqueItems = false;

	
	/**
	 * Leaves every field null, as used by PropertyObject, which declares no constructor of its
	 * own.
	 */
	public DataType() {
		
	}
	
	public DataType(String type) {
		this.type = type;
	}

	/**
	 * Used by IntegerType and NumberType; their single-argument constructors pass a null default,
	 * which then stays out of the output.
	 */
	public DataType(String type, String defaultValue) {
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/**
	 * Describes a reference to another model: type stays null, so toString takes its ref branch.
	 */
	public DataType(String ref, Class<?> refClass) {
		this.ref = ref;
		this.refClass = refClass;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getType()
	 */
	@Override
	public String getType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setType(java.lang.String)
	 */
	@Override
	public void setType(String type) {
		this.type = type;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getRef()
	 */
	@Override
	public String getRef() {
		return ref;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setRef(java.lang.String)
	 */
	@Override
	public void setRef(String ref) {
		this.ref = ref;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getDefaultValue()
	 */
	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setDefaultValue(java.lang.String)
	 */
	@Override
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getFormat()
	 */
	@Override
	public String getFormat() {
		return format;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setFormat(java.lang.String)
	 */
	@Override
	public void setFormat(String format) {
		this.format = format;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getEnumValues()
	 */
	@Override
	public List<String> getEnumValues() {
		return enumValues;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setEnumValues(java.util.List)
	 */
	@Override
	public void setEnumValues(List<String> enumValues) {
		this.enumValues = enumValues;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getMinimum()
	 */
	@Override
	public String getMinimum() {
		return minimum;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setMinimum(java.lang.String)
	 */
	@Override
	public void setMinimum(String minimum) {
		this.minimum = minimum;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getMaximum()
	 */
	@Override
	public String getMaximum() {
		return maximum;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setMaximum(java.lang.String)
	 */
	@Override
	public void setMaximum(String maximum) {
		this.maximum = maximum;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getItems()
	 */
	@Override
	public IDataType getItems() {
		return items;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setItems(com.lanteza.wms.rest.swagger.model.datatypes.IDataType)
	 */
	@Override
	public void setItems(IDataType items) {
		this.items = items;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#isUniqueItems()
	 */
	@Override
	public boolean isUniqueItems() {
		return uniqueItems;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setUniqueItems(boolean)
	 */
	@Override
	public void setUniqueItems(boolean uniqueItems) {
		this.uniqueItems = uniqueItems;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getRefClass()
	 */
	@Override
	public Class<?> getRefClass() {
		return refClass;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getRefClass(java.lang.Class<?>)
	 */
	@Override
	public void getRefClass(Class<?> refClass) {
		this.refClass = refClass;
	}

	/**
	 * Returns a prefix plus ref when ref is set; otherwise a different prefix plus type, so a
	 * descriptor with neither prints the text null after the prefix through string concatenation.
	 */
	@Override
	public String toString() {
		if(ref!=null)
			return Utils.equals("8o{yza", 82 + 106) + ref;
		
		return Utils.equals("w}uc=(", 821 / 212) + type;
	}
}
