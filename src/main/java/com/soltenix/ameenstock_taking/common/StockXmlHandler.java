/*
 * Turns a SAX event stream into lists of Product and StockGroup objects plus a version number.
 * startElement starts a new text buffer and, on M or G, opens a fresh product or group. characters
 * adds text chunks to that buffer. endElement reads the buffer for the element just closed and
 * either writes it into the open product or group, or adds the finished record to its list when M
 * or G closes. Element names are matched ignoring case, and callers read the results through the
 * getters once the parse has finished.
 */
package com.soltenix.ameenstock_taking.common;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.soltenix.ameenstock_taking.model.Product;
import com.soltenix.ameenstock_taking.model.StockGroup;

/**
 * SAX handler that collects products from M elements, groups from G elements and the file version
 * from a V element. Each field element fills whichever current product or group is open.
 */
public class StockXmlHandler extends DefaultHandler {

    /**
     * Filled in document order as each M element closes; getProducts hands out this same list
     * object.
     */
    private ArrayList<Product> products;
    private ArrayList<StockGroup> groups;
    /**
     * Stays 0 when the feed has no V element.
     */
    private double version;
    /**
     * Created in the constructor so field elements seen before any M still have an object to write
     * into; that first object is replaced when an M starts, so such fields are dropped.
     */
    private Product currentProduct;
    private StockGroup currentGroup;

    /**
     * Replaced at each startElement, so it holds only the text read since the most recent opening
     * tag.
     */
    private StringBuilder text = null;


    public StockXmlHandler() {
        currentProduct = new Product();
        currentGroup=new StockGroup();
        products = new ArrayList<Product>();
        groups = new ArrayList<>();
    }

    public ArrayList<Product> getProducts() {
        return this.products;
    }

    public ArrayList<StockGroup> getGroups(){
        return this.groups;
    }

    public double getVersion() {
        return this.version;
    }

    /**
     * SAX may deliver one element's text over several calls, so chunks are appended here and the
     * value is read whole only in endElement.
     */
    @Override
    public void characters(char[] ch, int start, int length) {

        String str = new String(ch, start, length);
        text.append(str);

    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // A bad number in one field, for example MatDefUnit text "abc" failing Integer.parseInt,
        // is caught below; that field keeps its previous value and parsing goes on with the next
        // event.
        try {
            if (qName.equalsIgnoreCase("V")) {
                version = Double.parseDouble(text.toString());
            }
            else if(qName.equalsIgnoreCase("G")){
                // Adds the very object the field elements have been filling; a new one is created
                // only at the next G start, so each list entry stays distinct.
                groups.add(currentGroup);
            }
            else if(qName.equalsIgnoreCase("M")){
                products.add(currentProduct);
            }
            else if(qName.equalsIgnoreCase("mptr")){
                currentProduct.guid=text.toString();
            }
            else if(qName.equalsIgnoreCase("MatGroupGuid")){
                currentProduct.groupGuid=text.toString();
            }
            else if(qName.equalsIgnoreCase("MatCode")){
                currentProduct.code=text.toString();
            }
            else if(qName.equalsIgnoreCase("MatName")){
                currentProduct.name=text.toString();
            }
            else if(qName.equalsIgnoreCase("MatLatinName")){
                currentProduct.latinName=text.toString();
            }
            else if(qName.equalsIgnoreCase("MatDefUnit")){
                currentProduct.defaultUnit=Integer.parseInt(text.toString());
            }
            else if(qName.equalsIgnoreCase("MatBarCode")){
                currentProduct.scannedBarcode=text.toString();
            }
            else if(qName.equalsIgnoreCase("MatBarCode2")){
                currentProduct.barcode2=text.toString();
            }
            else if(qName.equalsIgnoreCase("MatBarCode3")){
                currentProduct.barcode3=text.toString();
            }
            else if(qName.equalsIgnoreCase("MatUnity")){
                currentProduct.unity=text.toString();
            }
            else if(qName.equalsIgnoreCase("MatUnit2")){
                currentProduct.unit2=text.toString();
            }
            else if(qName.equalsIgnoreCase("MatUnit3")){
                currentProduct.unit3=text.toString();
            }
            else if(qName.equalsIgnoreCase("MatUnit2Factor")){
                currentProduct.unit2Factor=Double.parseDouble(text.toString());
            }
            else if(qName.equalsIgnoreCase("MatUnit3Factor")){
                currentProduct.unit3Factor=Double.parseDouble(text.toString());
            }
            else if(qName.equalsIgnoreCase("gPtr")){
                currentGroup.guid=text.toString();
            }
            else if(qName.equalsIgnoreCase("GroupCode")){
                currentGroup.code=text.toString();
            }
            else if(qName.equalsIgnoreCase("GroupName")){
                currentGroup.name=text.toString();
            }
            else if(qName.equalsIgnoreCase("GroupLatinName")){
                currentGroup.latinName=text.toString();
            }
            else if(qName.equalsIgnoreCase("ParentGuid")){
                currentGroup.parentGuid=text.toString();
            }
            else if(qName.equalsIgnoreCase("ParentGuid")){
                currentGroup.parentGuid=text.toString();
            }
            else if(qName.equalsIgnoreCase("GroupType")){
                currentGroup.type=Integer.parseInt(text.toString());
            }
            else if(qName.equalsIgnoreCase("MatHasSegments")){
                // Any nonzero integer counts as true: "1" or "2" give true, "0" gives false.
                currentProduct.hasSegments=Integer.parseInt(text.toString()) != 0;
            }
        }
        catch (Exception ex){
            AppUtils.logException(ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // A fresh buffer per opening tag keeps text from the previous element out of this
        // element's value.
        text = new StringBuilder();

        // Opening M or G starts a new record, so the fields that follow go to it and not to the
        // record already added to its list.
        if (qName.equalsIgnoreCase("M")) {
            currentProduct = new Product();
        }
        if (qName.equalsIgnoreCase("G")) {
            currentGroup = new StockGroup();
        }

    }


}
