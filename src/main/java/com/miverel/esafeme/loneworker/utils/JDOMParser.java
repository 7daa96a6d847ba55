/*
 * Reads an XML document from a file stream into one held JDOM Document, exposes its root, writes
 * it back pretty-printed, and converts element text to and from strings, ints and 0/1 booleans.
 * read must succeed before getRootElement returns non-null and before write has a document to
 * output. The get helpers return their default for a null element, and the int and boolean ones
 * also when the text doesn't match the expected form; the set helpers return false and change
 * nothing for a null element.
 */
package com.miverel.esafeme.loneworker.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class JDOMParser
{
    private Document mDocument = null;

    public void read(FileInputStream stream) throws JDOMException, IOException
    {
        SAXBuilder sxb = new SAXBuilder();
        // Never resolve external entities or DTDs
        sxb.setEntityResolver(new EntityResolver()
        {
            @Override
            public InputSource resolveEntity(String publicId, String systemId)
            {
                // Every external entity or DTD reference resolves to empty input, so parsing goes
                // on without fetching anything and with nothing substituted.
                return new InputSource(new StringReader(""));
            }
        });
        // If build throws, the assignment never runs and any previously read document stays in
        // place.
        mDocument = sxb.build(stream);
    }

    public void write(FileOutputStream stream) throws IOException
    {
        // Pretty format indents the output and trims text whitespace, so the written file can
        // differ in layout from the one read.
        Format format = Format.getPrettyFormat();
        XMLOutputter output = new XMLOutputter(format);
        output.output(mDocument, stream);
    }

    public Element getRootElement()
    {
        if (mDocument != null) return mDocument.getRootElement();
        else return null;
    }

    public String getValueString(Element parent, String defaultValue)
    {
        String value = defaultValue;

        try
        {
            if (parent != null)
            {
                value = parent.getText();
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }

        return value;
    }

    public boolean setValueString(Element parent, String value)
    {
        boolean result = false;

        if (parent != null)
        {
            parent.setText(value);
            result = true;
        }

        return result;
    }

    public int getValueInt(Element parent, int defaultValue)
    {
        int value = defaultValue;

        try
        {
            if (parent != null)
            {
                // parseInt takes an optional sign but no spaces: "42" gives 42, while " 42", "4.2"
                // or empty text print a stack trace and return defaultValue.
                value = Integer.parseInt(parent.getText());
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }

        return value;
    }

    public boolean setValueInt(Element parent, int value)
    {
        boolean result = false;

        if (parent != null)
        {
            parent.setText(String.format("%d", value));
            result = true;
        }

        return result;
    }

    public boolean getValueBoolean(Element parent, boolean defaultValue)
    {
        boolean value = defaultValue;

        try
        {
            if (parent != null)
            {
                // Only exactly "1" or "0" changes the result; "true", "yes" or "1 " leave
                // defaultValue.
                if (parent.getText().equals("1"))
                {
                    value = true;
                }
                else if (parent.getText().equals("0"))
                {
                    value = false;
                }
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }

        return value;
    }

    public boolean setValueBoolean(Element parent, boolean value)
    {
        boolean result = false;

        if (parent != null)
        {
            if (value == true) parent.setText("1");
            else parent.setText("0");
            result = true;
        }

        return result;
    }
}
