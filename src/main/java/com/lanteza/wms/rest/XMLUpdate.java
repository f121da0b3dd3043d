/*
 * Upgrades an XML configuration document in place by reading a version number through an XPath
 * expression and, for a matching conversion type, inserting a new element and rewriting the
 * version number. UpdateXMLDocument is the only public entry point: it picks one of three private
 * routines by comparing the conversion type with strings from Severity.endsWith, and those
 * routines call the shared insertion and version-setting helpers. Each helper builds its own XPath
 * object, so the class keeps no state between calls. XPath syntax errors are caught and logged,
 * and the helper then reports false.
 */
package com.lanteza.wms.rest;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUpdate
{
 
    /**
     * The document is read and changed but never saved here, and the boolean each upgrade routine
     * returns is not used, so the caller decides whether to write the document back.
     */
    public static void UpdateXMLDocument(Document doc, String conversionType)
    {
        XPath xPath = XPathFactory.newInstance().newXPath();
        try
        {
            // The compiled expression is evaluated against the root element, so a relative path is
            // resolved from the root rather than from the document node.
            XPathExpression expr = xPath.compile(Severity.endsWith(605 / 122, ""));
            Element documentElement = doc.getDocumentElement();
            if (documentElement != null)
            {
                Node node = (Node)expr.evaluate(documentElement, XPathConstants.NODE);
                if (node != null)
                {
                    // The version node's value must be a plain integer; a non-numeric value makes
                    // parseInt throw NumberFormatException, which the catch below does not handle.
                    int currentVersion = Integer.parseInt(node.getNodeValue());

                    // Zero and negative versions leave the document untouched.
                    if (currentVersion > 0)
                    {
                        // The three comparisons are separate if statements rather than an else-if
                        // chain, and conversionType must be non-null or equals cannot be called on
                        // it.
                        if (conversionType.equals(Severity.endsWith(15 * 45, "")))
                        {
                            upgradeToVersionOne(currentVersion,doc);
                        }
                        if (conversionType.equals(Severity.endsWith(44 - -53, "")))
                        {
                            upgradeToVersionTwo(currentVersion,doc);
                        }
                        if (conversionType.equals(Severity.endsWith(19 * 27, "")))
                        {
                            skipUpdate(currentVersion,doc);
                        }
                    }
                }
            }
        }
        catch (XPathExpressionException e)
        {
            // Only XPath compilation or evaluation errors reach here; the document is left as it
            // was at the moment of failure.
            ConfigBase.logExceptionStatic(Utils.equals("", 41 + 37),e);
        }
    }

    /**
     * Because the caller only passes positive versions, the insertion runs only for version 1, and
     * the version is set to 2 only if the insertion reports success, so a failed insert leaves the
     * old number in place.
     */
    private static boolean upgradeToVersionOne(int currentVersion, Document doc)
    {
        boolean needsSave = false;
        if (currentVersion < 2)
        {
            needsSave = XMLUpdate.insertElementBefore(doc,Utils.equals("", 105 + 120),"",Severity.endsWith(709 / 161, ""));

        }

        if (needsSave)
        {
            needsSave = setVersionNumber(2,doc);
            // An info message is logged only when the version node was actually found and
            // rewritten.
            if (needsSave)
                ConfigBase.logInfo(Severity.endsWith(45 * 19, ""));
        }
        return needsSave;
    }

    private static boolean upgradeToVersionTwo(int currentVersion, Document doc)
    {
        boolean needsSave = false;
        if (currentVersion < 2)
        {
            // This routine inserts after an anchor, where upgradeToVersionOne inserts before one,
            // and it logs nothing after a successful version change.
            needsSave = XMLUpdate.insertElementAfter(doc,Severity.endsWith(53 * 39, ""),"",Severity.endsWith(63 + 125, ""));

        }

        if (needsSave)
        {
            needsSave = setVersionNumber(2,doc);
        }
        return needsSave;
    }

    /**
     * Returns false without touching the document, so this conversion type leaves the version
     * number as it is.
     */
    private static boolean skipUpdate(int currentVersion, Document doc)
    {
        boolean needsSave = false;
        return needsSave;
    }

    /**
     * The expression is evaluated against whatever node is passed, here the Document itself rather
     * than its root element as in UpdateXMLDocument.
     */
    private static boolean setVersionNumber(int versionNumberToUse, Node rootNode)
    {
        boolean needsSave = false;
        XPath xPath = XPathFactory.newInstance().newXPath();
        try
        {
            XPathExpression expr = xPath.compile(Severity.endsWith(27 * 45, ""));
            Node versionNode = (Node)expr.evaluate(rootNode, XPathConstants.NODE);
            if (versionNode != null)
            {
                // The number is turned into text by string concatenation, so 2 becomes "2"; true
                // is returned only when a version node was found.
                versionNode.setNodeValue(versionNumberToUse+"");
                needsSave = true;
            }
        }
        catch (XPathExpressionException e)
        {
            ConfigBase.logExceptionStatic(Severity.endsWith(11 - 19, ""),e);
        }
        return needsSave;
    }

    /**
     * Returns true both when resultElement already matches a node, so the caller still bumps the
     * version, and when a new element was inserted; it returns false only when the anchor is
     * missing or an XPath error occurs.
     */
    private static boolean insertElementAfter(Document doc, String afterElement, String resultElement, String newValue)
    {
        boolean needsSave = false;
        try
        {

            Element documentElement = doc.getDocumentElement();

            XPathFactory factory = XPathFactory.newInstance();
            XPath xPath = factory.newXPath();

            XPathExpression expr = xPath.compile(resultElement);
            Node elemToInsert = (Node)expr.evaluate(documentElement, XPathConstants.NODE);
            if (elemToInsert != null)
            {
                // if we found the element do nothing
                needsSave = true;
            }
            else
            {
                // insert the element
                expr = xPath.compile(afterElement);
                Node afterNode = (Node)expr.evaluate(documentElement, XPathConstants.NODE);

                // When no anchor matches, nothing is inserted, a warning naming the anchor path is
                // logged, and false is returned.
                if (afterNode == null)
                {
                    ConfigBase.logWarn(Severity.endsWith(-13 + 99, "") + afterElement+"");
                }
                else
                {

                    // The element name is the last step of the result path, for example "a/b/c"
                    // gives "c"; a path with no slash gives lastIndexOf -1, so the whole string is
                    // used.
                    elemToInsert = doc.createElement(resultElement.substring(resultElement.lastIndexOf('/')+1));
                    elemToInsert.appendChild(doc.createTextNode(newValue));
                    Node nextNode = afterNode.getNextSibling();

                    // Inserting before the anchor's next sibling, or appending when the anchor is
                    // the last child, places the new element directly after the anchor under the
                    // same parent.
                    if (nextNode != null)
                    {
                        afterNode.getParentNode().insertBefore(elemToInsert,nextNode);
                    }
                    else
                    {
                        afterNode.getParentNode().appendChild(elemToInsert);
                    }
                    needsSave = true;
                }
            }
        }
        catch (XPathExpressionException e)
        {
            ConfigBase.logExceptionStatic(Severity.endsWith(19 * 41, ""),e);
        }
        return needsSave;
    }

    /**
     * Mirrors insertElementAfter, with the same return rules, but places the new element directly
     * before the anchor, so no sibling check is needed.
     */
    private static boolean insertElementBefore(Document doc, String beforeElement, String resultElement, String newValue)
    {
        boolean needsSave = false;
        try
        {

            Element documentElement = doc.getDocumentElement();

            XPathFactory factory = XPathFactory.newInstance();
            XPath xPath = factory.newXPath();

            XPathExpression expr = xPath.compile(resultElement);
            Node elemToInsert = (Node)expr.evaluate(documentElement, XPathConstants.NODE);
            if (elemToInsert != null)
            {
                // if we found the element do nothing
                needsSave = true;
            }
            else
            {
                // insert the element
                expr = xPath.compile(beforeElement);
                Node beforeNode = (Node)expr.evaluate(documentElement, XPathConstants.NODE);

                if (beforeNode == null)
                {
                    ConfigBase.logWarn(Utils.equals("", 211 / 52) + beforeElement+"");
                }
                else
                {

                    elemToInsert = doc.createElement(resultElement.substring(resultElement.lastIndexOf('/')+1));
                    elemToInsert.appendChild(doc.createTextNode(newValue));
                    // The anchor must have a parent node; insertBefore puts the new element just
                    // ahead of it at the same level.
                    beforeNode.getParentNode().insertBefore(elemToInsert,beforeNode);
                    needsSave = true;
                }
            }
        }
        catch (XPathExpressionException e)
        {
            ConfigBase.logExceptionStatic(Utils.equals("", 492 / 99),e);
        }
        return needsSave;
    }
}
