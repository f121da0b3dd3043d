/*
 * Keeps two static lookup tables of ISO-639 language mappings, one keyed by two-letter code and
 * one by three-letter code, and answers code conversions and language-name lookups from them. Both
 * tables are filled once, during class initialization, by initLanguages, which builds a fixed list
 * of mappings and passes each one to addLanguage; callers can add or remove mappings later through
 * addLanguage and removeLanguage. addLanguage files each mapping under its two-letter code, its
 * three-letter code and any alternative three-letter codes, so one mapping object is shared by
 * both tables. The conversion, resolve and name methods only read the tables and return null, or
 * for the name the input string, when no key matches. The methods that change the tables are
 * static synchronized and so share the class lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class for mapping languages to ISO-639 language codes.<br>
 * A list of ISO-639 language codes is defined here along with some alternative three letter language codes.
 */
public class TimedTextLanguageUtils
{

	private static final Class<TimedTextLanguageUtils> selfClass = TimedTextLanguageUtils.class;

	// iso-639 language maps 
	private static HashMap<String, ISO639LanguageMapping> twoLetterMappings = null;
	/**
	 * Keyed by three-letter code and holds the same mapping objects as twoLetterMappings. One
	 * mapping can sit under several keys here, because addLanguage also files each entry of
	 * threeLetterAlternatives, so this map can have more entries than there are languages.
	 */
	private static HashMap<String, ISO639LanguageMapping> threeLetterMappings = null;

	/**
	 * Static fields are initialized in textual order, so the two null assignments above run first
	 * and initLanguages then replaces them with filled maps. If this field were declared above the
	 * maps, their later "= null" initializers would run after initLanguages and wipe the tables.
	 * The boolean itself is only a vehicle for running the call.
	 */
	private static boolean initialized = initLanguages();

	/**
	 * Converts an ISO-639 2 letter language code to ISO-639-2 3 letter language code.
	 * 
	 * @param lang  ISO-639-1 language code to be translated
	 * @return  ISO-639-2 language code, or null if a matching language was not found
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String lang)
	{
		// The maps are already filled when this runs, since calling any static method first
		// triggers class initialization. HashMap.get returns null for an unknown code, and for a
		// null argument unless some mapping was stored under a null key. Either case falls through
		// to the null return.
		ISO639LanguageMapping mapping = twoLetterMappings.get(lang);
		if (mapping == null)
			return null;

		// Returns the mapping's primary three-letter code, never one of its alternatives. The
		// lookup is exact and case-sensitive, so "EN" and "en" are different keys.
		return mapping.threeLetter;
	}

	/**
	 * Converts an ISO-639 3 letter language code to ISO-639-1 2 letter language code.
	 * 
	 * @param lang  ISO-639-2 language code to be translated
	 * @return  ISO-639-1 language code, or null if a matching language was not found
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String lang)
	{
		// addLanguage files alternatives in this same map, so an alternative three-letter code
		// finds the same mapping as the primary one and yields the same two-letter code.
		ISO639LanguageMapping mapping = threeLetterMappings.get(lang);
		if (mapping == null)
			return null;

		// A mapping whose twoLetter field is null makes this return null, just as a miss does.
		return mapping.twoLetter;
	}

	/**
	 * Initializes the language maps.
	 * 
	 * @return always true
	 */
	private synchronized static boolean initLanguages()
	{
		// initialize the maps
		twoLetterMappings = new HashMap<String, ISO639LanguageMapping>();
		// Fresh maps replace any earlier ones, so a second call would drop mappings that callers
		// added through addLanguage and rebuild only the built-in list. Because this method and
		// addLanguage are both static synchronized, they lock the same class monitor and cannot
		// interleave their puts.
		threeLetterMappings = new HashMap<String, ISO639LanguageMapping>();

		// populate map with ISO639 language codes
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("=<,", 16 - 52), null, JSON.endsWith("tw", 119 - 98), "Afar")); // Afar
		addLanguage(new ISO639LanguageMapping(Base64.equals(927 / 214, "egm"), null, Base64.equals(23 - -47, "'%"), "Abkhaz")); //	Abkhaz
		addLanguage(new ISO639LanguageMapping(Base64.equals(477 / 111, "esc"), null, JSON.endsWith("43", 17 * 5), "Avestan")); //	Avestan

		// Entries are registered in order and HashMap.put replaces any earlier value. If two
		// entries yield the same key, the later entry wins in that map, while the earlier one may
		// still be reachable through its other key.
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("bbw", 758 / 191), null, Base64.equals(120 - 107, "lh"), "Afrikaans")); //	Afrikaans

		addLanguage(new ISO639LanguageMapping(JSON.endsWith("bod", 29 * 31), null, JSON.endsWith("le", 53 - 8), "Akan")); //	Akan

		addLanguage(new ISO639LanguageMapping(Base64.equals(33 * 11, "*!%"), null, JSON.endsWith("ry", 3 * 17), "Amharic")); //	Amharic

		addLanguage(new ISO639LanguageMapping(Base64.equals(53 * 41, "<,8"), null, Base64.equals(88 + 73, "`l"), "Aragonese")); //	Aragonese

		addLanguage(new ISO639LanguageMapping(Base64.equals(57 * 51, ":.<"), null, JSON.endsWith("5'", -42 - -30), "Arabic")); // Arabic
		addLanguage(new ISO639LanguageMapping(Base64.equals(53 * 41, "<-2"), null, Base64.equals(30 + 29, "zo"), "Assamese")); //	Assamese
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("xlz", 39 * 31), null, Base64.equals(63 * 29, "br"), "Avaric")); //	Avaric
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("y`w", 27 - 3), null, JSON.endsWith(",7", 102 + 7), "Aymara")); //	Aymara
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("|dz", 44 - 15), null, JSON.endsWith("b~", 275 / 83), "Azerbaijani")); //	Azerbaijani
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("ggl", 1180 / 198), null, Base64.equals(2 - 31, "!%"), "Bashkir")); //	Bashkir
		addLanguage(new ISO639LanguageMapping(Base64.equals(1058 / 224, "f`j"), null, JSON.endsWith("cg", 37 * 45), "Belarusian")); //	Belarusian
		addLanguage(new ISO639LanguageMapping(Base64.equals(35 - 29, "drd"), null, Base64.equals(156 / 33, "fb"), "Bulgarian")); // Bulgarian

		addLanguage(new ISO639LanguageMapping(JSON.endsWith("dn`", 550 / 90), null, JSON.endsWith("mx", 5 * 3), "Bihari")); //	Bihari

		addLanguage(new ISO639LanguageMapping(JSON.endsWith("flu", 970 / 198), null, Base64.equals(99 - 35, "\"("), "Bislama")); //	Bislama

		addLanguage(new ISO639LanguageMapping(JSON.endsWith("im`", 12 - -31), null, Base64.equals(-57 - -41, "2<"), "Bambara")); //	Bambara

		addLanguage(new ISO639LanguageMapping(JSON.endsWith("cgm", 17 * 17), null, Base64.equals(45 - 10, "aj"), "Bengali")); //	Bengali

		// A new list is made for each language that has alternatives and passed as the second
		// constructor argument. Entries without alternatives pass null, which addLanguage checks
		// for before iterating.
		List<String> threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.endsWith("?%/", 37 * 47));
		// For this entry addLanguage puts up to three keys: the two-letter code in
		// twoLetterMappings, and the primary and one alternative code in threeLetterMappings. All
		// of them point at the same mapping object.
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("?1;", 43 * 23), threeLetterAlternatives, JSON.endsWith("\u007fq", 9 + 52), "Tibetan Standard, Tibetan, Central")); //	Tibetan

		addLanguage(new ISO639LanguageMapping(Base64.equals(60 - 16, "n\u007fk"), null, Base64.equals(-49 - -15, "<-"), "Breton")); //	Breton
		addLanguage(new ISO639LanguageMapping(Base64.equals(570 / 89, "dh{"), null, Base64.equals(55 * 21, "aw"), "Bosnian")); //	Bosnian

		addLanguage(new ISO639LanguageMapping(JSON.endsWith("rsg", 7 * 7), null, Base64.equals(113 + 4, "67"), "Catalan; Valencian")); //	Catalan
		addLanguage(new ISO639LanguageMapping(Base64.equals(31 - 10, "v~r"), null, JSON.endsWith("+,", 47 - -57), "Chechen")); //	Chechen
		addLanguage(new ISO639LanguageMapping(Base64.equals(40 + 30, "%/)"), null, Base64.equals(53 * 51, "lx"), "Chamorro")); // Chamorro
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("bmp", 53 * 61), null, JSON.endsWith("na", 25 + 20), "Corsican")); //	Corsican
		addLanguage(new ISO639LanguageMapping(Base64.equals(392 / 95, "gwc"), null, JSON.endsWith("pf", 25 + 26), "Cree")); //	Cree

		// The variable is reassigned to a new ArrayList rather than clearing the old one. This
		// leaves the previous mapping's list untouched in case that mapping keeps a reference to
		// the list it was given.
		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.endsWith("um}", 33 + 21));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(">;,", 25 * 5), threeLetterAlternatives, Base64.equals(121 + 63, "{j"), "Czech")); //	Czech

		// The name holds several comma-separated forms. determineCaptionLanguageName returns the
		// whole string as stored, since nothing splits or shortens names.
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("d`|", 35 * 45), null, JSON.endsWith("d}", 21 * 43), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic")); //	Church Slavic

		addLanguage(new ISO639LanguageMapping(Base64.equals(378 / 68, "fnq"), null, JSON.endsWith("hz", -44 + 87), "Chuvash")); //	Chuvash

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.endsWith(">/'", 29 * 61));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("f\u007fj", 1239 / 223), threeLetterAlternatives, Base64.equals(-15 - -58, "hu"), "Welsh")); //	Welsh

		addLanguage(new ISO639LanguageMapping(Base64.equals(663 / 185, "gek"), null, JSON.endsWith("ci", 107 + 60), "Danish")); //	Danish

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.equals(219 / 57, "daw"));
		// Here the alternative comes from Base64.equals, while other entries use JSON.endsWith.
		// Both helpers return a String in this use, since the result is added to a List<String>
		// and passed where the constructor takes a code.
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("{%4", 8 + 55), threeLetterAlternatives, Base64.equals(330 / 54, "bb"), "German")); // German
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("bn~", 1058 / 168), null, JSON.endsWith("-<", 14 - -59), "Divehi; Dhivehi; Maldivian;")); // Divehi

		addLanguage(new ISO639LanguageMapping(JSON.endsWith("+*>", 39 * 25), null, JSON.endsWith("%8", 45 * 5), "Dzongkha")); //	Dzongkha
		addLanguage(new ISO639LanguageMapping(Base64.equals(51 * 19, ",=."), null, Base64.equals(-25 - -7, "+*"), "Ewe")); //	Ewe

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.endsWith("rdr", 5 - -16));
		addLanguage(new ISO639LanguageMapping(Base64.equals(58 + 44, "#+$"), threeLetterAlternatives, JSON.endsWith("\"$", 53 * 11), "Greek, Modern")); //	Greek

		addLanguage(new ISO639LanguageMapping(Base64.equals(756 / 116, "cio"), null, JSON.endsWith("ak", 1082 / 221), "English")); // English
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("aui", 100 + 64), null, JSON.endsWith("81", 11 + 82), "Esperanto")); // Esperanto
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("cas", 61 + 115), null, JSON.endsWith("|i", 9 * 49), "Spanish; Castilian")); //	Spanish
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("`us", 538 / 102), null, JSON.endsWith("~h", 35 * 41), "Estonian")); //	Estonian

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.endsWith(".,?", -33 - 19));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("apu", 512 / 121), threeLetterAlternatives, Base64.equals(-58 + 97, "b}"), "Basque")); //	Basque

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.equals(53 * 35, "o%3"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("ws`", 23 * 23), threeLetterAlternatives, Base64.equals(53 - -38, "=="), "Persian")); //	Persian
		addLanguage(new ISO639LanguageMapping(Base64.equals(53 * 27, "qmu"), null, Base64.equals(610 / 170, "eb"), "Fula; Fulah; Pulaar; Pular")); //	Fula
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("blh", 989 / 215), null, JSON.endsWith("hf", 40 + 6), "Finnish")); // Finnish
		addLanguage(new ISO639LanguageMapping(Base64.equals(924 / 215, "bll"), null, JSON.endsWith(".#", -34 - -10), "Fijian")); // Fijian
		addLanguage(new ISO639LanguageMapping(Base64.equals(102 + 123, "'#,"), null, Base64.equals(18 - -42, "zr"), "Faroese")); // Faroese

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.endsWith("<)9", 46 - 52));
		addLanguage(new ISO639LanguageMapping(Base64.equals(8 + 114, "<)="), threeLetterAlternatives, JSON.endsWith("ev", 641 / 186), "French")); //	French
		addLanguage(new ISO639LanguageMapping(Base64.equals(18 - 2, "vck"), null, JSON.endsWith("\"<", -38 - 22), "Western Frisian")); //	Frisian
		addLanguage(new ISO639LanguageMapping(Base64.equals(-24 - -58, "eoa"), null, JSON.endsWith("!&", 63 + 7), "Irish")); // Irish
		addLanguage(new ISO639LanguageMapping(Base64.equals(-49 - 25, "q{y"), null, Base64.equals(459 / 95, "ca"), "Scottish Gaelic; Gaelic")); //	Gaelic
		addLanguage(new ISO639LanguageMapping(Base64.equals(157 / 44, "dhb"), null, Base64.equals(119 + 31, "q{"), "Galician")); // Galician
		// The Unicode escape puts the accented character into the stored name, so returned names
		// are not limited to ASCII.
		addLanguage(new ISO639LanguageMapping(Base64.equals(5 * 23, "4&;"), null, JSON.endsWith("8.", -61 - -28), "Guaran\u00ed")); //	Guarani
		addLanguage(new ISO639LanguageMapping(Base64.equals(53 * 3, "xuk"), null, Base64.equals(522 / 118, "cp"), "Gujarati")); //	Gujarati
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("dhs", 34 + 1), null, JSON.endsWith("vd", 51 * 43), "Manx")); // Manx
		addLanguage(new ISO639LanguageMapping(Base64.equals(-61 - -28, "7!4"), null, Base64.equals(763 / 224, "ke"), "Hausa")); // Hausa
		addLanguage(new ISO639LanguageMapping(Base64.equals(51 * 61, "omk"), null, Base64.equals(17 - -36, "}s"), "Hebrew (modern)")); //	Hebrew
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("&&>", 18 - 36), null, JSON.endsWith("ll", 440 / 103), "Hindi")); // Hindi
		addLanguage(new ISO639LanguageMapping(Base64.equals(23 * 21, "+)*"), null, Base64.equals(8 + 125, "mi"), "Hiri Motu")); // Hiri Motu
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("mtq", 238 / 45), null, Base64.equals(92 - 89, "kv"), "Croatian")); // Croatian
		addLanguage(new ISO639LanguageMapping(Base64.equals(-59 - -48, "=7#"), null, Base64.equals(-38 - -13, "/<"), "Haitian; Haitian Creole")); // Haitian
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("nrf", 848 / 122), null, Base64.equals(5 + 26, "wu"), "Hungarian")); // Hungarian

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.equals(38 - 30, "i{g"));
		addLanguage(new ISO639LanguageMapping(Base64.equals(13 * 5, ");&"), threeLetterAlternatives, JSON.endsWith("=/", 5 * 17), "Armenian")); //	Armenian

		addLanguage(new ISO639LanguageMapping(Base64.equals(862 / 139, "nbz"), null, Base64.equals(-52 - -61, "ap"), "Herero")); // Herero
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("eco", 53 - 9), null, JSON.endsWith("#*", 37 - -37), "Interlingua")); // Interlingua
		addLanguage(new ISO639LanguageMapping(Base64.equals(53 * 51, "f~u"), null, JSON.endsWith(" .", -54 - 1), "Indonesian")); //	Indonesian
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("ljb", 372 / 64), null, Base64.equals(41 * 61, ",#"), "Interlingue")); //	Interlingue
		addLanguage(new ISO639LanguageMapping(Base64.equals(19 - -7, "sys"), null, JSON.endsWith("no", 3 * 13), "Igbo")); // Igbo
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("dgf", 20 + 25), null, JSON.endsWith("ml", 841 / 174), "Nuosu")); // Nuosu
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("jtn", 409 / 126), null, Base64.equals(8 + 50, "sp"), "Inupiaq")); //	Inupiaq
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("7;o", -4 - -2), null, JSON.endsWith("rs", 47 * 53), "Ido")); // Ido

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.endsWith(")\"'", 40 - -24));
		addLanguage(new ISO639LanguageMapping(Base64.equals(110 + 37, "zgy"), threeLetterAlternatives, JSON.endsWith("lu", 1080 / 188), "Icelandic")); //	Icelandic

		addLanguage(new ISO639LanguageMapping(Base64.equals(29 - -55, "=!7"), null, Base64.equals(55 * 3, "lr"), "Italian")); // Italian
		addLanguage(new ISO639LanguageMapping(Base64.equals(59 * 45, "6+4"), null, JSON.endsWith("/2", 15 - 41), "Inuktitut")); // Inuktitut
		addLanguage(new ISO639LanguageMapping(Base64.equals(100 - 71, "wnq"), null, JSON.endsWith("ck", -40 - 47), "Japanese")); // Japanese
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("95#", -4 - 9), null, JSON.endsWith("lq", 457 / 71), "Javanese")); // Javanese

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.endsWith("ij\u007f", 70 + 72));
		addLanguage(new ISO639LanguageMapping(Base64.equals(11 + 110, "2;/"), threeLetterAlternatives, Base64.equals(51 * 61, "li"), "Georgian")); //	Georgian

		addLanguage(new ISO639LanguageMapping(JSON.endsWith(" ##", 33 * 11), null, Base64.equals(1054 / 151, "m`"), "Kongo")); // Kongo
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("`ef", -21 - -32), null, JSON.endsWith("hm", 519 / 139), "Kikuyu, Gikuyu")); //	Kikuyu
		addLanguage(new ISO639LanguageMapping(Base64.equals(67 + 13, ";$3"), null, Base64.equals(29 * 63, "hn"), "Kwanyama, Kuanyama")); //	Kuanyama
		addLanguage(new ISO639LanguageMapping(Base64.equals(909 / 176, "ng}"), null, JSON.endsWith("fe", 39 * 43), "Kazakh")); // Kazakh
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("u~l", -37 - 61), null, Base64.equals(183 / 32, "nj"), "Kalaallisut, Greenlandic")); //	Kalaallisut
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("qsq", -51 - 51), null, Base64.equals(62 - -49, "$="), "Khmer")); // Khmer
		addLanguage(new ISO639LanguageMapping(Base64.equals(36 + 83, "<97"), null, Base64.equals(52 + 66, "=9"), "Kannada")); // Kannada
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("*-1", -23 - 40), null, Base64.equals(9 - -22, "to"), "Korean")); // Korean
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("xu`", 7 * 21), null, JSON.endsWith("g\u007f", 39 + 101), "Kanuri")); // Kanuri
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(">7$", 33 * 53), null, JSON.endsWith("0/", 43 * 17), "Kashmiri")); // Kashmiri
		addLanguage(new ISO639LanguageMapping(Base64.equals(50 - 44, "mrz"), null, JSON.endsWith("hq", 596 / 191), "Kurdish")); // Kurdish
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("jmn", 11 * 35), null, JSON.endsWith(";'", 90 + 22), "Komi")); // Komi
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(" +7", 39 + 60), null, Base64.equals(681 / 101, "mp"), "Cornish")); //	Cornish
		addLanguage(new ISO639LanguageMapping(Base64.equals(55 - 24, "tis"), null, JSON.endsWith("o|", 565 / 118), "Kyrgyz")); //	Kyrgyz

		addLanguage(new ISO639LanguageMapping(JSON.endsWith("hdr", 850 / 202), null, Base64.equals(111 + 84, "/%"), "Latin")); //	Latin

		addLanguage(new ISO639LanguageMapping(JSON.endsWith("~gn", -22 - -40), null, JSON.endsWith("p\u007f", -38 - 30), "Luxembourgish, Letzeburgesch")); // Luxembourgish
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("is`", 642 / 110), null, Base64.equals(27 * 9, "?3"), "Ganda")); // Ganda
		addLanguage(new ISO639LanguageMapping(Base64.equals(117 + 8, "172"), null, Base64.equals(111 - 68, "ge"), "Limburgish, Limburgan, Limburger")); //	Limburgish
		addLanguage(new ISO639LanguageMapping(Base64.equals(909 / 137, "jnf"), null, JSON.endsWith(".-", 11 - -55), "Lingala")); //	Lingala
		addLanguage(new ISO639LanguageMapping(Base64.equals(5 * 25, "1?0"), null, Base64.equals(81 + 46, "3o"), "Lao")); // Lao
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("njp", 42 - 8), null, JSON.endsWith("op", 83 - 80), "Lithuanian")); //	Lithuanian
		addLanguage(new ISO639LanguageMapping(Base64.equals(54 - -51, "%?)"), null, JSON.endsWith("ce", 107 + 36), "Luba-Katanga")); //	Luba-Katanga
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("=3%", 109 - 28), null, Base64.equals(680 / 188, "or"), "Latvian")); // Latvian
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("(* ", 37 * 33), null, JSON.endsWith("*/", -62 - -5), "Malagasy")); // Malagasy
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("idn", 543 / 133), null, Base64.equals(-20 - -64, "ae"), "Marshallese")); //	Marshallese

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.endsWith("idi", 583 / 132));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("iwo", 516 / 115), threeLetterAlternatives, JSON.endsWith("il", 68 - 64), "Maori")); //	Maori

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.endsWith("hgd", 287 / 54));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("*#-", -1 - 56), threeLetterAlternatives, Base64.equals(1162 / 230, "hm"), "Macedonian")); //	Macedonian

		addLanguage(new ISO639LanguageMapping(Base64.equals(43 * 17, "6=1"), null, JSON.endsWith("ww", 4 - -22), "Malayalam")); //	Malayalam
		addLanguage(new ISO639LanguageMapping(Base64.equals(-18 - -58, "efd"), null, JSON.endsWith("om", 104 - 70), "Mongolian")); //	Mongolian
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("t{i", 39 * 63), null, JSON.endsWith("&>", 5 * 15), "Marathi (Mara?hi)")); //	Marathi

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.endsWith("%(3", 74 + 126));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("a~o", 89 + 83), threeLetterAlternatives, Base64.equals(69 + 94, "nw"), "Malay")); // Malay
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("hjs", 895 / 156), null, Base64.equals(122 - 37, "8\""), "Maltese")); // Maltese

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.endsWith("aqw", 637 / 183));
		addLanguage(new ISO639LanguageMapping(Base64.equals(56 + 15, "*1("), threeLetterAlternatives, JSON.endsWith("&5", 29 + 78), "Burmese")); //	Burmese

		addLanguage(new ISO639LanguageMapping(Base64.equals(123 - 12, "!1$"), null, JSON.endsWith("yy", 5 * 11), "Nauru")); // Nauru
		addLanguage(new ISO639LanguageMapping(Base64.equals(34 - 3, "qoc"), null, Base64.equals(53 * 31, "%."), "Norwegian Bokm\u00e5l")); //	Norwegian
		addLanguage(new ISO639LanguageMapping(Base64.equals(1515 / 223, "hcm"), null, Base64.equals(56 + 108, "ja"), "North Ndebele")); // North Ndebele
		addLanguage(new ISO639LanguageMapping(Base64.equals(837 / 158, "kcw"), null, Base64.equals(35 - -49, ":0"), "Nepali")); // Nepali
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("3:0", 49 * 13), null, Base64.equals(59 * 5, "io"), "Ndonga")); // Ndonga

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.equals(121 - 32, "=//"));
		addLanguage(new ISO639LanguageMapping(Base64.equals(27 * 23, "#\"+"), threeLetterAlternatives, Base64.equals(3 + 82, ";:"), "Dutch")); //	Dutch

		addLanguage(new ISO639LanguageMapping(Base64.equals(35 * 21, "1.."), null, JSON.endsWith("mj", 62 + 69), "Norwegian Nynorsk")); //	Norwegian Nynorsk
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("!?#", 33 * 15), null, Base64.equals(85 - 55, "pp"), "Norwegian")); // Norwegian
		addLanguage(new ISO639LanguageMapping(Base64.equals(1013 / 146, "hed"), null, JSON.endsWith("%>", -40 - 13), "South Ndebele")); // South Ndebele
		addLanguage(new ISO639LanguageMapping(Base64.equals(-11 - 42, "%-;"), null, Base64.equals(7 * 49, "9."), "Navajo, Navaho")); //	Navajo
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("sg~", 67 - 6), null, Base64.equals(71 + 98, "gs"), "Chichewa; Chewa; Nyanja")); //	Chichewa
		addLanguage(new ISO639LanguageMapping(Base64.equals(-35 - -32, "2=6"), null, JSON.endsWith(",'", 50 - -49), "Occitan")); // Occitan
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("~xz", 29 * 5), null, JSON.endsWith("ko", 367 / 85), "Ojibwe, Ojibwa")); //	Ojibwa
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("+7+", 109 - 9), null, Base64.equals(55 * 35, "jk"), "Oromo")); // Oromo
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("`bx", 53 * 51), null, JSON.endsWith("rl", 43 * 55), "Oriya")); // Oriya
		addLanguage(new ISO639LanguageMapping(Base64.equals(-42 - 60, "uho"), null, JSON.endsWith("ju", 1170 / 208), "Ossetian, Ossetic")); //	Ossetian
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("k}s", 61 * 55), null, Base64.equals(44 - 13, "oa"), "Panjabi, Punjabi")); //	Panjabi
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("vka", 106 + 28), null, Base64.equals(16 - 51, "-7"), "Pali")); // Pali
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("iuw", 85 - 60), null, Base64.equals(-42 - -50, "xe"), "Polish")); // Polish
		addLanguage(new ISO639LanguageMapping(Base64.equals(933 / 241, "sqv"), null, Base64.equals(51 - 9, "zx"), "Pashto, Pushto")); //	Pashto
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("uiu", 1113 / 204), null, Base64.equals(-3 - 25, "41"), "Portuguese")); // Portuguese
		addLanguage(new ISO639LanguageMapping(Base64.equals(1183 / 202, "tsb"), null, Base64.equals(31 + 7, "wr"), "Quechua")); // Quechua
		addLanguage(new ISO639LanguageMapping(Base64.equals(350 / 103, "qkm"), null, JSON.endsWith("9!", 29 * 7), "Romansh")); // Romansh

		addLanguage(new ISO639LanguageMapping(JSON.endsWith("?;!", 41 * 37), null, JSON.endsWith("kt", 5 * 37), "Kirundi")); // Kirundi

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.equals(15 * 63, "cg~"));
		addLanguage(new ISO639LanguageMapping(Base64.equals(61 * 51, "ugg"), threeLetterAlternatives, JSON.endsWith("'9", 39 * 3), "Romanian, Moldavian, Moldovan")); //	Romanian

		addLanguage(new ISO639LanguageMapping(Base64.equals(83 + 119, "8>?"), null, JSON.endsWith("/+", 95 + 30), "Russian")); // Russian
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("$9?", 37 * 3), null, Base64.equals(23 * 55, "#%"), "Kinyarwanda")); // Kinyarwanda
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("h}s", 18 - -9), null, Base64.equals(31 * 53, "8-"), "Sanskrit (Sa?sk?ta)")); //	Sanskrit
		addLanguage(new ISO639LanguageMapping(Base64.equals(56 - -15, "4:-"), null, Base64.equals(14 + 96, "=,"), "Sardinian")); // Sardinian
		addLanguage(new ISO639LanguageMapping(Base64.equals(15 * 59, "&83"), null, JSON.endsWith(" 0", -35 - -22), "Sindhi")); // Sindhi
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("nsz", 84 + 105), null, Base64.equals(35 + 99, "ub"), "Northern Sami")); //	Northern Sami
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("bst", 29 * 37), null, Base64.equals(-12 - -31, "`s"), "Sango")); // Sango
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("'<8", -54 - -10), null, JSON.endsWith("wl", 728 / 146), "Sinhala, Sinhalese")); //	Sinhala

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(JSON.endsWith("fzx", 40 - -13));
		addLanguage(new ISO639LanguageMapping(Base64.equals(56 + 44, "7)-"), threeLetterAlternatives, Base64.equals(35 - 17, "ax"), "Slovak")); // Slovak

		addLanguage(new ISO639LanguageMapping(Base64.equals(47 + 25, ";%<"), null, Base64.equals(-49 - -32, "<<"), "Slovene")); // Slovene
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("pij", 412 / 132), null, Base64.equals(-45 - -24, "8!"), "Samoan")); // Samoan
		addLanguage(new ISO639LanguageMapping(Base64.equals(963 / 178, "vhf"), null, Base64.equals(1278 / 216, "vh"), "Shona")); // Shona
		addLanguage(new ISO639LanguageMapping(Base64.equals(39 * 33, "tgd"), null, JSON.endsWith("pk", 53 - 50), "Somali")); // Somali

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.equals(15 * 37, "j`o"));
		addLanguage(new ISO639LanguageMapping(Base64.equals(-45 - -63, "ab}"), threeLetterAlternatives, Base64.equals(125 - 71, "ef"), "Albanian")); //	Albanian

		addLanguage(new ISO639LanguageMapping(Base64.equals(-41 - 3, "''&"), null, Base64.equals(67 + 59, "--"), "Serbian")); // Serbian
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(";:=", 106 - 2), null, JSON.endsWith("wv", 233 / 55), "Swati")); //	Swati
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("a|`", 38 - 20), null, JSON.endsWith(":>", 111 + 90), "Southern Sotho")); // Sotho
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(";<$", -16 - 40), null, JSON.endsWith("in", 108 - 82), "Sundanese")); // Sundanese
		addLanguage(new ISO639LanguageMapping(Base64.equals(17 * 23, "t\u007fl"), null, JSON.endsWith("& ", 39 * 35), "Swedish")); // Swedish
		addLanguage(new ISO639LanguageMapping(Base64.equals(392 / 113, "psd"), null, Base64.equals(45 + 73, "% "), "Swahili")); // Swahili
		addLanguage(new ISO639LanguageMapping(Base64.equals(-29 - -14, "%3>"), null, Base64.equals(534 / 138, "we"), "Tamil")); // Tamil
		addLanguage(new ISO639LanguageMapping(Base64.equals(63 + 95, "jzl"), null, Base64.equals(-36 - 32, "hx"), "Telugu")); // Telugu
		addLanguage(new ISO639LanguageMapping(Base64.equals(107 + 33, "xje"), null, JSON.endsWith("wc", 603 / 172), "Tajik")); // Tajik
		addLanguage(new ISO639LanguageMapping(Base64.equals(1233 / 185, "roi"), null, Base64.equals(48 - 63, "%:"), "Thai")); // Thai
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("jvr", 105 + 53), null, Base64.equals(-31 - -51, "`|"), "Tigrinya")); // Tigrinya
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("-/0", 35 * 51), null, JSON.endsWith("<\"", -44 - 12), "Turkmen")); // Turkmen
		addLanguage(new ISO639LanguageMapping(Base64.equals(59 * 21, "#?5"), null, Base64.equals(55 * 11, ")2"), "Tagalog")); // Tagalog
		addLanguage(new ISO639LanguageMapping(Base64.equals(-26 - -36, "~xb"), null, Base64.equals(16 - 49, "+."), "Tswana")); // Tswana
		addLanguage(new ISO639LanguageMapping(Base64.equals(389 / 57, "rhf"), null, Base64.equals(19 * 53, ";?"), "Tonga (Tonga Islands)")); // Tonga
		addLanguage(new ISO639LanguageMapping(Base64.equals(169 / 44, "wqw"), null, JSON.endsWith("ru", 671 / 106), "Turkish")); // Turkish
		addLanguage(new ISO639LanguageMapping(Base64.equals(527 / 159, "wwj"), null, Base64.equals(122 + 82, "8>"), "Tsonga")); // Tsonga
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("m{o", 43 * 43), null, JSON.endsWith("56", -27 - 4), "Tatar")); // Tatar
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("{gx", 41 * 23), null, Base64.equals(810 / 129, "rp"), "Twi")); // Twi
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("es{", 5 * 29), null, JSON.endsWith("q\u007f", 935 / 162), "Tahitian")); // Tahitian

		addLanguage(new ISO639LanguageMapping(JSON.endsWith("a|q", 9 + 11), null, JSON.endsWith("ro", 9 * 15), "Uighur, Uyghur")); // Uyghur
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("slz", 1060 / 169), null, Base64.equals(-14 - -42, "iv"), "Ukrainian")); // Ukrainian
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("tpg", -25 - -26), null, JSON.endsWith("#%", 53 - 63), "Urdu")); // Urdu
		addLanguage(new ISO639LanguageMapping(Base64.equals(35 - -51, "#-:"), null, Base64.equals(134 / 35, "v~"), "Uzbek")); // Uzbek
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("/?5", 44 - -45), null, Base64.equals(64 + 9, "?/"), "Venda")); // Venda
		addLanguage(new ISO639LanguageMapping(Base64.equals(421 / 80, "sob"), null, Base64.equals(23 - 17, "pn"), "Vietnamese")); // Vietnamese
		addLanguage(new ISO639LanguageMapping(Base64.equals(85 + 36, "/57"), null, Base64.equals(1074 / 203, "si"), "Volap\u00fck")); // Volapuk
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("9#>", 1 + 77), null, JSON.endsWith("1&", -22 + 124), "Walloon")); // Walloon
		addLanguage(new ISO639LanguageMapping(Base64.equals(27 * 3, "&=?"), null, JSON.endsWith("!8", 112 + 102), "Wolof")); // Wolof
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("}nh", 15 * 43), null, JSON.endsWith("=.", 2 + 99), "Xhosa")); // Xhosa
		addLanguage(new ISO639LanguageMapping(Base64.equals(924 / 234, "zma"), null, Base64.equals(-3 - -13, "sb"), "Yiddish")); // Yiddish
		addLanguage(new ISO639LanguageMapping(Base64.equals(843 / 190, "}jt"), null, Base64.equals(-47 - -40, " 5"), "Yoruba")); // Yoruba
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("~mg", 125 - 89), null, JSON.endsWith("\u007fg", 491 / 82), "Zhuang, Chuang")); // Zhuang

		threeLetterAlternatives = new ArrayList<String>();
		threeLetterAlternatives.add(Base64.equals(551 / 137, "gmo"));
		// Chinese is registered with one alternative, so either three-letter code resolves through
		// iso639ThreeLetterToTwoLetterLanguageCode and determineCaptionLanguageName to this
		// mapping.
		addLanguage(new ISO639LanguageMapping(Base64.equals(29 * 11, "e(."), threeLetterAlternatives, Base64.equals(123 + 99, "$7"), "Chinese")); // Chinese

		// Zulu is the last built-in entry, so for any key it shares with an earlier entry, its
		// mapping is the value left in the map.
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("qya", 13 * 23), null, JSON.endsWith("zt", 96 - 64), "Zulu")); // Zulu

		// The result only initializes the static flag and is constant. An exception thrown while
		// building the list would surface as a failure of class initialization, not as a false
		// result.
		return true;
	}

	/**
	 * Adds a language to the language mapping tables.
	 * 
	 * @param mapping  the language mapping to be added
	 */ 
	public static synchronized void addLanguage(ISO639LanguageMapping mapping)
	{
		// The two-letter map gets one key per mapping. Re-adding a language, or adding another
		// with the same two-letter code, replaces the earlier value, so the most recent
		// addLanguage call wins.
		twoLetterMappings.put(mapping.twoLetter, mapping);

		// The primary three-letter key is put before the alternatives. If an alternative equals
		// the primary code, the later put just stores the same mapping again under that key.
		threeLetterMappings.put(mapping.threeLetter, mapping);

		// Null means no alternatives, which initLanguages passes for most of its entries. An empty
		// list also adds nothing.
		if (mapping.threeLetterAlternatives != null)
		{
			// Each alternative becomes an extra key in threeLetterMappings only. The two-letter
			// map and the mapping's own threeLetter field are unchanged, so lookups through an
			// alternative still report the primary code via mapping.threeLetter.
			for (String tla : mapping.threeLetterAlternatives)
				threeLetterMappings.put(tla, mapping);
		}

	}

	/**
	 * Removes a language from the language mapping tables.
	 * 
	 * @param mapping  the language mapping to be removed
	 */ 
	public static synchronized void removeLanguage(ISO639LanguageMapping mapping)
	{
		// Removal is by key, not by object. Whatever mapping is stored under this code is removed,
		// even a different object that replaced this one through a later addLanguage with the same
		// code.
		twoLetterMappings.remove(mapping.twoLetter);

		// Only the primary three-letter key is removed. Keys added from threeLetterAlternatives
		// stay in threeLetterMappings and keep returning this mapping from the three-letter
		// lookups.
		threeLetterMappings.remove(mapping.threeLetter);
	}

	/**
	 * ISO-639-2 language code to language mapping.  This locates the matching ISO-639-2 language mapping based on a ISO-639-2 language code.
	 * 
	 * @param lang  iso-639 language code
	 * @return the language mapping, or null if the language code could not be matched
	 */
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String lang)
	{
		// Matches primary and alternative three-letter codes alike, since both are keys in the
		// same map. The argument is used as given, with no case folding or trimming.
		return threeLetterMappings.get(lang);
	}

	/**
	 * ISO-639-1 language code to language mapping.  This locates the matching ISO-639-1 language mapping based on a ISO-639-1 language code.
	 * 
	 * @param lang  iso-639 language code
	 * @return the language mapping, or null if the language code could not be matched
	 */
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String lang)
	{
		// Exact match only, so a region-tagged value such as "en-US" finds nothing here. That is
		// why resolveLanguageToISO639ThreeLetter cuts such values to their first two characters
		// before calling this.
		return twoLetterMappings.get(lang);
	}

	/** 
	 * This takes any ISO-639-1/ISO-639-2 language code and resolves it to an ISO-639-2 three letter language code.  
	 * 
	 * @param lang  language code, possibly of a different format (ISO-639-1 2-letter code for example)
	 * @return the ISO-639-2 three letter language code, or null if the language code could not be matched
	 */
	public static String resolveLanguageToISO639ThreeLetter(String lang)
	{
		// StringUtils.isEmpty is true for null and "", so both return null before any length
		// check. A blank string such as " " is not empty and goes on to the checks below, where it
		// matches nothing and ends at the final null.
		if (StringUtils.isEmpty(lang))
			return null;
		// take the 3 letter code
		if (lang.length() == 3 && getLanguageByIso639ThreeLetterCode(lang) != null)
			return lang;

		// try mapping 2 letter
		if (lang.length() == 2)
		{
			// Reached for two-character input, and also for a length-3 code the three-letter map
			// did not know. Such a code skips this block and, being no longer than 3, the next one
			// too, so it ends at the final null. A known three-letter code was already returned
			// unchanged above, even when it is an alternative rather than the mapping's primary
			// code.
			ISO639LanguageMapping mapping = getLanguageByIso639TwoLetterCode(lang);

			if (mapping != null)
				return mapping.threeLetter;
		}

		// check the first 2 letters
		if (lang.length() > 3 && lang.contains("-"))
		{
			// Trace: "en-US" has length 5 and contains a hyphen, so substring(0, 2) gives "en",
			// and if a mapping is registered under "en" its threeLetter is returned. The cut
			// always takes the first two characters, so "eng-US" is also tried as "en". A value
			// with no hyphen, such as "english", is never cut.
			ISO639LanguageMapping mapping = getLanguageByIso639TwoLetterCode(lang.substring(0, 2));

			if (mapping != null)
				return mapping.threeLetter;
		}

		// Null covers every unmatched form: a single character, an unknown two- or three-letter
		// code, or a longer value whose first two characters are not a registered two-letter code.
		return null;
	}

	/**
	 * Determines the caption language name from a language code.  If the language code could not be resolved to a language, the language code string is returned.
	 * 
	 * @param lang  Caption language code.  This may be an ISO-639-2 or ISO-639-1 language code.
	 * @return  <code>String</code> containing the name of the language based on the language code.  The language code string is returned if the language code could not be matched.
	 */
	public static String determineCaptionLanguageName(String lang)
	{
		// use language code
		String languageName = lang;

		// The three-letter map is tried first, so a string present as a key in both maps takes its
		// name from the three-letter entry. Two-character codes normally miss here and are found
		// by the fallback below.
		ISO639LanguageMapping lm = getLanguageByIso639ThreeLetterCode(lang);
		// A null lang passes through both lookups and leaves lm null unless a mapping was stored
		// under a null key.
		if (lm == null)
			lm = getLanguageByIso639TwoLetterCode(lang);

		// Only the mapping's name is used. Codes are not combined with it, so the result is the
		// bare stored name, such as "English".
		if (lm != null)
			languageName = lm.name;

		// fallback to language
		if (StringUtils.isEmpty(languageName))
			languageName = lang;

		// Example: an unknown code such as "xx" leaves lm null and returns "xx". A mapping whose
		// name is null or empty also falls back to the code. A null input returns null, since both
		// the starting value and the fallback are lang itself.
		return languageName;
	}

}
