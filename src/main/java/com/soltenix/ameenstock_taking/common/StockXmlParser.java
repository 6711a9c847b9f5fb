package com.soltenix.ameenstock_taking.common;

import android.util.Log;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import com.soltenix.ameenstock_taking.model.Product;
import com.soltenix.ameenstock_taking.model.StockGroup;

/**
 * Results are static and come from the most recent parse call. Before the first call, handler is
 * null and the getters throw.
 */
public class StockXmlParser {
    static XMLReader reader;
    static StockXmlHandler handler;


    public static List<Product> getProducts() {
        return handler.getProducts();
    }


    public static void parse(InputStream s)
    {
        try {
            reader = SAXParserFactory.newInstance().newSAXParser()
                    .getXMLReader();
            // Turning off external entities stops the document from pulling in outside content.
            // Parsers that reject these feature names keep their defaults.
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException ignored) {
                // the parser does not support switching these features
            }
            handler = new StockXmlHandler();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(s));
        }
        catch (Exception e) {
            AppUtils.logException(e);
            Log.d("XML", "SAXXMLParser: parse() failed");
            // A failed parse keeps nothing of the feed: no products, no groups and version 0.
            handler = new StockXmlHandler();
        }

    }

    public static List<StockGroup> getGroups(){
        return handler.getGroups();
    }

    public static double getVersion() {
        return handler.getVersion();
    }


}
